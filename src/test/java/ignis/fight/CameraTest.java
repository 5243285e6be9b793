package ignis.fight;

import static ignis.fight.TacticalTest.fight;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_243;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The fight cameras out of the tactical view: following, duels, peeks, the watch screen and spectating. */
class CameraTest extends GameDriver {
    boolean tacticalStart;

    @BeforeEach
    void prepare() {
        tacticalStart = FightConfig.tacticalStart;
        FightConfig.tacticalStart = false;
        run("player " + ALDER + " Alder 4.5 64 6.5", "player " + BIRCH + " Birch -3.5 64 6.5");
    }

    @AfterEach
    void leave() {
        game.join();
        run("tick 15");
        FightConfig.tacticalStart = tacticalStart;
        FightCamera.spectate = false;
        FightCamera.peek(null);
    }

    double toChest(double x, double z) {
        return camera().method_19326().method_1022(new class_243(x, 64 + 1.8 * 0.8, z));
    }

    /** The drawn position of a text in the draw output, as a click command a little inside it. */
    static String clickOn(List<String> out, String text, int button) {
        String[] at = out.stream().filter(l -> l.endsWith(" " + text)).findFirst().orElseThrow().split(" ");
        return "click " + (Integer.parseInt(at[1]) + 4) + " " + (Integer.parseInt(at[2]) + 2) + " " + button;
    }

    @Test
    void anotherFightersTurnIsFollowedAndTheCameraGlidesBackAfter() {
        List<String> out = run(fight(3, 0, ALDER, 0, ME, ALDER), "tick 1");
        assertTrue(out.contains("screen FightWatchScreen"), out.toString());
                run("tick 20");
        assertEquals(4.6, toChest(4.5, 6.5), 0.3);
        out = run(fight(3, 1, ME, 0, ME, ALDER), "tick 15");
        assertTrue(out.contains("screen none"), out.toString());
        assertTrue(camera().method_19326().method_1022(game.mc.field_1724.method_33571()) < 0.05);
    }

    @Test
    void theWatchScreenOrbitsZoomsPassesTheReactionAndOpensTheMenu() {
        // Alder's attack: my reaction (a free hit) is open.
        run(fight(5, 0x10, ALDER, 3, ME, ALDER), "tick 20");
        float yaw = camera().method_19330();
        run("mouse 300 300", "drag 340 300 1", "tick 20");
        assertEquals(yaw + 24, camera().method_19330(), 0.5);
        run("scroll 300 300 3", "tick 20");
        assertEquals(2.8, toChest(4.5, 6.5), 0.2);
        run("scroll 300 300 -3");
        List<String> out = run("click 300 300 1");
        assertTrue(out.contains("send votivefight:act 14"), out.toString());
        out = run("key 256");
        assertTrue(out.contains("screen GameMenuScreen"), out.toString());
    }

    @Test
    void aDuelFramesBothAndACardClickPeeks() {
        run(fight(3, 0, ALDER, 0, ME, ALDER, BIRCH), "tick 5",
                "hud " + Pkt.type(4).uuid(ALDER).uuid(BIRCH).u8(0).hex(), "tick 30");
        // From the side of the line between them, at their middle.
        assertEquals(16f, camera().method_19329(), 0.5f);
        class_243 mid = new class_243(0.5, camera().method_19326().field_1351, 6.5);
        assertTrue(camera().method_19326().method_1022(mid) > 6, "far enough for both");
        assertEquals(0.5, camera().method_19326().field_1352, 0.5);
        List<String> out = run("draw");
        run(clickOn(out, "Birch", 0), "tick 20");
        assertTrue(toChest(-3.5, 6.5) < 5, "peeks at Birch: " + toChest(-3.5, 6.5));
    }

    @Test
    void theNearbyFightsWatchButtonSpectatesWhileThePlayerIsHeldStill() {
        run("hud " + Pkt.type(8).i32(5).u8(1).u8(1).u8(0).i32(0).f32(20f).u8(1).uuid(ALDER).utf("Alder").u8(5)
                .u8(5).u16(1).f64(4.5).f64(6.5).u8(0).uuid(null).u16(0).u16(0).hex(), "tick 1");
        // The cursor key opens the watch screen in cursor mode over the panel's buttons; letting go closes it.
        List<String> out = run("hold 342", "tick 1", "draw");
        assertTrue(out.contains("screen FightWatchScreen"), out.toString());
        out = run(clickOn(out, "Следить", 0), "release 342", "tick 20");
        assertTrue(out.contains("screen none"), out.toString());
        assertEquals(4.6, toChest(4.5, 6.5), 0.3);
        run("hold 87", "tick 5", "release 87");
        assertEquals(0.5, game.mc.field_1724.method_23321(), 1e-9);
        // The fight is gone: the camera comes back and the keys walk again.
        run("hud " + Pkt.type(8).i32(0).hex(), "tick 15", "hold 87", "tick 5", "release 87");
        assertTrue(game.mc.field_1724.method_23321() > 1);
    }
}
