/*
 * Covers the player's own planning turn, one test per job: action bar cells and keys, aiming
 * spells, techniques and throws at cards, the RP-line gate, world clicks, the bow, the advantage
 * and throw panels, and Oblik card rows and abilities. Turn builds the type-2 state packet from a
 * few mutable fields, and each test sends it with a hud command and ticks. The zone, textAt, hud
 * and hudText helpers turn HUD ids and drawn texts into screen clicks, while sent and drawn filter
 * the output lines. join and restore save and restore both the static FightConfig fields and the
 * config file around the game, and TurnRulesTest reuses all of these helpers.
 */
package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import com.votive.oblik.gui.SpellClientState;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Out;

/** The player's own planning turn, one test per job: bar, aiming, RP gate, world click, bow, panels, Oblik. */
class TurnTest extends GameDriver {
    /**
     * A is Alder's UUID as text for world commands. AL is the same UUID in the 32-character hex
     * form that appears inside act bodies.
     */
    static final String A = ALDER.toString(), AL = hex(ALDER);
    /**
     * Bit flags for the opts int in the state packet. Turn.opts ORs them in; they are cleared by
     * masking, as with ~MY.
     */
    static final int MY = 1, SPECIAL = 2, ESC_READY = 4, HEAL = 8, REACT = 0x10, RANGED = 0x20, LEADER = 0x200,
            DASH = 0x800, DASH_READY = 0x1000, ADV = 0x8000, RETREAT = 0x10000, RETREAT_READY = 0x20000,
            NO_ARROWS = 0x200000, BOW_MODS = 0x400000, POTION_OK = 0x800000;
    /**
     * Config values saved by join before they are overridden, so restore can put back what was
     * there before the test.
     */
    private boolean tacticalStart, follow;
    private int rpLine;
    /**
     * The config file's text, or null when it did not exist, so restore knows whether to rewrite
     * the file or delete it.
     */
    private String config;

    /** Replaces the driver's join: saves and sets the config before the game starts. */
    @Override
    @BeforeEach
    void join() throws IOException {
        // Saved before anything changes, because the values below override them for the whole
        // test.
        tacticalStart = FightConfig.tacticalStart;
        follow = FightConfig.follow;
        rpLine = FightConfig.rpLine;
        Path f = configFile();
        config = Files.exists(f) ? Files.readString(f) : null;
        // With tactical start and follow off, no tactical or watch screen takes the mouse.
        // RP_ALWAYS makes every test start from the strictest gate.
        FightConfig.tacticalStart = false;
        FightConfig.follow = false;
        FightConfig.rpLine = FightConfig.RP_ALWAYS;
        game = Game.start();
        // Alder is three blocks ahead facing the player (yaw 180). A centre click therefore meets
        // Alder within melee reach.
        run("player " + A + " Alder 0.5 64 3.5 180", "tick 1");
    }

    @AfterEach
    void restore() throws IOException {
        FightConfig.tacticalStart = tacticalStart;
        FightConfig.follow = follow;
        FightConfig.rpLine = rpLine;
        // Writes the saved text back, or removes a file the test created, so the player's real
        // settings survive.
        if (config != null) Files.writeString(configFile(), config);
        else Files.deleteIfExists(configFile());
        // SpellClientState is static; clearing its spells keeps Oblik abilities from one test out
        // of the next.
        SpellClientState.spells = List.of();
        game.join();
        // Drains output left from the join so the next test's first run starts empty.
        Out.take();
    }

    static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("votivefight.properties");
    }

    /** The act bodies sent, in hex. */
    static List<String> sent(List<String> out) {
        List<String> l = new ArrayList<>();
        // 21 is the length of "send votivefight:act ", so only the hex body is kept.
        for (String s : out) if (s.startsWith("send votivefight:act ")) l.add(s.substring(21));
        return l;
    }

    static boolean drawn(List<String> out, String text) {
        // The text must be the whole tail after a space. A longer string that merely ends with the
        // same letters after a different prefix still matches.
        return out.stream().anyMatch(l -> l.startsWith("text ") && l.endsWith(" " + text));
    }

    static String hex(UUID u) {
        // Each half of the UUID is printed as 16 zero-padded lowercase hex digits, so every result
        // is exactly 32 characters.
        return String.format("%016x%016x", u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    /** The centre of the HUD zone with that id in the last frames. */
    static String zone(String id) {
        // Entries are separated by ';'. Each holds an id followed by four numbers: x, y, width,
        // height.
        for (String z : FightHud.hitsDump(1).split(";")) {
            String[] p = z.split(" ");
            int n = p.length;
            // The exact count of four tokens after the id skips entries whose id merely starts
            // with the requested id followed by a space.
            if (n >= 5 && z.startsWith(id + " ") && z.substring(id.length() + 1).split(" ").length == 4)
                return (Integer.parseInt(p[n - 4]) + Integer.parseInt(p[n - 2]) / 2) + " "
                        + (Integer.parseInt(p[n - 3]) + Integer.parseInt(p[n - 1]) / 2);
        }
        // Failing with the whole dump shows which zones were drawn when an id is missing.
        throw new AssertionError("no zone " + id + " in " + FightHud.hitsDump(1));
    }

    /** Where a text was last drawn, nudged inside it. */
    String textAt(String text) {
        // Draw lines split into four parts: a kind, x, y and the text. Only a text equal to the
        // fourth part counts, and the first such line wins.
        for (String l : run("draw")) {
            String[] p = l.split(" ", 4);
            // The 3-pixel nudge moves the click off the text's corner and into its glyphs.
            if (p.length == 4 && p[3].equals(text)) return (Integer.parseInt(p[1]) + 3) + " " + (Integer.parseInt(p[2]) + 3);
        }
        throw new AssertionError("no text " + text);
    }

    /** Clicks the HUD zone with the cursor key held (the watch screen frees the mouse); what came back. */
    List<String> hud(String id) {
        // The tick lets the held key take effect before the click, so the click reaches the HUD.
        // Only the click's output is returned.
        run("hold 342", "tick 1");
        List<String> out = run("click " + zone(id), "release 342", "tick 1");
        return out;
    }

    /** Clicks a drawn text (a button, a fighter's card) with the cursor key held. */
    List<String> hudText(String text) {
        run("hold 342", "tick 1");
        return run("click " + textAt(text), "release 342", "tick 1");
    }

    /** A type-2 state on the player's own planning turn (or Alder's), with the blocks through movement. */
    static final class Turn {
        /**
         * flags9 starts at 1, which the tests treat as an RP line already given this turn.
         * handKind -1 leaves the hand blocks out of the packet.
         */
        int phase = 3, opts = MY, flags9 = 1, throwFlags, handKind = -1, reactKind, penalty;
        float penaltyTo;
        UUID reactOn;
        final List<UUID> fighters = new ArrayList<>(List.of(ME, ALDER));
        /**
         * Spell and technique bytes build up here as they are added. ns and nt count the entries
         * written in front of each list.
         */
        private final Pkt spells = new Pkt(), techs = new Pkt();
        private int ns, nt;

        /**
         * Only sets bits. Tests clear bits directly on the field, as with opts &= ~MY.
         */
        Turn opts(int o) { opts |= o; return this; }

        Turn spell(String id, String name, int kind, int targets, boolean can, String why) {
            // Each spell is three strings, four bytes (kind, target count, a zero, can-cast as 0
            // or 1), then the reason string.
            spells.utf(id).utf(name).utf("").u8(kind).u8(targets).u8(0).u8(can ? 1 : 0).utf(why);
            ns++;
            return this;
        }

        Turn tech(String id, String name, int flags) {
            techs.utf(id).utf(name).utf("").u8(flags).u8(0).u8(1).utf("").utf("Приём.").utf("вплотную");
            nt++;
            return this;
        }

        String hud() {
            // The active flag goes to ME on the player's turn and to Alder otherwise, so a Turn
            // with MY cleared is Alder's turn.
            boolean mine = (opts & MY) != 0;
            Pkt p = Pkt.type(2).u8(phase).u8(1).u16(40).u16(60).u8(reactKind).uuid(reactOn).i32(opts).u8(0).u8(0)
                    .f32(3f).f32(20f).f32(14f).u8(fighters.size());
            // Fighters other than ME and Alder are named F plus their low UUID bits, so new
            // UUID(0, 3) shows as F3.
            for (UUID u : fighters)
                p.entry(u, u.equals(ME) ? "Player" : u.equals(ALDER) ? "Alder" : "F" + u.getLeastSignificantBits(), 5,
                        u.equals(mine ? ME : ALDER) ? 1 : 0);
            // The spell count is written right before the raw spell bytes, so the count must match
            // what spell() appended.
            p.noVote().u8(0).u8(0).u8(0).u8(0).u8(ns);
            raw(p, spells);
            // Each fighter gets a zeroed row in this block, in the same order as the entries
            // above.
            p.u8(8).u16(0).u16(0).f32(6f).u8(fighters.size());
            for (UUID u : fighters) p.uuid(u).u8(0).u16(0).u8(0).u8(0).u8(0).u8(0);
            // flags9 and the technique count nt come right before the raw technique bytes.
            p.utf("").u8(0).u8(9).u8(flags9).utf("").u8(10).u8(nt);
            raw(p, techs);
            p.u8(11).u8(throwFlags).f32(3f).u8(12).f32(0f).u8(13).u8(0)
                    .u8(14).u8(0).f32(8f).f32(1.4f).u8(8).f32(penaltyTo).u8(penalty);
            // Written only when handKind is 0 or more; handKind ends up near the packet's end.
            if (handKind >= 0) p.u8(15).u8(1).u8(0).u8(0).u8(3).u8(3).u8(3).u8(0).f32(1.5f).f32(4.5f).f32(14f)
                    .u8(16).f32(2f).u8(handKind).u8(0);
            return "hud " + p.hex();
        }

        private static void raw(Pkt p, Pkt part) {
            // Copies the part byte by byte through u8, since Pkt is only written through its typed
            // methods.
            for (byte b : part.bytes()) p.u8(b);
        }
    }

    static Turn turn() {
        return new Turn();
    }

    /** An item stack as the server sends it: gzip-compressed NBT {id, count}. */
    static byte[] itemNbt(String id, int count) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Closing the stream finishes the gzip trailer before toByteArray reads the bytes; reading
        // inside the try would give a truncated stream.
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(bs))) {
            // NBT: a compound tag (10) with an empty name, a string tag (8) "id", an int tag (3)
            // "count", and an end tag (0).
            o.writeByte(10);
            o.writeUTF("");
            o.writeByte(8);
            o.writeUTF("id");
            o.writeUTF(id);
            o.writeByte(3);
            o.writeUTF("count");
            o.writeInt(count);
            o.writeByte(0);
        }
        return bs.toByteArray();
    }

    @Test
    void actionBarCellsSendTheirActionsAndKeysPickThem() {
        // Sets every flag that enables a bar cell, plus a ward spell that cannot be cast, so its
        // cell is greyed with the given reason.
        run(turn().opts(SPECIAL | HEAL | DASH | DASH_READY | ESC_READY | RETREAT | RETREAT_READY | LEADER)
                .spell("ward", "Щит", 2, 1, false, "нет маны").hud(), "tick 2");
        List<String> sends = new ArrayList<>();
        for (String cell : List.of("sp_magic", "sp_heal", "fx_dash", "fx_retreat", "fx_escape", "fx_skip",
                "vote_leave", "vote_nodef", "vote_abort"))
            sends.addAll(sent(hud(cell)));
        // Each cell sends its body, in the same order as the cell list above.
        assertEquals(List.of("0c", "0b", "15", "20", "0900", "0a", "0f02", "17", "11"), sends);
        // A disabled cell shows its reason; hovering a cell shows its card.
        hud("sp_fs:ward");
        assertTrue(drawn(run("draw"), "Щит: нет маны"));
        // The cursor key is held while hovering, so the card draws before the key is released.
        run("hold 342", "tick 1", "mouse " + zone("sp_heal"), "tick 4");
        List<String> out = run("draw", "release 342", "tick 1");
        assertTrue(drawn(out, "Перевязка") && drawn(out, "+1 сердце."), out.toString());
        // Hotbar keys: 1 is the first window cell, 7/8/9 dash, escape, skip.
        assertEquals(List.of("0c", "15", "0900", "0a"), sent(run("key 49", "tick 1", "key 55", "tick 1",
                "key 56", "tick 1", "key 57", "tick 1")));
        // On another's turn the camera cell takes the camera back from the watch view.
        FightConfig.follow = true;
        Turn other = turn();
        other.opts = 0;
        // With follow on and Alder's turn, the watch screen opens, and the camera cell returns to
        // the player's own view.
        assertTrue(run(other.hud(), "tick 2").contains("screen FightWatchScreen"));
        assertTrue(run("click " + zone("o_cam_own"), "tick 1").contains("screen none"));
    }

    @Test
    void aimingCastsSpellTechniqueAndThrowAtTheClickedCard() {
        run(turn().spell("fire", "Огонь", 0, 1, true, "").spell("storm", "Буря", 1, 2, true, "")
                .tech("pommel", "Удар навершием", 0).hud(), "give 0 iron_axe", "tick 2");
        // Window cells: 1 technique, 2 fire, 3 storm. Reaching the target count casts.
        run("key 50", "tick 1");
        // Fire takes one target, so clicking Alder's card casts right away.
        assertEquals(List.of("130004" + "66697265" + "01" + AL), sent(hudText("Alder")));
        run("key 49", "tick 1");
        assertEquals(List.of("1d0006" + "706f6d6d656c" + AL), sent(hudText("Alder")));
        // Enter casts with fewer targets than the spell takes.
        run("key 51", "tick 1");
        hudText("Alder");
        // Storm wants two targets. Enter (257) casts it with the one picked.
        assertEquals(List.of("130005" + "73746f726d" + "01" + AL), sent(run("hold 257", "tick 1", "release 257")));
        hud("fx_throw");
        assertEquals(List.of("1b" + AL), sent(hudText("Alder")));
    }

    @Test
    void rpLineHoldsTheActionUntilTheMeLineIsSent() {
        Turn t = turn().opts(HEAL);
        t.flags9 = 0;
        run(t.hud(), "tick 2");
        List<String> out = hud("sp_heal");
        out.addAll(run("tick 1", "draw"));
        assertTrue(out.contains("screen ChatScreen") && sent(out).equals(List.of("1a01")), out.toString());
        assertTrue(drawn(out, "/me _"));
        // The typed text goes to the server as a /me line. The held heal follows seven ticks
        // later.
        out = run("chat hello there", "tick 1");
        assertTrue(out.contains("server /me hello there"));
        assertEquals(List.of("1a00"), sent(out));
        assertEquals(List.of("0b"), sent(run("tick 7")));
    }

    @Test
    void leftClickInTheWorldAttacksTheFighterInReach() {
        run(turn().hud(), "tick 2");
        assertEquals(List.of("07" + AL + "00"), sent(run("click 0 0", "tick 1")));
        // Too far for a melee reach: the click is not the fight's.
        run("player " + A + " Alder 0.5 64 8.5 180", "tick 1");
        assertEquals(List.of(), sent(run("click 0 0", "tick 1")));
    }

    @Test
    void leftClickOnAMountedFightersMountAttacksTheMount() {
        // Alder's entry carries 16 where others carry 0 or 1. "mount" puts Alder on a mount.
        run(hud(Pkt.state(FightState.PH_TURN, 1, 40, MY, 2).entry(ME, "Player", 5, 1).entry(ALDER, "Alder", 5, 16)
                .noVote()), "mount " + A, "tick 2");
        // Level, the look meets the rider over the mount; a little lower, the mount under it.
        assertEquals(List.of("07" + AL + "00"), sent(run("click 0 0", "tick 1")));
        // Dragging the look down with button 2 aims under the rider and makes the trailing byte
        // 02, the mount.
        assertEquals(List.of("07" + AL + "02"), sent(run("drag 480 290 2", "click 0 0", "tick 1")));
    }

    @Test
    void bowDrawnForASecondShootsTheFighterAimedAt() {
        run("player " + A + " Alder 0.5 64 8.5 180", turn().opts(RANGED).hud(), "give 0 bow", "tick 2");
        // Drawn for 22 ticks, more than the 20 of one second, the bow shoots. A 10-tick draw sends
        // nothing.
        List<String> out = run("hold m1", "tick 22", "release m1", "tick 2");
        assertTrue(out.contains("use main") && out.contains("release use"), out.toString());
        assertEquals(List.of("07" + AL + "00"), sent(out));
        assertEquals(List.of(), sent(run("hold m1", "tick 10", "release m1", "tick 2")));
    }

    @Test
    void advantageAndThrowPanelsSendWhatWasPicked() throws IOException {
        Turn t = turn().opts(ADV);
        // throwFlags 3 enables the throw panel's tabs. The torches in slot 2 are the inventory
        // item to throw.
        t.throwFlags = 3;
        run(t.hud(), "give 2 torch 4", "tick 2");
        hud("fx_adv");
        // Picks each option by its drawn text in order, and the request carries them as the bytes
        // after AL.
        for (String b : List.of("Участнику", "Alder", "защита", "спец.", "+", "весь бой")) hudText(b);
        assertEquals(List.of("18" + AL + "03" + "01" + "02" + "01" + "02"), sent(hudText("Запросить")));
        // Inventory tab: the slot, then the target.
        assertEquals(List.of("1e"), sent(hud("fx_throw")));
        hud("thr_slot:2");
        assertEquals(List.of("1f" + "01" + "02" + AL), sent(hudText("Alder")));
        // Nearby tab: the server's list (gzip NBT items), then the pos and sub-key echoed back.
        hud("fx_throw");
        assertEquals(List.of("1e"), sent(hud("thr_tab:Рядом · 0")));
        byte[] item = itemNbt("minecraft:torch", 1);
        // The four u16 values 0, 0, 0x75b, 0xcd15 together form the 8-byte value 00000000075bcd15,
        // and i32 7 becomes 00000007. Both come back unchanged in the throw body.
        Pkt near = Pkt.type(14).f32(3f).u8(1).u16(0).u16(0).u16(0x75b).u16(0xcd15).i32(7).utf("Табурет").i32(item.length);
        for (byte b : item) near.u8(b);
        near.f64(1.5).f64(64).f64(1.5).f32(1.4f).utf("");
        List<String> out = run("hud " + near.hex(), "tick 2", "draw");
        assertTrue(drawn(out, "Табурет"), out.toString());
        // The NBT torch is drawn as an item named Torch.
        assertTrue(class_332.FRAME.stream().anyMatch(o -> o.kind().equals("item") && o.text().equals("Torch")));
        hud("thr_near:0");
        assertEquals(List.of("1f" + "02" + "00000000075bcd15" + "00000007" + AL), sent(hudText("Alder")));
    }

    @Test
    void oblikCardRowsAndAbilityCellsAct() {
        // The player card: challenge, accept an invite, join and edit a nearby fight, kick from one's gathering.
        List<String> out = run("card " + A, "card " + A + " 0");
        // Selecting row 0 on Alder's card issues a challenge.
        assertTrue(out.contains("card 0 Позвать в бой · вызов") && sent(out).equals(List.of("01" + AL)), out.toString());
        // A type-9 invite from Alder turns row 0 into accepting it, with the same body as the
        // challenge.
        run("hud " + Pkt.type(9).i32(7).uuid(ALDER).utf("Alder").u16(30).u8(0).hex());
        out = run("card " + A, "card " + A + " 0");
        assertTrue(out.contains("card 0 Принять вызов · 30 с") && sent(out).equals(List.of("01" + AL)), out.toString());
        String near = "hud " + Pkt.type(8).i32(5).u8(1).u8(2).u8(0).i32(0).f32(16f).u8(1).uuid(ALDER).utf("Alder").u8(4).u8(5)
                .u16(1).f64(0.5).f64(3.5).u8(0).uuid(null).u16(0).u16(0).u8(1).hex();
        // Type-9 with 0 clears the invite. The near packet adds a join row and an edit row for
        // fight 5, and the edit body ends in 00000005.
        out = run("hud " + Pkt.type(9).i32(0).hex(), near, "card " + A, "card " + A + " 0", "card " + A + " 1");
        assertTrue(out.contains("card 1 Править бой · модерация"), out.toString());
        assertEquals(List.of("01" + AL, "1c00" + "0".repeat(32) + "00000005" + "0000"), sent(out));
        Turn lobby = turn().opts(LEADER);
        lobby.phase = 1;
        // Phase 1 with LEADER and without MY is the gathering before a fight, and row 0 kicks
        // Alder.
        lobby.opts &= ~MY;
        out = run(lobby.hud(), "card " + A, "card " + A + " 0");
        assertTrue(out.contains("card 0 Убрать из сбора · ведущий") && sent(out).equals(List.of("0e" + AL)), out.toString());
        // Oblik's abilities: the list is asked for on the player's turn; a cell casts it and sends 18.
        run("oblik roar Рёв 5 1 veil Завеса 0 0", turn().hud());
        // A type-6 banner naming the player as active asks Oblik for the ability list.
        assertTrue(run("hud " + Pkt.type(6).u8(2).uuid(ME).utf("Player").hex()).contains("oblik request"));
        run("tick 2");
        out = hud("sp_spell:roar");
        assertTrue(out.contains("oblik cast roar"), out.toString());
        // Casting through the cell is logged as "oblik cast roar" and also sends an act body.
        assertEquals(List.of("120004726f61720006d0a0d191d0b2"), sent(out));
    }
}
