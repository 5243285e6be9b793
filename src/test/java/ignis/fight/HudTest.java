/*
 * Runs each fight HUD job end to end through the game console. Packets built with Pkt are fed as
 * hud commands, ticks advance the game, and draw prints what was drawn. Clicks and keys make the
 * HUD send actions, which come back as send lines. The static builders here are also used by
 * HudRulesTest. Camera checks compare view angles toward fighters placed with player commands, and
 * count inspects the recorded frame.
 */
package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import org.junit.jupiter.api.Test;

/** The fight HUD's jobs (issue 4), each run through the game's console: packets in, HUD drawn, clicks, actions out. */
class HudTest extends HudDriver {
    /** A click inside the drawn text {@code label} (the last line of {@code out} ending with it). */
    static String click(List<String> out, String label) {
        // Keeps the last matching text line, so a label drawn more than once resolves to its
        // latest drawing.
        String line = null;
        for (String l : out) if (l.startsWith("text ") && l.endsWith(" " + label)) line = l;
        // A missing label fails here with the whole output, rather than later with a parse error.
        assertNotNull(line, label + " not drawn: " + out);
        String[] at = line.split(" ");
        // Draw lines read "text x y label", and the click lands 4 right and 2 below the drawn
        // origin. For example, "text 100 50 Готов" gives "click 104 52".
        return "click " + (Integer.parseInt(at[1]) + 4) + " " + (Integer.parseInt(at[2]) + 2);
    }

    /** Holds the cursor key, lets the HUD lay out for a free cursor and draws it. */
    List<String> freeCursor() {
        // Key 342 is GLFW Left Alt; it stays held until HudDriver's AfterEach releases it.
        return run("hold 342", "tick 2", "draw");
    }

    static Pkt fight(int phase, int opts, int flagsMe, int flagsAlder, int flagsBirch) {
        return Pkt.state(phase, 2, 40, opts, 3).entry(ME, "Player", 5, flagsMe).entry(ALDER, "Alder", 4, flagsAlder)
                .entry(BIRCH, "Birch", 3, flagsBirch);
    }

    /** Type 2 blocks A to I (role, bonuses, vote text, pause, techniques, throw, spell range, weapons, movement). */
    static Pkt toMovement(Pkt p, int flags9, String pausedBy) {
        // Blocks 8 to 14 each start with their id byte. Block 9 carries flags9 and pausedBy.
        // Appending block 14 is what turns on the lobby's distance mode in the tests.
        return p.u8(0).u8(0).u8(0).u8(0).u8(0)
                .u8(8).u16(2).u16(1).f32(6f).u8(0)
                .utf("").u8(0)
                .u8(9).u8(flags9).utf(pausedBy)
                .u8(10).u8(0).u8(11).u8(0).f32(3f).u8(12).f32(0f).u8(13).u8(0)
                .u8(14).u8(0).f32(8f).f32(1.4f).u8(8).f32(0f).u8(0);
    }

    /**
     * Kinds 1, 2 and 3 are used as fight start, turn and end. An end banner needs the outcome
     * byte, and optionally a text, appended by the caller.
     */
    static Pkt banner(int kind, UUID who, String text) { return Pkt.type(6).u8(kind).uuid(who).utf(text); }

    static Pkt roll(UUID who, int die, int bonus, int max, int slot, String label) {
        // The total field is die + bonus: die 12 with bonus 2 gives 14, the number the clash
        // shows.
        return Pkt.type(3).uuid(who).u8(0).u8(die).u16(bonus).u16(die + bonus).u8(max).u8(slot).utf(label);
    }

    /** A nearby fight (type 8) with Alder (active, or leader in a lobby) and Birch. */
    static Pkt nearby(int fightId, boolean lobby, int block, int stopKind, UUID stopWho, boolean canEdit) {
        // The state byte is 0 for a lobby and 1 for a running fight. Alder's flags are 32 in a
        // lobby and 1 otherwise, Birch's 16 or 0. Each fighter's two doubles are x and z, matching
        // the player commands used with it.
        Pkt p = Pkt.type(8).i32(fightId).u8(lobby ? 0 : 1).u8(2).u8(block).i32(125).f32(10f).u8(2)
                .uuid(ALDER).utf("Alder").u8(4).u8(5).u16(lobby ? 32 : 1).f64(10.5).f64(0.5)
                .uuid(BIRCH).utf("Birch").u8(3).u8(5).u16(lobby ? 16 : 0).f64(10.5).f64(5.5)
                .u8(stopKind).uuid(stopWho).u16(20).u16(30);
        // The last byte is written only when editing is allowed. Without it the packet ends one
        // byte earlier and no edit button is offered.
        return canEdit ? p.u8(1) : p;
    }

    static Pkt invite(int fightId, UUID from, String name, int secs) {
        return Pkt.type(9).i32(fightId).uuid(from).utf(name).u16(secs).u8(0);
    }

    static Pkt protectOpen(UUID... guards) {
        // Type 15 event 1 opens the window with Alder striking Birch, a byte 8 shown as "8 с", and
        // then the guard list. A guard equal to ME is named Player and any other Cedar.
        Pkt p = Pkt.type(15).u8(1).uuid(null).uuid(ALDER).utf("Alder").uuid(BIRCH).utf("Birch").u8(8).u8(guards.length);
        for (UUID g : guards) p.uuid(g).utf(g.equals(ME) ? "Player" : "Cedar");
        return p;
    }

    /**
     * Later events on the open window: 2 a refusal, 3 a guard shielding, 4 nobody shielding, 5 a
     * close. who is the guard or zero.
     */
    static Pkt protect(int event, UUID who) { return Pkt.type(15).u8(event).uuid(who); }

    /** Angle (degrees) between the camera's view and the direction to the world point. */
    double cameraAngleTo(double x, double y, double z) {
        class_4184 c = game.mc.field_1773.method_19418();
        class_243 p = c.method_19326();
        double yaw = Math.toRadians(c.method_19330()), pitch = Math.toRadians(c.method_19329());
        // Look vector from the camera's yaw and pitch: yaw 0 faces +z and positive pitch looks
        // down. It has unit length, so only the distance d has to be divided out.
        double lx = -Math.sin(yaw) * Math.cos(pitch), ly = -Math.sin(pitch), lz = Math.cos(yaw) * Math.cos(pitch);
        double dx = x - p.field_1352, dy = y - p.field_1351, dz = z - p.field_1350, d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For example, yaw 0, pitch 0 and a point straight along +z give acos(1) = 0°, and a point
        // behind gives 180°.
        return Math.toDegrees(Math.acos((lx * dx + ly * dy + lz * dz) / d));
    }

    static long count(String kind, String text) {
        // Counts operations of one kind and text in the frame just drawn, such as full heart
        // textures.
        return class_332.FRAME.stream().filter(o -> o.kind().equals(kind) && o.text().equals(text)).count();
    }

    @Test
    void lobbyButtonsSendReadyLeaveStartAbortKickAndDistance() {
        List<String> out = run(hud(Pkt.state(FightState.PH_LOBBY, 0, 0, 0, 3).entry(ALDER, "Alder", 5, 256)
                .entry(ME, "Player", 5, 0).entry(BIRCH, "Birch", 5, 128).noVote()), "tick 1", "draw");
        for (String t : List.of("Сбор на бой", "1/2 готовы", "ведущий", "ждёт", "готов", "Alder", "Birch"))
            assertTrue(printed(out, t), t);
        out = freeCursor();
        out = run(click(out, "Готов"), click(out, "Выйти"));
        // Each click sends exactly one action, and in the order clicked.
        assertEquals(List.of("send votivefight:act 0d", "send votivefight:act 05"), out);

        // The leader, everyone ready, the distance mode on (block 14 came).
        out = run(hud(toMovement(Pkt.state(FightState.PH_LOBBY, 0, 0, 0x200 | 0x400 | 0x80000, 2)
                .entry(ME, "Player", 5, 256).entry(ALDER, "Alder", 5, 128).noVote(), 0, "")), "tick 1", "draw");
        // The × mark is found by its own draw line and clicked 2 right and 4 down, not through
        // click.
        String kick = out.stream().filter(l -> l.endsWith(" ×")).findFirst().orElseThrow();
        out = run(click(out, "Начать бой"), click(out, "Распустить"), "click " + (Integer.parseInt(kick.split(" ")[1]) + 2)
                + " " + (Integer.parseInt(kick.split(" ")[2]) + 4), click(out, "Побег: по дистанции (эксп.)"));
        // The kick is 0e followed by Alder's id, new UUID(0, 2), as 16 bytes ending in 02.
        assertEquals(List.of("send votivefight:act 04", "send votivefight:act 11",
                "send votivefight:act 0e00000000000000000000000000000002", "send votivefight:act 2100"), out);
    }

    @Test
    void fightCardsShowNamesHeartsAndTheActiveOneAndAClickPeeksAtAnotherFighter() {
        run("player " + ALDER + " Alder 4.5 64 0.5 90", "player " + BIRCH + " Birch 0.5 64 8.5 180");
        // Alder's flags 1 make it the active fighter; 20 ticks give the watch screen and camera
        // time to settle.
        List<String> out = run(hud(fight(FightState.PH_TURN, 0, 0, 1, 0).noVote()), "tick 20", "draw");
        assertTrue(out.contains("screen FightWatchScreen"), out.toString());
        for (String t : List.of("Player", "Alder", "Birch")) assertTrue(printed(out, t), t);
        // One full heart texture per heart: 5 + 4 + 3 = 12.
        assertEquals(5 + 4 + 3, count("texture", "minecraft:hud/heart/full"));
        assertTrue(class_332.texts().stream().anyMatch(o -> o.text().equals("Alder") && o.color() == 0xFFF0B45E),
                "the active fighter's name is gold");
        // The camera follows Alder, the active fighter; a click on Birch's card turns it to Birch.
        assertTrue(cameraAngleTo(4.5, 65, 0.5) < cameraAngleTo(0.5, 65, 8.5));
        // Twenty ticks after the click let the camera turn before the angles are compared again.
        run(click(out, "Birch"), "tick 20");
        assertTrue(cameraAngleTo(0.5, 65, 8.5) < cameraAngleTo(4.5, 65, 0.5));
    }

    @Test
    void bannersSoundAndTheEndPanelOpensLaterAndClosesByEsc() {
        // A start banner has no subject and an empty text.
        List<String> out = run(hud(banner(1, null, "")), "tick 4", "draw");
        assertTrue(printed(out, "Бой начинается") && out.contains("sound votivefight:nat_max 0.3 1.1"), out.toString());
        out = run(hud(banner(2, ME, "Player")), "tick 4", "draw");
        assertTrue(printed(out, "Ваш ход") && out.contains("sound votivefight:nat_max 0.3 1.2"), out.toString());
        out = run(hud(banner(2, ALDER, "Alder")), "tick 4", "draw");
        assertTrue(printed(out, "Ход: Alder") && out.contains("sound votivefight:tick 0.25 1.0"), out.toString());

        // After 10 ticks the end panel is not open yet; 20 more, 30 in all, it is.
        out = run(hud(banner(3, null, "Бой окончен").u8(FightState.END_WIN).utf("")), "tick 10");
        assertFalse(out.contains("screen EndScreen"), out.toString());
        out = run("tick 20", "draw");
        assertTrue(out.contains("screen EndScreen") && out.contains("sound votivefight:nat_max 0.45 1.0"), out.toString());
        assertTrue(printed(out, "Победа") && printed(out, "Закрыть"), out.toString());
        // Key 256 is GLFW Escape.
        assertTrue(run("key 256").contains("screen none"));
    }

    @Test
    void initiativeRowsAppearOneAfterAnother() {
        // Type 7 carries three rows of id and printed score: Alder 17, me 11, Birch 4.
        run(hud(Pkt.type(7).u8(3).uuid(ALDER).utf("17").uuid(ME).utf("11").uuid(BIRCH).utf("4")),
                "player " + ALDER + " Alder 4.5 64 0.5 90");
        // Starts at -1 so that the first count, even 0, is recorded.
        int shown = -1;
        StringBuilder seen = new StringBuilder();
        // At most 30 ticks, stopping as soon as all three rows show.
        for (int i = 0; i < 30 && shown < 3; i++) {
            List<String> out = run("tick 1", "draw");
            assertTrue(printed(out, "Инициатива"));
            // A row's draw line has a digit, a dot and a space right after the coordinates, as in
            // "text 10 20 1. ...".
            int n = (int) out.stream().filter(l -> l.matches("text \\d+ \\d+ \\d\\. .*")).count();
            // Only changes are recorded: counts 0, 0, 1, 2, 2, 3 give "0123".
            if (n != shown) seen.append(n);
            shown = n;
        }
        // Head first, then the rows one after another (a slow frame may hide one step, not both).
        assertTrue(seen.toString().matches("0(12|1|2)3"), seen.toString());
        // Rows keep the packet's order: Alder's 17 is row 1.
        assertTrue(printed(run("draw"), "1.  Alder  17"));
    }

    @Test
    void clashDiceShowBothSidesWithTheirSoundsAndTheWinnersColour() {
        // Sets the resolve phase first so that the clash belongs to a running fight.
        run(hud(fight(FightState.PH_RESOLVE, 0, 0, 1, 0).noVote()), "tick 1");
        List<String> out = run(hud(Pkt.type(4).uuid(ALDER).uuid(ME).u8(0).u8(0)),
                hud(roll(ALDER, 12, 2, 12, 0, "атака")), hud(roll(ME, 1, 1, 12, 1, "защита")), "tick 20", "draw");
        // The two faces sit at the die's ends, so both nat_max and nat_min are expected beside the
        // rattle and landing sounds.
        for (String s : List.of("rattle_bone 0.45 1.0", "land_bone 0.5 1.0", "nat_max 0.45 1.0", "nat_min 0.5 1.0"))
            assertTrue(out.contains("sound votivefight:" + s), s);
        for (String t : List.of("атака", "+2", "14", "защита", "+1", "2")) assertTrue(printed(out, t), t);
        // Outcome O_HIT with me as the second id; afterwards the winning 14 is gold and the losing
        // 2 grey.
        run(hud(Pkt.type(5).u8(FightState.O_HIT).uuid(null).uuid(ME).u8(0)), "tick 2");
        assertTrue(class_332.texts().stream().anyMatch(o -> o.text().equals("14") && o.color() == 0xFFF0B45E));
        assertTrue(class_332.texts().stream().anyMatch(o -> o.text().equals("2") && o.color() == 0xFF7A6A5A));
    }

    @Test
    void nearbyFightJoinsWatchesEditsAndAnswersAStopRequest() {
        // Places Alder and Birch at the coordinates the nearby packet gives them, so the camera
        // has bodies to face.
        run("player " + ALDER + " Alder 10.5 64 0.5 90", "player " + BIRCH + " Birch 10.5 64 5.5 180");
        List<String> out = run(hud(nearby(7, false, 0, 0, null, true)), "tick 1", "draw");
        assertTrue(printed(out, "Рядом идёт бой") && printed(out, "ходит Alder") && printed(out, "Birch"), out.toString());
        out = freeCursor();
        out = run(click(out, "Вступить в бой"), click(out, "Править"), click(out, "Следить"), "tick 20");
        // Join is 06 followed by fight id 7 as four bytes.
        assertEquals("send votivefight:act 0600000007", out.get(0));
        assertEquals("send votivefight:act 1c0000000000000000000000000000000000000000070000", out.get(1));
        // Alder stands at x 10.5, z 0.5; the view must point within 20° of a spot there one block
        // above the ground.
        assertTrue(cameraAngleTo(10.5, 65, 0.5) < 20, "the camera follows the nearby fight's active fighter");

        // stopKind 2 with Birch as stopWho asks whether to stop a fleeing Birch; the two choices
        // send 0800 and 14.
        out = run(hud(nearby(7, false, 0, 2, BIRCH, true)), "tick 1", "draw");
        assertTrue(printed(out, "по беглецу (Birch) — помешать"), out.toString());
        assertEquals(List.of("send votivefight:act 0800", "send votivefight:act 14"),
                run(click(out, "ЛКМ"), click(out, "Не мешать")));
    }

    @Test
    void inviteIsDeclinedByItsButtonAndGoesWhenItsTimeRunsOut() {
        List<String> out = run(hud(invite(7, ALDER, "Alder", 30)), "tick 1");
        out = freeCursor();
        assertTrue(printed(out, "Alder зовёт в бой"));
        assertEquals(List.of("send votivefight:act 03"), run(click(out, "Отказаться")));
        // Birch's invite lasts 1 s, so 22 more ticks (1.1 s at 20 ticks a second) outlast it and
        // it is cleared.
        run("release 342", hud(invite(8, BIRCH, "Birch", 1)), "tick 1");
        assertTrue(printed(run("draw"), "Birch зовёт в бой"));
        out = run("tick 22", "draw");
        assertFalse(printed(out, "Birch зовёт в бой"));
        assertNull(FightState.invite);
    }

    @Test
    void voteIsAnsweredByItsButtonsThenShowsItsStatus() {
        // V_PEACE by Alder, with my vote 0 (none yet) and 1 of 2 yes votes.
        List<String> out = run(hud(fight(FightState.PH_TURN, 0, 0, 1, 0).vote(FightState.V_PEACE, ALDER, 0, 1, 2)), "tick 1");
        out = freeCursor();
        assertTrue(printed(out, "Alder: закончить бой миром?"), out.toString());
        assertEquals(List.of("send votivefight:act 1001", "send votivefight:act 1000"),
                run(click(out, "Согласен"), click(out, "Против")));
        // My vote field 1 now shows as agreed, with the count 2/2.
        out = run(hud(fight(FightState.PH_TURN, 0, 0, 1, 0).vote(FightState.V_PEACE, ALDER, 1, 2, 2)), "tick 1", "draw");
        assertTrue(out.stream().anyMatch(l -> l.contains("Вы согласились · 2/2 · ")), out.toString());
    }

    @Test
    void reactionPanelReactsAndPassesByItsButtonsAndPassesByTheUseKey() {
        FightConfig.follow = false;
        // RK_PROTECT with Birch as subject and 8 of 10 s left, in the same layout reaction()
        // builds.
        String react = hud(Pkt.type(2).u8(FightState.PH_REACT).u8(2).u16(8).u16(10).u8(FightState.RK_PROTECT)
                .uuid(BIRCH).i32(0x10).u8(0).u8(0).f32(3f).f32(20f).f32(14f).u8(3).entry(ME, "Player", 5, 0)
                .entry(ALDER, "Alder", 4, 1).entry(BIRCH, "Birch", 3, 4).noVote());
        List<String> out = run(react, "tick 1", "draw");
        assertTrue(printed(out, "Заслонить") && printed(out, "8 с") && printed(out, " под ударом"), out.toString());
        // A right click (button 1) passes the reaction without freeing the cursor.
        assertEquals(List.of("send votivefight:act 14"), run("click 480 270 1", "tick 1"));
        out = freeCursor();
        // Once the cursor is free, the left-click button sends 0800 and the right-click one sends
        // 14, the same as the pass key.
        assertEquals(List.of("send votivefight:act 0800", "send votivefight:act 14"),
                run(click(out, "Заслонить · ЛКМ"), click(out, "Не заслонять · ПКМ")));
    }

    @Test
    void protectWindowShowsGuardsTheirAnswersTheOutcomeAndCloses() {
        // PH_REACT with Alder active and Birch flagged 4, the fight the protect window belongs to.
        run(hud(fight(FightState.PH_REACT, 0, 0, 1, 4).noVote()));
        List<String> out = run(hud(protectOpen(ME, CEDAR)), "tick 1", "draw");
        assertTrue(printed(out, "Заслон") && printed(out, "8 с"), out.toString());
        assertTrue(printed(out, "Alder бьёт Birch — кто рядом, может заслонить"), out.toString());
        // Each of the two guards starts as still thinking.
        assertEquals(2, out.stream().filter(l -> l.contains(" думает")).count());
        // Event 2 makes Cedar refuse and event 3 makes me shield Birch, which decides the outcome.
        out = run(hud(protect(2, CEDAR)), hud(protect(3, ME)), "tick 1", "draw");
        assertTrue(printed(out, "Player заслоняет Birch") && printed(out, "отказался") && printed(out, "заслоняет"));
        // 50 ticks is 2.5 s, past the 2.35 s the window stays after an outcome.
        out = run("tick 50", "draw");
        assertFalse(printed(out, "Заслон"), "the window closes 2.35 s after the outcome");
    }

    @Test
    void aurasAreStoredWhereTheyAreRead() {
        // Type 11 with flag 1 and one id.
        run(hud(Pkt.type(11).u8(1).uuid(ALDER)));
        assertEquals(java.util.Set.of(ALDER), FightState.liveAuras());
    }

    @Test
    void brokenOrUnknownPacketsAreDroppedAndTheHudKeepsItsLastState() {
        // A lobby with Alder leading and me not ready, the state that must survive.
        String good = Pkt.state(FightState.PH_LOBBY, 0, 0, 0, 2).entry(ALDER, "Alder", 5, 256)
                .entry(ME, "Player", 5, 0).noVote().hex();
        run("hud " + good, "tick 1");
        List<String> before = run("draw");
        FightState.State kept = FightState.state;
        // The same layout with another name and flags, so taking it would change the drawing.
        String other = Pkt.state(FightState.PH_LOBBY, 0, 0, 0, 2).entry(ALDER, "Birch", 5, 256)
                .entry(ME, "Player", 5, 128).noVote().hex();
        // The command list holds five bad inputs. The changed state is cut short by 5 bytes (10
        // hex digits), then come an unknown type 0x63 and a bare hud command. Last is a type 8
        // that stops after its fight id, so it is not withdrawn.
        List<String> after = run("hud " + other.substring(0, other.length() - 10), "hud 63010203", "hud",
                "hud 0800000007", "tick 1", "draw");
        assertEquals(before, after);
        // Identity, not equality: the very object kept before the bad packets.
        assertTrue(FightState.state == kept);
    }
}
