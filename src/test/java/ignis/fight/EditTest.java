package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The moderator's edit panel (type 13), driven through the console as a moderator watching a fight. */
class EditTest extends GameDriver {
    @BeforeEach
    void watch() {
        // The moderator watches: the fight state does not list the local player.
        run("player " + ALDER + " Alder 3 64 3", "player " + CEDAR + " Cedar 5 64 3",
                "hud " + Pkt.state(FightState.PH_TURN, 2, 40, 0, 2).entry(ALDER, "Alder", 4, 1)
                        .entry(BIRCH, "Birch", 3, 0).noVote().hex(), "tick 1");
    }

    /** Fight id, then Alder (active, stunned) and Birch, Birch pending if asked. */
    static String panel(int id, boolean birchPending) {
        return "hud " + Pkt.type(13).i32(id).u8(2).u8(0).utf("удар Alder").u8(2)
                .uuid(ALDER).utf("Alder").u8(4).u8(5).u8(1).u8(1).utf("stun").utf("Оглушён").i32(-1)
                .uuid(BIRCH).utf("Birch").u8(3).u8(5).u8(birchPending ? 2 : 0).u8(0).hex();
    }

    static String edit(int op, UUID target, int arg, String text) {
        return "send votivefight:act " + Pkt.type(28).u8(op).uuid(target).i32(arg).utf(text).hex();
    }

    /** Draws a frame, then clicks (dx, dy) from the n-th drawn text equal to label; returns what was sent. */
    List<String> press(String label, int n, int dx, int dy) {
        String[] xy = run("tick 1", "draw").stream().map(l -> l.split(" ", 4))
                .filter(t -> t[0].equals("text") && t[3].equals(label)).toList().get(n);
        return run("click " + (Integer.parseInt(xy[1]) + dx) + " " + (Integer.parseInt(xy[2]) + dy)).stream()
                .filter(l -> l.startsWith("send ")).toList();
    }

    List<String> press(String label) {
        return press(label, 0, 2, 2);
    }

    @Test
    void everyButtonOfThePanelSendsItsEdit() {
        assertTrue(run(panel(5, false)).contains("screen FightEditScreen"));
        List<String> sent = new ArrayList<>();
        sent.addAll(press("−", 0, 2, 2));
        sent.addAll(press("+", 0, 2, 2));
        // The order chevrons sit under the "Очередь" header: up at +9, down at +25, on each row.
        sent.addAll(press("Birch", 1, 238, 2));
        sent.addAll(press("Alder", 1, 254, 2));
        sent.addAll(press("Ход"));
        // An effect chip is removed by the cross at its right edge.
        sent.addAll(press("Оглушён", 0, 49, 2));
        sent.addAll(press("Снять", 1, 2, 2));
        for (String b : List.of("Пауза", "Пропустить ход", "+30 с", "Отменить последнее")) sent.addAll(press(b));
        press("Добавить");
        sent.addAll(press("Cedar"));
        press("Закончить бой");
        sent.addAll(press("Миром"));
        press("Закончить бой");
        sent.addAll(press("Без победителя"));
        sent.addAll(press("Закрыть"));
        assertEquals(List.of(edit(1, ALDER, 0, ""), edit(2, ALDER, 0, ""), edit(3, BIRCH, 0, ""),
                edit(4, ALDER, 0, ""), edit(5, BIRCH, 0, ""), edit(6, ALDER, 0, "stun"), edit(7, BIRCH, 0, ""),
                edit(8, null, 0, ""), edit(9, null, 0, ""), edit(10, null, 0, ""), edit(11, null, 0, ""),
                edit(12, CEDAR, 0, ""), edit(13, null, 0, ""), edit(13, null, 1, ""), edit(14, null, 0, "")), sent);
        assertTrue(run("hud 0d00000000").contains("screen none"));
    }

    @Test
    void onlyANewFightIdOpensThePanelAndNotOverOtherScreens() {
        // Over the chat the panel does not open, and the same id does not open it later.
        run("key 84", "tick 1");
        assertFalse(run(panel(5, false)).contains("screen FightEditScreen"));
        run("key 256", "tick 1");
        assertFalse(run(panel(5, false), "tick 1", "state").contains("open FightEditScreen"));
        assertTrue(run(panel(6, false)).contains("screen FightEditScreen"));
    }

    @Test
    void pendingRowsCannotTakeTheTurnNorMoveAboveOthers() {
        run(panel(5, true));
        List<String> out = run("tick 1", "draw");
        assertEquals(1, out.stream().filter(l -> l.endsWith(" Ход") || l.endsWith(" ходит")).count());
        assertEquals(List.of(), press("Birch", 1, 238, 2));
        assertEquals(List.of(), press("Alder", 1, 254, 2));
    }
}
