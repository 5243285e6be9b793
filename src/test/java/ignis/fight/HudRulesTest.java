/*
 * Drives the fight HUD through console commands to check its case rules. The tests cover which
 * lobby buttons a leader or a member gets and which notes a running fight shows. They also cover
 * how the end panel picks title and sound per outcome, and how saving throws, nearby boards,
 * votes, reactions and the protect window read their packets. Each test builds packets with Pkt
 * and the HudTest builders, feeds them as hud commands, then ticks and draws. It then inspects the
 * printed lines and any send lines the mod produced.
 */
package ignis.fight;

import static ignis.fight.HudTest.click;
import static ignis.fight.HudTest.fight;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the fight HUD's jobs rest on: what is offered when, which text and sound for which case. */
class HudRulesTest extends HudDriver {
    /**
     * A line starting with "send " is an action the mod sent to the server; the refusal cases
     * require that none appears.
     */
    static boolean sends(List<String> out) {
        return out.stream().anyMatch(l -> l.startsWith("send "));
    }

    @Test
    void lobbyStartWaitsForEveryoneAndOnlyTheLeaderKicksOrSwitchesDistance() {
        List<String> out = run(hud(Pkt.state(FightState.PH_LOBBY, 0, 0, 0x200, 2).entry(ME, "Player", 5, 256)
                .entry(ALDER, "Alder", 5, 0).noVote()), "hold 342", "tick 2", "draw");
        assertTrue(printed(out, "Ждём готовности") && printed(out, "×"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("Побег")), "no distance switch without block 14");
        assertFalse(sends(run(click(out, "Ждём готовности"))));
        // A member sees no kick, and the leader's distance choice as a note.
        out = run(hud(HudTest.toMovement(Pkt.state(FightState.PH_LOBBY, 0, 0, 0x80000, 2)
                .entry(ALDER, "Alder", 5, 256).entry(ME, "Player", 5, 0).noVote(), 0, "")), "tick 1", "draw");
        assertFalse(printed(out, "×"));
        assertTrue(printed(out, "Побег по дистанции (эксп.)"), out.toString());
    }

    @Test
    void fightNotesTellOfThePauseTheQueueAndTheFreeCamera() {
        // Turned off for this test only; HudDriver's AfterEach sets it back to true.
        FightConfig.follow = false;
        // Block 9 with flags9 2 and pausedBy "Mod" yields the pause note naming that moderator.
        List<String> out = run(hud(HudTest.toMovement(fight(FightState.PH_TURN, 0, 0, 1, 0).noVote(), 2, "Mod")),
                "tick 1", "draw");
        assertTrue(printed(out, "Бой на паузе — правит модератор Mod"), out.toString());
        // Opts 0x40 together with my flags 8 yield the queue note.
        out = run(hud(fight(FightState.PH_TURN, 0x40, 8, 1, 0).noVote()), "tick 1", "draw");
        assertTrue(printed(out, "Встанете в очередь в конце круга"), out.toString());
        // With the free camera on (Freecam's key) on my turn, the way back is named.
        out = run(hud(fight(FightState.PH_TURN, 0x1, 1, 0, 0).noVote()), "key 293", "tick 1", "draw");
        // Matched with contains, because only the part up to the dash is fixed here.
        assertTrue(out.stream().anyMatch(l -> l.contains(" Ваш ход · свободная камера — ")), out.toString());
    }

    @Test
    void endPanelTitleAndSoundFollowTheOutcomeAndItClosesByEnterOrItsButton() {
        // END_DOWN is given no trailing string. After 30 ticks the panel shows its own defeat
        // title and line, not the banner's "Конец", and the chain sound plays.
        List<String> out = run(hud(HudTest.banner(3, null, "Конец").u8(FightState.END_DOWN)), "tick 30", "draw");
        assertTrue(out.contains("sound votivefight:chain 0.45 1.0") && printed(out, "Поражение")
                && printed(out, "Ваш персонаж повержен."), out.toString());
        // Key 257 is GLFW Enter.
        assertTrue(run("key 257").contains("screen none"));
        out = run(hud(HudTest.banner(3, null, "Конец").u8(FightState.END_JUDGE)), "tick 30", "draw");
        assertTrue(printed(out, "Бой окончен ведущим") && printed(out, "Ведущий закончил бой."), out.toString());
        // Outcome 9 matches none of the END_ constants used here. The title comes from the banner
        // text "Ничья" and the body from the trailing string, printed with a full stop added.
        out = run(hud(HudTest.banner(3, null, "Ничья").u8(9).utf("Все живы")), "tick 30", "draw");
        assertTrue(printed(out, "Ничья") && printed(out, "Все живы."), "an unknown outcome shows the server's texts");
        out = run(hud(HudTest.banner(3, null, "Конец").u8(FightState.END_PEACE)), "tick 30", "draw");
        assertTrue(out.contains("sound votivefight:nat_max 0.35 0.9") && printed(out, "Мир"), out.toString());
        // click finds the close label in the panel drawn by the previous command.
        out = run(click(out, "Закрыть"));
        assertTrue(out.contains("sound votivefight:tick 0.25 1.4") && out.contains("screen none"), out.toString());
    }

    @Test
    void savingThrowIsItsOwnPanelAndPassesOnlyAboveItsThreshold() {
        // The resolve phase is set first, with my flags 1024, so the roll that follows belongs to
        // a running fight.
        run(hud(fight(FightState.PH_RESOLVE, 0, 1024, 1, 0).noVote()), "tick 1");
        // The total is 8 + 0 = 8 against a label asking for more than 8. The throw therefore fails
        // once its rolling is over.
        List<String> out = run(hud(HudTest.roll(ME, 8, 0, 12, 0, "спас > 8")), "tick 1", "draw");
        assertTrue(printed(out, "Спасбросок") && printed(out, "нужно больше 8") && printed(out, "бросает…"));
        assertTrue(out.contains("sound votivefight:rattle_slow 0.55 1.0"), out.toString());
        assertNull(FightState.duel, "a saving throw is not a clash");
        // 46 ticks let the rolling play out before the result lines and landing sounds are
        // checked.
        out = run("tick 46", "draw");
        assertTrue(printed(out, "Не вырывается") && printed(out, "пропустит и следующий ход"), out.toString());
        assertTrue(out.contains("sound votivefight:land_coal 0.5 1.0") && out.contains("sound votivefight:chain 0.6 1.0"));
    }

    @Test
    void nearbyJoinIsRefusedWithTheBlocksReasonAndALobbyIsJoinedAsAQueue() {
        // Block 1 makes the join button read as the rest reason. canEdit false leaves the trailing
        // byte off, so no edit button appears.
        List<String> out = run(hud(HudTest.nearby(7, false, 1, 0, null, false)), "hold 342", "tick 2", "draw");
        assertTrue(printed(out, "Отдых · 3 мин"), out.toString());
        assertFalse(printed(out, "Править"), "editing is offered only when the server allows it");
        // The reason is drawn in the join button's place, yet clicking it sends nothing.
        assertFalse(sends(run(click(out, "Отдых · 3 мин"))));
        // A lobby of fight 9, with Alder leading (flags 32) and Birch ready (16). Watching and
        // editing are not offered, even with canEdit true.
        out = run(hud(HudTest.nearby(9, true, 0, 0, null, true)), "tick 1", "draw");
        assertTrue(printed(out, "Рядом собирается бой") && printed(out, "ведущий") && printed(out, "готов"));
        assertFalse(printed(out, "Следить") || printed(out, "Править"), out.toString());
        // The queue join is 06 followed by the fight id as four big-endian bytes: 9 becomes
        // 00000009.
        assertEquals(List.of("send votivefight:act 0600000009"), run(click(out, "Вступить в очередь")));
    }

    @Test
    void nearbyBoardGoesFourSecondsAfterItsLastPacketOrWhenWithdrawn() {
        run(hud(HudTest.nearby(7, false, 0, 0, null, false)), "tick 1");
        // Moving nearby.at back by 3700 makes the board 3.7 s old, and it still shows. 400 more
        // make it 4.1 s, past the limit, so it is dropped and nulled.
        FightState.nearby.at -= 3700;
        assertTrue(printed(run("tick 1", "draw"), "Рядом идёт бой"));
        FightState.nearby.at -= 400;
        assertFalse(printed(run("tick 1", "draw"), "Рядом идёт бой"));
        assertNull(FightState.nearby);
        // A board and Birch's invite are shown again so that both can be withdrawn.
        run(hud(HudTest.nearby(7, false, 0, 0, null, false)), hud(HudTest.invite(8, BIRCH, "Birch", 30)), "tick 1");
        // A type 8 and a type 9 packet carrying only fight id 0 withdraw the nearby board and the
        // invite.
        List<String> out = run(hud(Pkt.type(8).i32(0)), hud(Pkt.type(9).i32(0)), "tick 1", "draw");
        assertFalse(printed(out, "Рядом идёт бой") || printed(out, "Birch зовёт в бой"), out.toString());
    }

    @Test
    void voteTextsFollowItsKindAndWhoAsked() {
        // A V_LEAVE vote by Birch, with my vote 0, 0 yes votes and 2 needed.
        List<String> out = run(hud(fight(FightState.PH_TURN, 0, 0, 1, 0).vote(FightState.V_LEAVE, BIRCH, 0, 0, 2)), "tick 1", "draw");
        assertTrue(printed(out, "Birch хочет выйти из боя") && printed(out, "Пусть идёт"), out.toString());
        // The advantage wording is read from the vote text. The packet therefore repeats
        // toMovement's five leading zero bytes and a block 8 whose string is "+1 к атаке".
        Pkt adv = fight(FightState.PH_TURN, 0, 0, 1, 0).vote(FightState.V_ADVANTAGE, BIRCH, 0, 0, 2)
                .u8(0).u8(0).u8(0).u8(0).u8(0).u8(8).u16(0).u16(0).f32(6f).u8(0).utf("+1 к атаке").u8(0);
        out = run(hud(adv), "tick 1", "draw");
        assertTrue(printed(out, "Birch просит +1 к атаке") && printed(out, "Согласен"), out.toString());
        // My vote field 3 marks me as the proposer, and yes 1 of need 2 prints as 1/2.
        out = run(hud(fight(FightState.PH_TURN, 0, 0, 1, 0).vote(FightState.V_PEACE, ME, 3, 1, 2)), "tick 1", "draw");
        assertTrue(out.stream().anyMatch(l -> l.contains("Вы предложили мир · 1/2 · ")), out.toString());
    }

    @Test
    void reactionKindsNameTheirChoiceAndTheUseKeyPassesOnlyAReaction() {
        FightConfig.follow = false;
        List<String> out = run(hud(reaction(FightState.RK_PROVOKED, ALDER)), "tick 1", "draw");
        assertTrue(printed(out, "Удар вне очереди") && printed(out, "Отпустить · ПКМ"), out.toString());
        out = run(hud(reaction(FightState.RK_INTERCEPT, BIRCH)), "tick 1", "draw");
        assertTrue(printed(out, "Помешать побегу") && printed(out, " уходит из боя"), out.toString());
        // With no reaction pending, the right click that passes a reaction sends nothing and draws
        // no reaction panel.
        out = run(hud(fight(FightState.PH_TURN, 0, 0, 1, 0).noVote()), "tick 1", "click 480 270 1", "tick 1", "draw");
        assertFalse(sends(out) || printed(out, "Помешать побегу"), out.toString());
    }

    /**
     * Builds a PH_REACT state with the reaction at 8 of 10 s and the given kind and subject. It
     * uses opts 0x10 and the usual ranges, with Alder active (1) and Birch flagged 4.
     */
    static Pkt reaction(int kind, java.util.UUID subject) {
        return Pkt.type(2).u8(FightState.PH_REACT).u8(2).u16(8).u16(10).u8(kind).uuid(subject).i32(0x10).u8(0).u8(0)
                .f32(3f).f32(20f).f32(14f).u8(3).entry(ME, "Player", 5, 0).entry(ALDER, "Alder", 4, 1)
                .entry(BIRCH, "Birch", 3, 4).noVote();
    }

    @Test
    void protectOutcomeIsNotOverturnedAndACloseFadesWithoutOne() {
        // The PH_REACT state with Birch flagged 4 sets the scene the protect packets refer to.
        run(hud(fight(FightState.PH_REACT, 0, 0, 1, 4).noVote()));
        // Event 4 alone ends the window with nobody shielding.
        List<String> out = run(hud(HudTest.protectOpen(CEDAR)), hud(HudTest.protect(4, null)), "tick 1", "draw");
        assertTrue(printed(out, "Никто не заслонил") && printed(out, "Alder бьёт Birch"), out.toString());
        // Event 3 for Cedar decides the outcome. The later event 4 and Cedar's refusal (2) arrive
        // after it and must not change it.
        out = run(hud(HudTest.protectOpen(ME, CEDAR)), hud(HudTest.protect(3, CEDAR)), hud(HudTest.protect(4, null)),
                hud(HudTest.protect(2, CEDAR)), "tick 1", "draw");
        assertTrue(printed(out, "Cedar заслоняет Birch") && !printed(out, "отказался"), out.toString());
        // Event 5 closes the window before any outcome; the waiting note is still drawn a tick
        // later, and ten ticks on the window is gone.
        out = run(hud(HudTest.protectOpen(CEDAR)), "tick 1", hud(HudTest.protect(5, null)), "tick 1", "draw");
        assertTrue(out.stream().anyMatch(l -> l.contains("Ждём ответа о защите")), out.toString());
        assertFalse(printed(run("tick 10", "draw"), "Заслон"), "a close fades the window out at once");
    }
}
