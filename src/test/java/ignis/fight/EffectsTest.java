package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.votive.oblik.sense.SenseClientState;

import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Effects, animations, the held bow, thrown items and the HUD mixins, driven through the console. */
class EffectsTest extends GameDriver {
    static final UUID DOV = new UUID(0, 5), ELM = new UUID(0, 6);

    @AfterEach
    void restore() {
        FightConfig.tacticalStart = true;
        FightConfig.follow = true;
        SenseClientState.withSense = SenseClientState.senseEnabled = false;
        System.clearProperty("iris.pack");
        // A tick after leaving lets the mod see the fight gone (the tactical view switches off).
        run("join", "tick 1");
    }

    static String player(UUID u, String name, double x, double z) {
        return "player " + u + " " + name + " " + x + " 64 " + z;
    }

    static Pkt action(UUID actor, int mode, int weapon, UUID... targets) {
        Pkt p = Pkt.type(10).u8(FightFx.FX_ACTION).uuid(actor).u8(mode).u8(targets.length);
        for (UUID t : targets) p.uuid(t);
        return p.u8(weapon);
    }

    static Pkt plan(UUID actor, UUID target, int mode, int result, int impactMs, int flyMs) {
        return Pkt.type(10).u8(FightFx.FX_PLAN).uuid(actor).uuid(target).u8(mode).u8(result).u16(impactMs).u16(flyMs);
    }

    static Pkt outcome(UUID actor, UUID target, int result) {
        return Pkt.type(10).u8(FightFx.FX_OUTCOME).uuid(actor).uuid(target).u8(result).uuid(null);
    }

    /** A started fight on Alder's turn: Player, Alder and Birch with the given flags. */
    static String fight(int opts, int alderFlags, int birchFlags) {
        return "hud " + Pkt.state(FightState.PH_TURN, 1, 40, opts, 3).entry(ME, "Player", 5, 0)
                .entry(ALDER, "Alder", 5, 1 | alderFlags).entry(BIRCH, "Birch", 5, birchFlags).noVote().hex();
    }

    /** Ticks until a printed line contains the text; the lines printed and the ms it took (-1: never). */
    record Seen(List<String> out, long ms) {}

    Seen until(String text, int maxTicks) {
        long t0 = System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < maxTicks; i++) {
            out.addAll(run("tick 1"));
            if (out.stream().anyMatch(l -> l.contains(text))) return new Seen(out, System.currentTimeMillis() - t0);
        }
        return new Seen(out, -1);
    }

    static boolean has(List<String> out, String line) {
        return out.stream().anyMatch(l -> l.startsWith(line));
    }

    // ── 1. combat effects ───────────────────────────────────────────────────────────────────

    @Test
    void onlookersMassBoltFliesByItsPlansWithTheirSoundsAndACancelStopsIt() {
        run(player(CEDAR, "Cedar", 0.5, 3.5), player(DOV, "Dov", 2.5, 8.5), player(ELM, "Elm", -1.5, 8.5), "tick 1");
        run(hud(action(CEDAR, FightFx.M_MASS, 0, DOV, ELM)), hud(plan(CEDAR, DOV, 4, FightFx.X_DODGE, 1000, 400)),
                hud(plan(CEDAR, ELM, 4, FightFx.X_HIT, 1000, 400)));
        // Launch sound 30 ms before the planned launch (1000 - 400), the hit at the impact.
        Seen launch = until("sound votivefight:spell_launch", 30);
        assertTrue(launch.ms() >= 450 && launch.ms() < 800, launch.toString());
        Seen hit = until("sound votivefight:spell_hit", 20);
        assertTrue(hit.ms() >= 250 && hit.ms() < 650, hit.toString());
        // The dodged bolt flies on past its target in AFTER_ENTITIES and pops.
        assertTrue(until("sound votivefight:spell_fizzle", 40).ms() >= 0);

        run(hud(action(CEDAR, FightFx.M_MAGIC, 0, DOV)), hud(plan(CEDAR, DOV, 2, FightFx.X_HIT, 1000, 400)), "tick 2",
                hud(Pkt.type(10).u8(FightFx.FX_CANCEL).uuid(CEDAR)));
        Seen after = until("sound", 30);
        assertEquals(-1, after.ms(), after.out().toString());
    }

    @Test
    void anActionTakesThePlansThatCameBeforeItAndWaitsOnlyBrieflyForMissingOnes() {
        run(player(CEDAR, "Cedar", 0.5, 3.5), player(DOV, "Dov", 2.5, 8.5), "tick 1");
        // Plan first: the action goes out with it at once, so the launch sound keeps the planned time.
        run(hud(plan(CEDAR, DOV, 2, FightFx.X_HIT, 600, 100)), hud(action(CEDAR, FightFx.M_MAGIC, 0, DOV)));
        Seen planned = until("sound votivefight:spell_launch", 30);
        assertTrue(planned.ms() >= 0 && planned.ms() < 700, planned.toString());
        run("tick 30");
        // No plan: after 150 ms it goes out unplanned, the cast then releases 1.3 s after the action.
        run(hud(action(CEDAR, FightFx.M_MAGIC, 0, DOV)));
        Seen unplanned = until("sound votivefight:spell_launch", 40);
        assertTrue(unplanned.ms() >= 1100, unplanned.toString());
    }

    @Test
    void everyKindOfEffectRunsInTheWorldPassWithoutError() {
        run(player(CEDAR, "Cedar", 0.5, 3.5), player(DOV, "Dov", 2.5, 8.5), player(ELM, "Elm", -1.5, 8.5), "tick 1");
        // One onlooker per kind, each with its planned outcome; wards come with an aura on Elm.
        int[][] kinds = {{FightFx.M_MAGIC, 1}, {FightFx.M_CONTROL, 8}, {FightFx.M_MASS_CONTROL, 2},
                {FightFx.M_BOW, 1}, {FightFx.M_BOW, 2}, {FightFx.M_CROSSBOW, 3}, {FightFx.M_TRIDENT, 1},
                {FightFx.M_TRIDENT, 4}, {FightFx.M_MELEE, 14}, {FightFx.M_THROW, 9}};
        List<String> in = new ArrayList<>();
        for (int i = 0; i < kinds.length; i++) {
            UUID actor = new UUID(0, 20 + i);
            in.add(player(actor, "A" + i, -4.5 + i, 4.5));
            in.add(hud(action(actor, kinds[i][0], kinds[i][0] == FightFx.M_CROSSBOW ? FightFx.W_CROSSBOW : 0, DOV)));
            in.add(hud(plan(actor, DOV, kinds[i][0], kinds[i][1], 700, 300)));
        }
        in.add(hud(action(CEDAR, FightFx.M_MASS_DEFENSE, 0, ELM)));
        in.add(hud(action(CEDAR, FightFx.M_SUPPORT, 0, DOV)));
        in.add(hud(Pkt.type(11).u8(1).uuid(ELM)));
        in.add(hud(outcome(new UUID(0, 20), ELM, FightFx.X_WARD)));
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream was = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            run(in.toArray(String[]::new));
            run("tick 50", hud(Pkt.type(10).u8(FightFx.FX_FREE).uuid(DOV)), "tick 30");
        } finally {
            System.setErr(was);
        }
        assertFalse(err.toString().contains("[votivefight]"), err.toString());
    }

    // ── 2. outcome labels ───────────────────────────────────────────────────────────────────

    @Test
    void outcomeLabelsRiseOverTheFighterAndTheEdgeFlashesOnlyWhenIAmHurt() {
        run(player(DOV, "Dov", 1.5, 6.5), "tick 1");
        run(hud(outcome(CEDAR, DOV, FightFx.X_DODGE)), hud(outcome(CEDAR, DOV, FightFx.X_HIT)), "tick 2");
        class_332.Op dodge = text("Уклонился"), hurt = text("\u22121");
        assertNotNull(dodge);
        assertNotNull(hurt);
        // Over Dov, who stands a little left of the screen centre, above the horizon; rows one under the other.
        assertTrue(dodge.x() > 300 && dodge.x() < 480 && dodge.y() < 270, dodge.toString());
        assertTrue(hurt.y() > dodge.y(), hurt.toString());
        assertFalse(edge());
        run(hud(outcome(DOV, ME, FightFx.X_HIT)), "tick 1");
        assertTrue(edge());
        run("tick 12");
        assertFalse(edge());
    }

    static boolean edge() {
        return class_332.FRAME.stream().anyMatch(o -> o.kind().equals("fill") && (o.color() & 0xFFFFFF) == 0xC81E14);
    }

    // ── 3. animations ───────────────────────────────────────────────────────────────────────

    @Test
    void fightersPlayTheirClipsByPlanAndByState() {
        FightConfig.tacticalStart = false;
        FightConfig.follow = false;
        run(player(ALDER, "Alder", 2.5, 3.5), player(BIRCH, "Birch", 4.5, 3.5), fight(0, 0, 0));
        List<String> out = run("tick 3");
        assertTrue(out.contains("anim Alder play vf2_stance fade 6"), out.toString());
        run(hud(action(ALDER, FightFx.M_MELEE, FightFx.W_BLADE, BIRCH)), hud(plan(ALDER, BIRCH, 0, FightFx.X_HIT, 400, 0)));
        out = run("tick 12");
        assertTrue(out.contains("anim Alder play vf2_strike_a fade 2") && out.contains("anim Birch play vf2_hurt fade 1"),
                out.toString());
        // The server's state: Birch bound, Alder knocked down, then both let go.
        out = run(fight(0, FightEmotes.F_DOWN, FightEmotes.F_BOUND), "tick 10");
        assertTrue(out.contains("anim Birch play vf_controlled fade 4"), out.toString());
        assertTrue(has(out, "anim Alder play vf2_knockout"), out.toString());
        out = run(fight(0, 0, 0), "tick 10");
        assertTrue(out.contains("anim Birch stop fade 6") && has(out, "anim Alder play vf2_getup"), out.toString());
    }

    @Test
    void aSteppingPlayerLeavesALoopingEmoteAndTakesItUpAfterStandingStill() throws IOException {
        FightConfig.tacticalStart = false;
        FightConfig.follow = false;
        waveEmote();
        run(player(ALDER, "Alder", 2.5, 3.5), fight(0, 0, 0), "tick 2");
        assertTrue(run("emote wave", "tick 2").contains("emote Player start wave"));
        List<String> out = run("hold 87", "tick 2", "release 87", "hold 340");
        assertTrue(out.contains("emote Player stop"), out.toString());
        // Sneaking (Left Shift) is no standing still.
        assertFalse(run("tick 12", "release 340", "tick 7").contains("emote Player start wave"));
        assertTrue(until("emote Player start wave", 4).ms() >= 0);
        // Out of a fight the step leaves the emote alone.
        run("hold 87", "tick 2", "release 87");
        run(hud(Pkt.state(0, 0, 0, 0, 0)), "tick 1", "emote wave");
        assertFalse(run("hold 87", "tick 3", "release 87").contains("emote Player stop"));
    }

    @Test
    void aFighterInWaterOrRidingKeepsNoStance() {
        FightConfig.tacticalStart = false;
        FightConfig.follow = false;
        run(player(ALDER, "Alder", 2.5, 3.5), fight(0, 0, 0));
        assertTrue(run("tick 3").contains("anim Alder play vf2_stance fade 6"));
        assertTrue(run("block 2 64 3 water", "tick 1").contains("anim Alder stop fade 6"));
        run("block 2 64 3 air");
        assertTrue(until("anim Alder play vf2_stance", 10).ms() >= 0);
        assertTrue(run("mount " + ALDER, "tick 1").contains("anim Alder stop fade 6"));
        run("mount " + ALDER + " off");
        assertTrue(until("anim Alder play vf2_stance", 10).ms() >= 0);
    }

    @Test
    void theCastStanceHoldsWhileASpellIsAimed() {
        FightConfig.tacticalStart = false;
        FightConfig.follow = false;
        Pkt spells = Pkt.state(FightState.PH_TURN, 1, 40, 1, 2).entry(ME, "Player", 5, 1).entry(ALDER, "Alder", 5, 0)
                .noVote().u8(1).u8(1).u8(0).u8(0).u8(1).utf("bolt").utf("Bolt").utf("bolt").u8(1).u8(1).u8(0).u8(1)
                .utf("");
        run(player(ALDER, "Alder", 2.5, 3.5), hud(spells), "tick 3");
        // The bar's first window cell (key 1) aims the spell; the use key steps back out of the aim.
        assertTrue(run("key 49", "tick 2").contains("anim Player play vf_spell_ready fade 4"));
        assertTrue(run("click 0 0 1", "tick 2").contains("anim Player stop fade 5"));
    }

    // ── 4. the local swing and the held bow ─────────────────────────────────────────────────

    @Test
    void theOwnPlannedHitSwingsTheArmAndTheHeldBowFollowsTheBowClip() {
        run(player(ALDER, "Alder", 0.5, 2.5), "tick 1");
        run(hud(action(ME, FightFx.M_MELEE, FightFx.W_BLADE, ALDER)), hud(plan(ME, ALDER, 0, FightFx.X_HIT, 600, 0)));
        Seen swing = until("swing Player main_hand", 20);
        // 150 ms before the impact, before the swing's own whoosh.
        assertTrue(swing.ms() >= 350 && swing.ms() < 600, swing.toString());
        assertFalse(has(swing.out(), "sound votivefight:whoosh"));

        run("give 0 bow", "tick 1", "hold m1");
        assertTrue(until("held Player item/bow_pulling_2", 25).ms() >= 0);
        run(hud(action(ME, FightFx.M_BOW, FightFx.W_BOW, ALDER)), hud(plan(ME, ALDER, 1, FightFx.X_HIT, 900, 400)));
        // While the bow clip runs the pull is the clip's, not the drawn bow's.
        List<String> out = run("tick 20");
        int clip = out.indexOf("anim Player play vf2_bow fade 2"), bow = out.indexOf("held Player item/bow");
        assertTrue(clip >= 0 && bow > clip && out.indexOf("held Player item/bow_pulling_2") > bow, out.toString());
        run("release m1");
    }

    // ── 7. thrown items ─────────────────────────────────────────────────────────────────────

    @Test
    void aMarkedItemDisplayGetsItsInteractionBoxFittedToTheItem() {
        List<String> out = run("display 2.5 64.2 3.5 iron_sword 0FA17E 0.5", "display -2.5 64.2 3.5 apple FFFFFF",
                "tick 2");
        String marked = out.get(0).split(" ")[4], other = out.get(1).split(" ")[4];
        // Half a flat item: 0.5 wide and high round its centre, 0.03 more each side, at least 0.2 deep.
        assertTrue(out.contains("box class_8150 " + marked + ": 2.22 63.92 3.40 .. 2.78 64.48 3.60"), out.toString());
        assertFalse(has(out, "box class_8150 " + other));
        assertTrue(run("tick 2").stream().noneMatch(l -> l.startsWith("box")));
    }

    // ── 8. HUD mixins ───────────────────────────────────────────────────────────────────────

    @Test
    void theHudMakesRoomForTheFight() {
        run("message chat chat line", "message overlay overlay line", "give 0 iron_sword", "tick 2");
        float chatY = text("chat line").y(), overlayY = text("overlay line").y();
        assertNotNull(text("Iron Sword"));
        assertTrue(crosshair());
        // The fight starts in the tactical view (tactical-start): the bar lifts chat and overlay, no item name,
        // no crosshair.
        // My turn with a bar wide enough to reach under the chat (magic, heal, dash, escape, retreat, ten spells).
        Pkt mine = Pkt.state(FightState.PH_TURN, 1, 40, 0x3180F, 2).entry(ME, "Player", 5, 1).entry(ALDER, "Alder", 5, 0)
                .noVote().u8(1).u8(1).u8(0).u8(0).u8(10);
        for (int i = 0; i < 10; i++) mine.utf("s" + i).utf("Spell " + i).utf("s").u8(1).u8(1).u8(0).u8(1).utf("");
        run(player(ALDER, "Alder", 2.5, 3.5), hud(mine), "tick 3");
        assertTrue(text("chat line").y() < chatY && text("overlay line").y() < overlayY);
        assertNotNull(text("Alder"));
        assertEquals(null, text("Iron Sword"));
        assertFalse(crosshair());
    }

    static boolean crosshair() {
        return class_332.FRAME.stream().anyMatch(o -> o.kind().equals("fill") && o.x() == 476 && o.y() == 270
                && o.color() == 0xFFFFFFFF);
    }

    @Test
    void chatLinesShowTheirHoverAndTakeClicksInTheFightScreen() {
        run("message chat Alder: кликни | подсказка | /fight info");
        // The reaction panel gives the HUD something to click, so the cursor key opens the fight screen.
        run(player(ALDER, "Alder", 2.5, 3.5), hud(Pkt.type(2).u8(FightState.PH_REACT).u8(1).u16(40).u16(60).u8(3)
                .uuid(ALDER).i32(0x10).u8(0).u8(0).f32(3f).f32(20f).f32(14f).u8(2).entry(ME, "Player", 5, 0)
                .entry(ALDER, "Alder", 5, 1).noVote()), "tick 2", "hold 342", "tick 2");
        class_332.Op line = text("Alder: кликни");
        int x = (int) line.x() + 10, y = (int) line.y() + 4;
        run("mouse " + x + " " + y, "tick 1");
        assertTrue(class_332.FRAME.stream().anyMatch(o -> o.kind().equals("hover") && o.text().equals("подсказка")));
        List<String> out = run("click " + x + " " + y, "release 342");
        assertTrue(out.contains("server /fight info"), out.toString());
    }

    @Test
    void glowingFightersTakeTheFightsOutlineColours() {
        run(player(ALDER, "Alder", 2.5, 3.5), player(BIRCH, "Birch", -2.5, 3.5), "glow " + ALDER + " on", "tick 1");
        // In the tactical view a hovered card outlines its fighter red, a free hit's subject too.
        run(fight(0, 0, 0), "tick 2");
        class_332.Op card = text("Alder");
        // The HUD finds the hovered card as it draws; the next frame's world pass outlines.
        List<String> out = run("mouse " + (card.x() + 4) + " 40", "tick 3");
        assertTrue(out.contains("outline Alder c8463a"), out.toString());
        out = run("mouse 900 500", "tick 3");
        assertTrue(out.contains("outline Alder ffffff"), out.toString());
        // Birch under a roof, hidden from the tactical camera: grey.
        out = run("glow " + BIRCH + " on", "block -5 67 -1 0 67 6 stone", "tick 4");
        assertTrue(out.contains("outline Birch 8d7e72"), out.toString());
        // A protect reaction (kind 1) for Alder: orange.
        out = run(hud(Pkt.type(2).u8(FightState.PH_REACT).u8(1).u16(40).u16(60).u8(1).uuid(ALDER).i32(0x10).u8(0)
                .u8(0).f32(3f).f32(20f).f32(14f).u8(3).entry(ME, "Player", 5, 0).entry(ALDER, "Alder", 5, 1)
                .entry(BIRCH, "Birch", 5, 0).noVote()), "tick 2");
        assertTrue(out.contains("outline Alder e39224"), out.toString());
    }

    @Test
    void theSenseHudGivesWayToTheFightsSideHud() {
        SenseClientState.withSense = SenseClientState.senseEnabled = true;
        // A free hit offered: the Sense line is hidden, the names stay, and a right click on where the line
        // was reaches the fight screen, which passes the reaction.
        run(player(ALDER, "Alder", 2.5, 3.5), hud(Pkt.type(2).u8(FightState.PH_REACT).u8(1).u16(40).u16(60).u8(3)
                .uuid(ALDER).i32(0x10).u8(0).u8(0).f32(3f).f32(20f).f32(14f).u8(2).entry(ME, "Player", 5, 0)
                .entry(ALDER, "Alder", 5, 1).noVote()), "tick 2");
        assertEquals(null, text("Sense"));
        assertNotNull(text("Sense names"));
        List<String> out = run("hold 342", "tick 1", "click 10 44 1", "release 342");
        assertTrue(out.contains("send votivefight:act 14"), out.toString());
    }

    // ── 9. Iris ─────────────────────────────────────────────────────────────────────────────

    @Test
    void theGlowLayerIsDimmedForAKnownShaderPack() throws InterruptedException {
        run(player(CEDAR, "Cedar", 0.5, 3.5), player(DOV, "Dov", 0.5, 8.5), "tick 1");
        assertEquals(255, castGlow());
        // The gain is looked up again after two seconds.
        System.setProperty("iris.pack", "BSL_v8.2.09.zip");
        Thread.sleep(2100);
        assertEquals(135, castGlow());
        System.setProperty("iris.pack", "Sildurs Vibrant");
        Thread.sleep(2100);
        assertEquals(255, castGlow());
    }

    /** The brightest colour the glow layer got while a cast charges. */
    int castGlow() {
        run(hud(action(CEDAR, FightFx.M_MAGIC, 0, DOV)), "tick 6");
        int[] g = game.mc.method_22940().method_23000().drawn().get("votivefight_glow");
        run(hud(Pkt.type(10).u8(FightFx.FX_CANCEL).uuid(CEDAR)), "tick 8");
        return g == null ? -1 : g[1];
    }
}
