/*
 * Exercises the top-down tactical view during a fight: the camera and its keys, planning a path
 * inside the move ring, walking and jumping to a clicked point, cutting a roof out of the terrain
 * mesh, the hotbar, and the interplay with camera mods. Most tests start with myTurn, which sends
 * a fight-start banner and a planning state whose active fighter is the player. World points are
 * turned into screen points from the last drawn frame, which is why most commands are preceded by
 * a tick. After each test, leave rejoins and resets the static fields of FightTactical so the view
 * and its zoom and jump mode do not leak into the next test.
 */
package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_5498;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Out;

/** The tactical top-down view: camera, planning, walking, jumps, roof cut, hotbar and the other mods met there. */
class TacticalTest extends GameDriver {
    /**
     * Card names for the fighters that fight() may list. A UUID outside this map would get a null
     * name.
     */
    static final Map<UUID, String> NAMES = Map.of(ME, "Player", ALDER, "Alder", BIRCH, "Birch");

    @AfterEach
    void leave() {
        // A tick with no fight switches the view off and lets the fight camera go, for the next test.
        game.join();
        // Fifteen ticks with no fight give the view time to turn itself off before the next test.
        run("tick 15");
        // Static zoom distance and jump mode outlive the game instance, so they are reset here by
        // hand.
        FightTactical.dist = 14f;
        FightTactical.jumpMode = false;
    }

    /** Runs console commands; {@code mouse@ x y z} and {@code click@ x y z} aim at a world point. */
    @Override
    List<String> run(String... commands) {
        // Any command containing '@' is rewritten into screen coordinates first. All output is
        // then drained at once, so the returned lines cover every command in the call.
        for (String c : commands) game.run(c.contains("@") ? at(c) : c);
        return Out.take();
    }

    /**
     * A started fight's state (phase, opts: 0x1 my turn, 0x10 may react), the active fighter, a reaction kind on
     * Alder, and the fighters; a move ring of 8 blocks from 0.5 64 0.5.
     */
    static String fight(int phase, int opts, UUID active, int react, UUID... fighters) {
        // react 0 sends a null UUID for the reaction target; any other value names Alder. The move
        // ring is centred on 0.5 64 0.5 with radius 8, followed by three more float fields.
        Pkt p = Pkt.type(2).u8(phase).u8(1).u16(60).u16(60).u8(react).uuid(react == 0 ? null : ALDER).i32(opts)
                .u8(0).u8(1).f64(0.5).f64(64).f64(0.5).f32(8f).f32(3f).f32(20f).f32(14f).u8(fighters.length);
        // The trailing 1 marks the active fighter's entry and every other entry gets 0.
        for (UUID u : fighters) p.entry(u, NAMES.get(u), 5, u.equals(active) ? 1 : 0);
        return "hud " + p.noVote().hex();
    }

    /** My planning turn against Alder (fight start banner first). */
    List<String> myTurn(String... then) {
        // The type-6 banner goes before the state, so the view sees a fight start and not just a
        // state update. Three ticks let the screen open and draw a frame for later '@' commands.
        List<String> out = run("hud " + Pkt.type(6).u8(1).uuid(null).utf("Бой").hex(), fight(3, 1, ME, 0, ME, ALDER),
                "tick 3");
        out.addAll(run(then));
        return out;
    }

    /** {@code mouse@ x y z} → {@code mouse} at the screen point where the last frame showed that world point. */
    static String at(String c) {
        // a[0] is the command with '@' still attached, and a[1..3] are the world x, y and z.
        String[] a = c.split(" ");
        // Projection uses the last drawn frame, so a point aimed at before any frame or after the
        // camera moves can map to a stale screen spot.
        float[] q = FightProject.toUi(new class_243(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                Double.parseDouble(a[3])));
        // "click@ 0.5 64 6.5" becomes, for example, "click 480 312": the '@' is stripped and the
        // projected point is rounded to whole pixels.
        return a[0].replace("@", "") + " " + Math.round(q[0]) + " " + Math.round(q[1]);
    }

    class_746 me() {
        return game.mc.field_1724;
    }

    @Test
    void fightStartTurnsTheTopDownViewOnAndF5TurnsItOff() {
        // Alder stands off the player's axis so the camera has a second fighter in the scene.
        run("player " + ALDER + " Alder 4.5 64 6.5");
        List<String> out = myTurn();
        assertTrue(out.contains("screen FightTacticalScreen"), out.toString());
        assertEquals(53f, camera().method_19329());
        assertTrue(camera().method_19326().field_1351 > 74);
        double z = camera().method_19326().field_1350;
        // Key 87 (W) is held for six ticks. The test only requires the camera z to grow by more
        // than one block.
        run("hold 87", "tick 6", "release 87");
        assertTrue(camera().method_19326().field_1350 > z + 1, "W pans");
        // Key 81 (Q) turns the view, and the assertion requires a yaw below -10 after four ticks.
        run("hold 81", "tick 4", "release 81");
        float yaw = camera().method_19330();
        assertTrue(yaw < -10, "Q turns");
        // A 40 px drag with button 1 must add 14 degrees of yaw, within half a degree.
        run("mouse 300 300", "drag 340 300 1", "tick 1");
        assertEquals(yaw + 14f, camera().method_19330(), 0.5f, "a right drag turns");
        double h = camera().method_19326().field_1351;
        // Scrolling down once and waiting 20 ticks lets the zoom ease out before the height is
        // compared.
        run("scroll 300 300 -1", "tick 20");
        assertTrue(camera().method_19326().field_1351 > h + 0.5, "the wheel zooms out");
        // Key 294 (F5) leaves the view. The camera must then sit exactly at the player's eye
        // height.
        out = run("key 294", "tick 1");
        assertTrue(out.contains("screen none"), out.toString());
        assertEquals(me().method_33571().field_1351, camera().method_19326().field_1351, 1e-6);
        assertTrue(run("key 294", "tick 1").contains("screen FightTacticalScreen"));
        // A state that ends the fight must close the view on its own, without a key press.
        out = run("hud 0200", "tick 1");
        assertTrue(out.contains("screen none"), "off at the fight's end: " + out);
    }

    @Test
    void planningDrawsThePathLabelAndTheFreeHitWarning() {
        // A stone wall five blocks wide at z 3 stands between the player and the target, so the
        // planned path must bend.
        run("player " + ALDER + " Alder 1.5 64 1.5", "block -2 64 3 2 65 3 stone");
        List<String> out = myTurn("mouse@ 0.5 64 6.5", "tick 2", "draw");
        // The path label reads 6 of the ring's 8 blocks.
        assertTrue(printed(out, "6 из 8"), out.toString());
        // The path leaves Alder's reach while Alder still has a reaction.
        assertTrue(printed(out, "удар вне очереди"), out.toString());
    }

    @Test
    void clickOnTheGroundWalksAroundTheWall() {
        // The wall spans x -2 to 2, so going around it means getting more than 2.5 blocks off x
        // 0.5 at some point.
        run("block -2 64 3 2 65 3 stone");
        myTurn("mouse@ 0.5 64 6.5", "tick 2", "click@ 0.5 64 6.5");
        double side = 0;
        // Stops as soon as the walk ends, capped at 80 ticks so a walk that never ends fails the
        // test and does not hang it.
        for (int i = 0; i < 80 && FightTactical.walking(); i++) {
            run("tick 1");
            side = Math.max(side, Math.abs(me().method_23317() - 0.5));
        }
        assertTrue(side > 2.5, "round the wall's end: " + side);
        assertEquals(6.5, me().method_23321(), 0.2);
        assertEquals(0.5, me().method_23317(), 0.2);
    }

    @Test
    void walkingStopsAtTheRingOrWhenStuck() {
        // A target at z 10.5 is 10 blocks from the ring centre at z 0.5. The walk has to stop near
        // the radius of 8, at about z 8.4.
        myTurn("mouse@ 0.5 64 10.5", "tick 2", "click@ 0.5 64 10.5", "tick 40");
        // The planned path goes beyond the ring of 8; the walk ends at its edge.
        assertEquals(8.4, me().method_23321(), 0.2);
        // The wall at z 6 is placed after the walk back toward z 4.5 has started, so the path gets
        // blocked mid-walk.
        run("mouse@ 0.5 64 4.5", "tick 2", "click@ 0.5 64 4.5", "tick 2", "block -5 64 6 5 65 6 stone");
        List<String> out = run("tick 40", "draw");
        assertFalse(FightTactical.walking());
        // The printed text means the target cannot be reached.
        assertTrue(printed(out, "Не дойти"), out.toString());
    }

    @Test
    void clickOnAFighterOutOfReachWalksUpThenAttacks() {
        run("player " + ALDER + " Alder 0.5 64 5.5");
        // Aiming at y 65 hits Alder's body and not the ground, so the click picks the fighter.
        List<String> out = myTurn("mouse@ 0.5 65 5.5", "tick 2", "click@ 0.5 65 5.5", "tick 2");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("send votivefight:act 07")), "not yet in reach");
        out = run("tick 30");
        // The attack is sent only after the walk has closed the gap; the UUID in it is ALDER.
        assertTrue(out.contains("send votivefight:act 07" + "00000000000000000000000000000002" + "00"), out.toString());
        // Ends within the 3-block reach plus a small tolerance.
        assertTrue(FightTactical.reachDist(me(), game.mc.field_1687.method_18470(ALDER)) <= 3.05);
    }

    @Test
    void clickOnAThrownItemWalksUpAndPicksItUp() {
        // The display command prints a line whose last token is the entity id used in interact
        // lines.
        String shown = run("display 0.5 64.3 6.5 bow 0fa17e").get(0);
        String box = shown.substring(shown.lastIndexOf(' ') + 1);
        List<String> out = myTurn("mouse@ 0.5 64.3 6.5", "tick 2", "click@ 0.5 64.3 6.5", "tick 2");
        // Two ticks after the click the player has not reached the item yet, so no pickup has
        // happened.
        assertFalse(out.contains("interact " + box + " main"), "not yet in reach");
        out = run("tick 30");
        assertTrue(out.contains("interact " + box + " main"), out.toString());
        assertTrue(me().method_23321() > 3.5);
    }

    @Test
    void theJumpKeySwitchesJumpModeAndAClickJumps() {
        // Key 32 switches to jump mode, and the drawn label containing "прыжок" confirms it.
        List<String> out = myTurn("mouse@ 0.5 64 3.5", "tick 2", "key 32", "tick 2", "draw");
        assertTrue(out.stream().anyMatch(l -> l.contains("прыжок")), out.toString());
        // Out of a jump's reach (3.5): refused.
        out = run("mouse@ 0.5 64 6.5", "tick 2", "click@ 0.5 64 6.5", "tick 1");
        // A refused jump plays no whoosh sound.
        assertFalse(printed(out, "votivefight:whoosh 0.25 1.2"), out.toString());
        out = run("mouse@ 0.5 64 3.5", "tick 2", "click@ 0.5 64 3.5", "tick 1");
        assertTrue(out.contains("sound votivefight:whoosh 0.25 1.2"), out.toString());
        // One tick after the click the player must already be above the ground.
        assertTrue(me().method_23318() > 64.2, "in the air");
        run("tick 20");
        assertEquals(3.5, me().method_23321(), 0.3);
        // Jump mode again, and Esc steps back out of it.
        out = run("key 32", "tick 2", "key 256", "tick 2", "draw");
        assertFalse(FightTactical.jumpMode);
        assertFalse(out.stream().anyMatch(l -> l.contains("прыжок")), out.toString());
    }

    @Test
    void aRoofOverTheFighterIsCutForTheMeshAndThePicking() {
        // A 7x7 stone roof at y 67, three blocks over the ground at y 64.
        run("block -3 67 -3 3 67 3 stone");
        List<String> out = myTurn();
        // With the roof cut, the mesh box holds no blocks.
        assertTrue(out.contains("mesh -17 66 -17 17 107 17: 0 blocks, 0 faces"), out.toString());
        // The cursor's ray passes the cut roof to the ground below it.
        out = run("mouse@ 0.5 64 2.5", "tick 2", "draw");
        assertTrue(printed(out, "2 из 8"), out.toString());
        out = run("key 294", "tick 1");
        // Once the view is off the roof comes back whole: 7x7 = 49 blocks, with 49 top faces, 49
        // bottom faces and 4x7 = 28 side faces, 126 faces in all.
        assertTrue(out.contains("mesh -17 66 -17 17 107 17: 49 blocks, 126 faces"), out.toString());
    }

    @Test
    void aRoofMoreThanFourteenBlocksUpOrTheConfigLeavesTheRoofWhole() {
        // y 79 is 15 blocks above the ground at 64, more than the 14-block limit, so no mesh is
        // built.
        run("block -3 79 -3 3 79 3 stone");
        List<String> out = myTurn();
        assertFalse(out.stream().anyMatch(l -> l.startsWith("mesh")), out.toString());
        // Rejoining clears the first roof before the lower roof is placed.
        run("join", "block -3 67 -3 3 67 3 stone");
        // The finally block puts the flag back even if myTurn throws, so later tests still cut
        // roofs.
        FightConfig.tacticalCut = false;
        try {
            out = myTurn();
        } finally {
            FightConfig.tacticalCut = true;
        }
        assertTrue(out.contains("screen FightTacticalScreen"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("mesh")), out.toString());
    }

    @Test
    void theHotbarAnswersClicksTheWheelAndNumberKeysInTheFightScreen() {
        // Alder's turn: the number keys pick slots; on my own turn they go to the bar (9: skip).
        run("hud " + Pkt.type(6).u8(1).uuid(null).utf("Бой").hex(), fight(3, 0, ALDER, 0, ME, ALDER), "tick 3");
        assertTrue(game.mc.field_1755 instanceof FightTacticalScreen);
        // The click on the drawn bar selects slot index 2.
        run("click 436 530", "tick 1");
        assertEquals(2, me().method_31548().field_7545);
        run("scroll 436 530 -1", "tick 1");
        assertEquals(3, me().method_31548().field_7545);
        // Key 55 is '7' and selects slot index 6.
        run("key 55", "tick 1");
        assertEquals(6, me().method_31548().field_7545);
        // With the player's own turn and key 57 ('9'), the key becomes the skip action and the
        // selected slot stays at 6.
        List<String> out = run(fight(3, 1, ME, 0, ME, ALDER), "tick 2", "key 57", "tick 1");
        assertTrue(out.contains("send votivefight:act 0a"), out.toString());
        assertEquals(6, me().method_31548().field_7545);
    }

    @Test
    void betterThirdPersonKeepsQuietWhileTheViewWalksThePlayer() {
        // Leaves the perspective as the mode checked below. The finally block restores the other
        // mode.
        run("key 294", "tick 1");
        assertEquals(class_5498.field_26665, game.mc.field_1690.method_31044());
        try {
            // Out of a fight Better Third Person turns the player to where the keys point (D: right, -X).
            run("hold 68", "tick 3", "release 68");
            assertTrue(me().method_23317() < 0.2);
            run("join");
            // Inside the view, the click walk has to reach the target exactly, with no sideways
            // drift from that mod.
            myTurn("mouse@ 4.5 64 0.5", "tick 2", "click@ 4.5 64 0.5", "tick 30");
            assertEquals(4.5, me().method_23317(), 0.2);
            assertEquals(0.5, me().method_23321(), 0.2);
        } finally {
            game.mc.field_1690.method_31043(class_5498.field_26664);
        }
    }

    @Test
    void freecamSuspendsTheViewAndAbsorbsClicks() {
        // Alder within the bow's range, straight ahead.
        run("player " + ALDER + " Alder 0.5 64 6.5");
        // opts 0x21 is the player's turn plus the ranged bit (MY 1 and RANGED 0x20 in TurnTest).
        // Alder stands straight ahead so a click at the screen centre aims at Alder.
        run("hud " + Pkt.type(6).u8(1).uuid(null).utf("Бой").hex(), fight(3, 0x21, ME, 0, ME, ALDER), "tick 3");
        // Key 293 turns freecam on, which closes the tactical screen and marks the view inactive.
        List<String> out = run("key 293", "tick 2");
        assertTrue(out.contains("screen none"), out.toString());
        assertFalse(FightTactical.active());
        // A click while freecam is on must send nothing.
        out = run("click 480 270", "tick 1");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("send")), out.toString());
        out = run("key 293", "tick 2");
        assertTrue(out.contains("screen FightTacticalScreen"), out.toString());
        // After freecam ends, F5 leaves the view. A centre click then attacks through the ordinary
        // screen.
        out = run("key 294", "tick 1", "click 480 270", "tick 1");
        assertTrue(out.contains("send votivefight:act 07" + "00000000000000000000000000000002" + "00"), out.toString());
    }

    @Test
    void fightersAreKeptVisibleAndNauseaIsCalmedWhileTheViewIsOn() {
        run("player " + ALDER + " Alder 4.5 64 6.5");
        myTurn();
        // Alder's cull timeout is pushed into the future so the renderer keeps drawing the
        // fighter.
        assertTrue(game.mc.field_1687.method_18470(ALDER).cullTimeout > System.currentTimeMillis());
        // Both fields are set to 0.8 and must be back at zero after one tick while the view is on.
        me().field_44911 = 0.8f;
        me().field_44912 = 0.8f;
        run("tick 1");
        assertEquals(0f, me().field_44911);
        assertEquals(0f, me().field_44912);
    }
}
