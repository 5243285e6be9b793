/*
 * Tests the rules behind actions on the player's own turn: refusals from the client, the three
 * RP-line modes that hold an action until a /me line is sent, limits on aiming range, target count
 * and line of sight, and what a left click in the world does in each situation. The class does not
 * extend GameDriver. It holds a TurnTest instance and routes its setup, teardown and command
 * running through it, so both classes share the same config saving and turn packets. Most tests
 * build a Turn, change a few fields, send it with run and then compare the act bodies from
 * TurnTest.sent and the drawn texts.
 */
package ignis.fight;

import static ignis.fight.GameDriver.ALDER;
import static ignis.fight.TurnTest.A;
import static ignis.fight.TurnTest.AL;
import static ignis.fight.TurnTest.drawn;
import static ignis.fight.TurnTest.sent;
import static ignis.fight.TurnTest.turn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the own-turn jobs rest on: the RP gate's modes and refusals, aiming limits, world-click branches. */
class TurnRulesTest {
    /**
     * A single helper instance per test: JUnit creates a new test object for each method, so this
     * field is fresh every time.
     */
    private final TurnTest t = new TurnTest();

    /**
     * TurnTest.join saves the config and starts a fresh game with Alder three blocks ahead of the
     * player, facing the player.
     */
    @BeforeEach
    void join() throws IOException {
        t.join();
    }

    @AfterEach
    void restore() throws IOException {
        t.restore();
    }

    private List<String> run(String... commands) {
        return t.run(commands);
    }

    @Test
    void aClientRefusalStopsTheActionWhetherOrNotItWouldBeHeld() {
        // Alder stands at 8.5, out of melee reach, so the click counts as a shot. With no arrows
        // it is refused.
        run("player " + A + " Alder 0.5 64 8.5 180", turn().opts(TurnTest.RANGED | TurnTest.NO_ARROWS).hud(), "tick 2");
        // RP line already given this turn: nothing is held, yet the reason still stops the shot.
        List<String> out = run("click 0 0", "tick 1", "draw");
        assertEquals(List.of(), sent(out));
        assertTrue(drawn(out, "Нет стрел — выстрелить нечем"), out.toString());
        // rp-line "potion" does not hold an attack either.
        FightConfig.rpLine = FightConfig.RP_POTION;
        TurnTest.Turn s = turn().opts(TurnTest.RANGED | TurnTest.NO_ARROWS);
        s.flags9 = 0;
        out = run(s.hud(), "tick 1", "click 0 0", "tick 1");
        assertEquals(List.of(), sent(out));
        // No chat screen opens, so the refusal happens before the RP gate.
        assertFalse(out.contains("screen ChatScreen"));
    }

    @Test
    void bareMeFiresAtOnceAndClosingTheChatCancels() {
        TurnTest.Turn s = turn().opts(TurnTest.HEAL | TurnTest.ESC_READY);
        // flags9 0 with rpLine RP_ALWAYS, set by TurnTest.join, means the heal waits for a /me
        // line.
        s.flags9 = 0;
        run(s.hud(), "tick 2");
        t.hud("sp_heal");
        // "chat" with no text is a bare /me. The heal is sent, and no server line shows that
        // nothing was posted.
        List<String> out = run("chat");
        assertEquals(List.of("0b"), sent(out));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("server ")), out.toString());
        t.hud("fx_escape");
        // Key 256 (Esc) with the chat open cancels the escape action. 1a00 goes out and the cancel
        // text is drawn.
        out = run("tick 1", "key 256", "tick 11", "draw");
        assertEquals(List.of("1a00"), sent(out));
        assertTrue(drawn(out, "Действие отменено"), out.toString());
    }

    @Test
    void aPotionThrowNeedsAnRpLineWithText() {
        TurnTest.Turn s = turn();
        s.flags9 = 0;
        run(s.hud(), "give 0 splash_potion", "tick 2");
        // rp-line "always": a bare /me does not let a potion go.
        t.hud("fx_throw");
        // Clicking Alder's card picks the throw target, and that opens the chat for the RP line.
        t.hudText("Alder");
        List<String> out = run("tick 1", "chat", "tick 1", "draw");
        assertFalse(sent(out).contains("1b" + AL));
        assertTrue(drawn(out, "Зелье — только с отыгровкой (п. 2.4)"), out.toString());
        // rp-line "potion": an attack goes at once, the potion waits for its line.
        FightConfig.rpLine = FightConfig.RP_POTION;
        // An attack is not held under RP_POTION and goes out at once.
        assertEquals(List.of("07" + AL + "00"), sent(run("click 0 0", "tick 1")));
        t.hud("fx_throw");
        t.hudText("Alder");
        // The potion is sent together with the /me text after the delay, as the 7-tick wait in
        // rpLineHoldsTheActionUntilTheMeLineIsSent also shows.
        out = run("tick 1", "chat бросает склянку", "tick 7");
        assertTrue(out.contains("server /me бросает склянку") && sent(out).contains("1b" + AL), out.toString());
        // rp-line "never": a potion is refused outright.
        FightConfig.rpLine = FightConfig.RP_NEVER;
        t.hud("fx_throw");
        // Under RP_NEVER the chat screen never opens and the refusal text names the T key.
        out = t.hudText("Alder");
        out.addAll(run("draw"));
        assertFalse(out.contains("screen ChatScreen"));
        assertTrue(drawn(out, "Зелье — только с отыгровкой (п. 2.4): сначала /me — T"), out.toString());
    }

    @Test
    void rpLineChipCyclesAndIsSavedAndTypingFollowsTheChat() throws IOException {
        TurnTest.Turn s = turn();
        s.flags9 = 0;
        run(s.hud(), "tick 2");
        // Key 84 (T) opens the chat, and 1a01 is the same body sent when the heal opens it.
        assertEquals(List.of("1a01"), sent(run("key 84", "tick 2")));
        List<String> out = run("click " + TurnTest.zone("rp_line"), "tick 1", "draw");
        assertTrue(drawn(out, "строка: только зелье"), out.toString());
        // The first chip click moves from always to potion and writes that to the config file at
        // once.
        assertTrue(Files.readString(TurnTest.configFile()).contains("rp-line=potion"));
        // Two more clicks go through never and back to always, a cycle of three.
        run("click " + TurnTest.zone("rp_line"), "tick 1", "click " + TurnTest.zone("rp_line"), "tick 1");
        assertEquals(FightConfig.RP_ALWAYS, FightConfig.rpLine);
        assertEquals(List.of("1a00"), sent(run("key 256", "tick 1")));
    }

    @Test
    void aSpellSendsAtMostEightTargets() {
        // A storm spell with a target count of 10 and kind 1, which by its use in the test below
        // is aimed by hand.
        TurnTest.Turn s = turn().spell("storm", "Буря", 1, 10, true, "");
        for (int i = 3; i <= 11; i++) {
            UUID u = new UUID(0, i);
            s.fighters.add(u);
            // Nine fighters F3 to F11 stand in a row at z 5, from x -4 to x 4, all facing the
            // player.
            run("player " + u + " F" + i + " " + (i - 7) + " 64 5 180");
        }
        // Removing Alder leaves nine pickable cards. Alder's world entity stays in place.
        s.fighters.remove(ALDER);
        run(s.hud(), "tick 2", "key 49", "tick 1");
        for (int i = 3; i <= 11; i++) {
            // The card row scrolls. q_right is pressed up to 20 times until Fi's card is drawn,
            // then that card is clicked.
            for (int n = 0; n < 20 && !drawn(run("draw"), "F" + i); n++) t.hud("q_right");
            t.hudText("F" + i);
        }
        // Key 257 (Enter) casts with the targets picked so far.
        String body = sent(run("hold 257", "tick 1", "release 257")).get(0);
        assertTrue(body.startsWith("130005" + "73746f726d" + "08"), body);
        // 2+4+10+2 hex characters match the asserted prefix. Each UUID adds 32 hex characters, as
        // hex() formats it. So 8 targets give 274, even though nine were clicked.
        assertEquals(2 + 4 + 10 + 2 + 8 * 32, body.length());
    }

    @Test
    void aTargetOutOfRangeOrOutOfSightIsRefused() {
        // Alder at z 40 is 39.5 blocks from the player at z 0.5. The limit shown is the 14 that
        // Turn.hud writes.
        run(turn().spell("fire", "Огонь", 0, 1, true, "").hud(), "player " + A + " Alder 0.5 64 40 180", "tick 2",
                "key 49", "tick 1");
        List<String> out = t.hudText("Alder");
        out.addAll(run("draw"));
        assertEquals(List.of(), sent(out));
        assertTrue(drawn(out, "Далеко · 39,5 из 14 бл"), out.toString());
        // Alder 9 blocks below the ground, 4.5 blocks ahead: in range but hidden.
        out = run("player " + A + " Alder 0.5 55 5 180", "tick 1");
        out.addAll(t.hudText("Alder"));
        out.addAll(run("draw"));
        assertEquals(List.of(), sent(out));
        assertTrue(drawn(out, "Цель не видно"), out.toString());
    }

    @Test
    void theUseKeyStepsTheAimBack() {
        // A storm with two targets, so one pick does not cast it.
        run(turn().spell("storm", "Буря", 1, 2, true, "").hud(), "tick 2", "key 49", "tick 1");
        t.hudText("Alder");
        // Button 1 first removes the pick (a tick sound), then a second press cancels the aim (a
        // cancel sound).
        assertTrue(run("click 0 0 1", "tick 1").contains("sound votivefight:tick 0.25 1.1"));
        assertTrue(run("click 0 0 1", "tick 1").contains("sound votivefight:spell_cancel 0.35 1.0"));
        // With the aim gone, Enter sends nothing.
        assertEquals(List.of(), sent(run("hold 257", "tick 1", "release 257", "tick 1")));
    }

    @Test
    void leftClickReactsOnTheSubjectTogglesAnAimAndConfirmsANearbyStop() {
        // A reaction state on Alder's turn: REACT without MY, phase 5, react kind 3 naming Alder.
        TurnTest.Turn r = turn().opts(TurnTest.REACT);
        r.opts &= ~TurnTest.MY;
        r.phase = 5;
        r.reactKind = 3;
        r.reactOn = ALDER;
        run(r.hud(), "tick 2");
        assertEquals(List.of("0800"), sent(run("click 0 0", "tick 1")));
        // Not looking at the subject: the click is taken and only explains.
        List<String> out = run("player " + A + " Alder 0.5 64 -3.5 0", "tick 1", "click 0 0", "tick 1", "draw");
        assertEquals(List.of(), sent(out));
        assertTrue(drawn(out, "Ударить — ЛКМ по Alder · ПКМ — отпустить"), out.toString());
        // While aiming a spell the click picks the fighter looked at.
        run("player " + A + " Alder 0.5 64 3.5 180", turn().spell("fire", "Огонь", 0, 1, true, "").hud(), "tick 1",
                "key 49", "tick 1");
        assertEquals(List.of("130004" + "66697265" + "01" + AL), sent(run("click 0 0", "tick 1")));
        // Outside a fight: the runaway of a nearby fight is stopped by a click on them.
        String near = "hud " + Pkt.type(8).i32(5).u8(1).u8(2).u8(0).i32(0).f32(16f).u8(1).uuid(ALDER).utf("Alder").u8(4)
                .u8(5).u16(1).f64(0.5).f64(3.5).u8(2).uuid(ALDER).u16(10).u16(15).hex();
        // Ends the current fight first, so the click is handled as outside a fight.
        run("hud " + Pkt.type(2).u8(0).hex());
        assertEquals(List.of("0800"), sent(run(near, "tick 1", "click 0 0", "tick 1")));
    }

    @Test
    void potionAreaHintNamesWhoElseIsCaught() {
        TurnTest.Turn s = turn();
        // handKind 2 adds the hand blocks to the packet with a splash kind, so the hint shows a
        // cloud area.
        s.handKind = 2;
        UUID birch = new UUID(0, 3);
        // Turn.hud names every extra fighter F plus the low UUID bits, so Birch shows as F3 in the
        // hint.
        s.fighters.add(birch);
        run("player " + A + " Alder 0.5 64 6.5 180", "player " + birch + " Birch 1.5 64 7 180", s.hud(),
                "give 0 splash_potion", "tick 2");
        t.hud("fx_throw");
        List<String> out = run("tick 1", "draw");
        assertTrue(drawn(out, "Туман 3×3") && drawn(out, " — заденет: F3"), out.toString());
        // Standing in the cloud: the hint warns that the player is caught too.
        out = run("player " + A + " Alder 0.5 64 1.5 180", "tick 1", "draw");
        assertTrue(drawn(out, " — заденет: никого, кроме цели · и вас"), out.toString());
    }

    @Test
    void theCloseRangePenaltyFallsOnShotsNotOnBlows() {
        TurnTest.Turn s = turn().opts(TurnTest.RANGED | TurnTest.BOW_MODS);
        // The penalty applies to shots up to 6 blocks; penalty 2 is handed to the packet
        // unchanged.
        s.penaltyTo = 6;
        s.penalty = 2;
        // Alder 3 blocks ahead is within reach: a blow, at even odds.
        List<String> out = run(s.hud(), "tick 2", "draw");
        assertTrue(drawn(out, "50%"), out.toString());
        // 5 blocks ahead the bow shoots, inside the penalty's range.
        out = run("player " + A + " Alder 0.5 64 5.5 180", "tick 1", "draw");
        assertTrue(drawn(out, "34%"), out.toString());
    }

    @Test
    void theDrinkCellDrinksThePotionInHand() {
        TurnTest.Turn s = turn().opts(TurnTest.POTION_OK);
        // handKind 0 plus POTION_OK makes the drink cell act on the potion given to slot 0.
        s.handKind = 0;
        run(s.hud(), "give 0 potion 2", "tick 1", "key 294", "tick 2");
        assertTrue(run("click " + TurnTest.zone("fx_drink"), "tick 1").contains("use main"));
    }

    @Test
    void aGreyedCardRowAndAnAbilityOnCooldownDoNothing() {
        // A nearby-fight packet where the card row is greyed out, shown with "(off)".
        String near = "hud " + Pkt.type(8).i32(5).u8(1).u8(2).u8(3).i32(0).f32(16f).u8(1).uuid(ALDER).utf("Alder").u8(4)
                .u8(5).u16(1).f64(0.5).f64(3.5).u8(0).uuid(null).u16(0).u16(0).hex();
        List<String> out = run(near, "card " + A);
        assertTrue(out.contains("card 0 Вступить в бой · ближе (off)"), out.toString());
        // Loads two abilities: howl with its numbers 5 1 and veil with 0 0. The cooldown text
        // below reads 5 seconds for howl.
        run("oblik howl Вой 5 1 veil Завеса 0 0", turn().hud(), "tick 2");
        t.hud("sp_spell:howl");
        // The second press on the howl cell is the one checked, and it must send nothing.
        out = t.hud("sp_spell:howl");
        out.addAll(run("draw"));
        assertEquals(List.of(), sent(out));
        assertTrue(drawn(out, "Вой: откат — ещё 5 с"), out.toString());
        // Veil is refused with its own text and sends nothing.
        out = t.hud("sp_spell:veil");
        out.addAll(run("draw"));
        assertTrue(sent(out).isEmpty() && drawn(out, "Завеса: сейчас недоступно"), out.toString());
    }
}
