package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** The mod started in the stand-in game, driven through the console's commands. */
class GameTest extends GameDriver {
    static String fight(int secLeft) {
        return "hud " + Pkt.state(FightState.PH_TURN, 2, secLeft, 0, 3).entry(ME, "Player", 5, 0)
                .entry(ALDER, "Alder", 4, 1).entry(BIRCH, "Birch", 3, 0).noVote().hex();
    }

    static boolean filled(int argb) {
        return class_332.FRAME.stream().anyMatch(o -> o.kind().equals("fill") && o.color() == argb);
    }

    @Test
    void startedFightDrawsTheFightersAndTheTurnTimer() {
        List<String> out = run(fight(40), "tick 2", "draw");
        for (String name : List.of("Player", "Alder", "Birch")) assertTrue(printed(out, name), name);
        // The active fighter's card is ringed by the timer, red in its last fifth.
        assertTrue(filled(0xFFE39224));
        assertFalse(filled(0xFFC9776A));
        run(fight(5), "tick 1");
        assertTrue(filled(0xFFC9776A));
    }

    @Test
    void inviteIsAcceptedByItsButton() {
        String invite = "hud " + Pkt.type(9).i32(7).uuid(ALDER).utf("Alder").u16(30).u8(0).hex();
        List<String> out = run(invite, "tick 1", "draw");
        assertTrue(printed(out, "Принять") && printed(out, "Отказаться"));
        // The cursor key frees the mouse over the HUD; the button is found where it is drawn.
        out = run("hold 342", "tick 1", "draw");
        String accept = out.stream().filter(l -> l.endsWith(" Принять")).findFirst().orElseThrow();
        String[] at = accept.split(" ");
        out = run("click " + (Integer.parseInt(at[1]) + 4) + " " + (Integer.parseInt(at[2]) + 2), "release 342");
        assertTrue(out.contains("send votivefight:act 02"), out.toString());
    }

    @Test
    void rejoiningClearsTheFight() {
        run(fight(40), "tick 1");
        assertTrue(FightState.state != null);
        List<String> out = run("join", "tick 1", "draw");
        assertNull(FightState.state);
        assertFalse(printed(out, "Alder"));
    }
}
