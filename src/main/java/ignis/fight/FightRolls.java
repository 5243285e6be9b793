/*
 * Keeps a client-side list of clashes and draws them on the HUD as animated dice, each with its
 * bonus and total; it also draws saving throws, either as a panel for the local player or as a
 * group hung under another player's queue card. Events come in through focus (opens a clash for a
 * pair), roll (fills one side), result (closes the clash with an outcome) and the FightFx action,
 * outcome and cancel listeners, which attach planned impact times and effect results. All timing
 * is in absolute milliseconds: a side stores when its die starts, it lands SPIN later, and the
 * verdict, hold and fade times follow from the impact or the result. Sounds are scheduled through
 * FightSounds at those same times, and most are tagged with the clash so quiet and reopen can
 * cancel them. Drawing runs from render when the queue calls it, or otherwise from the HUD
 * callback orphan; both paths drop clashes that have fully faded.
 */
package ignis.fight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Кубики боя на HUD: броски сторон, итоги, спасброски и звуки к ним. */
final class FightRolls {

    // ── тайминг
    static final long SPIN = 520;    // кубик крутится
    /**
     * Times are offsets in milliseconds, measured from a side's landing (its start plus SPIN) or
     * from its start.
     */
    static final long BONUS = 140;   // модификатор появляется после приземления
    static final long TOTAL = 260;   // итог появляется после приземления
    static final long OFF_A = 80;    // задержка первого броска
    static final long OFF_B = 170;   // задержка второго броска
    /**
     * Added to the verdict time to get the fade start, so the result stays readable for about two
     * seconds.
     */
    static final long HOLD = 2100;   // сколько итог стоит после вердикта
    static final long FADE = 500;
    static final long QUICK = 250;   // короткое угасание для заглушённых и заменённых
    static final long CHARGE = 140;  // за столько до удара число сдвигается к цели
    private static final int F_PROTECT = 2;
    /**
     * Delay between an outcome arriving and its impact sounds, used only in result.
     */
    private static final long FX_WAIT = 30;

    /**
     * Kept oldest first; every lookup scans from the end, so the newest matching clash wins.
     */
    static final List<Clash> clashes;
    /**
     * The local player's own saving throw, drawn as a panel; renderSave clears it 2600 ms after
     * its verdict.
     */
    static Side save;
    /**
     * Chooses between the two wordings on the save panel.
     */
    private static boolean saveStun;
    /**
     * saveHang is another player's saving throw hung under their card; last is the most recently
     * added clash, used by roll and result when no queue index is given.
     */
    private static Clash saveHang, last;
    /**
     * Set by render and consumed by orphan, so the dice are drawn once per frame.
     */
    private static boolean drawn;
    // последний бросок по игроку (см. standing())
    private static final Map<UUID, Side> rolled;

    // вид удара для звука
    private static final int K_MELEE = 0;
    private static final int K_BOW = 1;
    private static final int K_MAGIC = 2;
    private static final int K_CONTROL = 3;
    private static final int K_THROW = 4;

    // ── спасбросок
    static final long SAVE_SPIN = 1500;
    /**
     * Gap between the slow die landing and the verdict on the own-save panel.
     */
    static final long SAVE_PAUSE = 420;
    /**
     * Verdict time for a hung save: the die starts at OFF_A and lands at 80 + 520 = 600 ms, so the
     * verdict comes 580 ms after landing.
     */
    private static final long SAVE_HANG_VERDICT = 1180;

    static {
        // Subscriptions happen once, when the class loads; init exists only to force that load.
        FightFx.onAction.add(FightRolls::onAction);
        FightFx.onOutcome.add(FightRolls::onOutcome);
        FightFx.onCancel.add(FightRolls::onCancel);
        HudRenderCallback.EVENT.register(FightRolls::orphan);
        clashes = new ArrayList<>();
        rolled = new HashMap<>();
    }

    private FightRolls() {}

    static void init() { /* загружает класс, чтобы сработали подписки выше */ }

    /** Одна сторона боя. */
    record Side(UUID who, int kind, int die, int bonus, int total, int max, String label, long at) {
        /**
         * Kinds 2, 4 and 6 count as magic, which picks the amethyst die and the violet label and
         * total colours.
         */
        boolean magic() { return kind == 2 || kind == 4 || kind == 6; }
        /** Спасбросок. */
        boolean save() { return label.startsWith("спас"); }
        /**
         * The save check comes first, so a magic-kind save still gets the coal die.
         */
        String mat() { return save() ? "coal" : magic() ? "amethyst" : "bone"; }
        /**
         * For example, a side starting at 1000 lands at 1520; bonus and total timings are counted
         * from here.
         */
        long land() { return at + SPIN; }
    }

    // ── один бой (две стороны) ─────────────────────────────
    static final class Clash {
        int idx;              // -1 без очереди, 0 первый, 1+ следующие
        int kind;
        int outcome;          // последний исход
        UUID att, def;
        Side a;
        Side b;
        long at;
        long resultAt;        // когда пришёл исход; 0 = бой открыт
        boolean repeatA;      // бросок атакующего уже показан в первом бою
        boolean bare;         // бой без места в очереди
        long impact;          // момент удара по плану действия
        int px;               // результат из плана действия
        /**
         * -1 means unknown; it is filled from an action plan or copied from an earlier clash of
         * the same attacker in focus.
         */
        int mode = -1;
        boolean crit;
        /**
         * True while a plan has been announced with result 0; in byOutcome it silences a plain hit
         * until someone is reported hurt.
         */
        boolean pending;
        boolean planned;      // звук удара уже поставлен по плану
        /**
         * Effect result reported by onOutcome; 0 means none yet.
         */
        int fx;
        boolean fxCrit;
        /**
         * Set by result from whether each UUID argument is non-null; the ids themselves are not
         * kept.
         */
        boolean hurtA, hurtB;
        boolean quiet;        // заглушён: ничего не звучит
        boolean old;          // заменён более новым броском
        int win;              // 1/2 — чья сторона победила; 0 = по исходу
        /**
         * An explicit fade start that overrides the one derived from the verdict; 0 means derive
         * it.
         */
        long fadeAt;

        /**
         * A clash with no sides is only a placeholder left by focus.
         */
        boolean rolled() { return a != null || b != null; }
        boolean closed() { return resultAt > 0; }

        /** Самый ранний известный момент вердикта: удар по плану или исход. */
        long verdict() {
            // A planned impact counts only once its result is known: impact 5000 with px 3 and a
            // result at 5200 gives 5000, while px 0 gives 5200.
            long v = impact > 0 && px > 0 ? impact : 0;
            if (resultAt > 0) v = v == 0 ? resultAt : Math.min(v, resultAt);
            return v;
        }

        /**
         * Returns 0 while no fade is due; for example, a verdict at 5000 fades from 7100.
         */
        long fadeStart() {
            if (fadeAt > 0) return fadeAt;
            long v = verdict();
            return v > 0 ? v + HOLD : 0;
        }

        /**
         * Silenced or replaced clashes fade in 250 ms instead of 500.
         */
        long fadeLen() { return !quiet && !old ? FADE : QUICK; }
    }

    /**
     * Drops every clash, recorded roll and save; drawn is left as it is.
     */
    static void reset() { clashes.clear(); rolled.clear(); save = null; saveHang = null; last = null; }

    /**
     * Closed clashes are skipped, so a finished exchange is never refilled by index.
     */
    private static Clash byIdx(int idx) {
        for (int i = clashes.size() - 1; i >= 0; i--) {
            Clash c = clashes.get(i);
            if (c.idx == idx && !c.closed()) return c;
        }
        return null;
    }

    /** Самый свежий бой этой пары; закрытый годится только при {@code open == false} и не старше секунды. */
    private static Clash pair(UUID att, UUID def, boolean open, long now) {
        // With either id missing, no clash can match.
        if (att == null || def == null) return null;
        for (int i = clashes.size() - 1; i >= 0; i--) {
            Clash c = clashes.get(i);
            if (c.quiet || !att.equals(c.att) || !def.equals(c.def)) continue;
            // With open set, every closed clash is skipped; without it, a closed clash still
            // matches within 1000 ms of its result, e.g. result 5000 and now 5800 match, but now
            // 6000 does not.
            if (c.closed() && (open || now - c.resultAt >= 1000)) continue;
            return c;
        }
        return null;
    }

    private static Clash add(UUID a, UUID b, int kind, int idx, long now) {
        // The index is clamped to 0 or more, so bare clashes are stored at 0 and told apart only
        // by the bare flag that focus sets.
        Clash c = new Clash(); c.idx = Math.max(0, idx); c.att = a; c.def = b; c.kind = kind; c.at = now;
        clashes.add(c);
        last = c;
        return c;
    }

    /**
     * Cancels the clash's tagged sounds, marks it aborted and closes it so that it can fade.
     */
    private static void quiet(Clash c, long now) {
        FightSounds.cancel(c);
        c.quiet = true;
        c.outcome = FightState.O_ABORT;
        // исход может не прийти вовсе — закрываем сами, иначе бой не угаснет
        if (c.resultAt == 0) c.resultAt = now;
        // A fade that is already earlier than now is kept.
        if (c.fadeAt == 0 || c.fadeAt > now) c.fadeAt = now;
    }

    /**
     * Opens a clash for attacker a against defender b; idx 0 starts a new exchange, idx above 0
     * adds a further target to it, and idx below 0 makes a bare clash.
     */
    static void focus(UUID a, UUID b, int kind, int idx) {
        long now = System.currentTimeMillis();
        // Removes open, still empty placeholders of the same pair (bare ones or those with the
        // same index), so repeated focus calls don't pile up.
        if (idx >= 0) clashes.removeIf(c -> !c.closed() && !c.rolled()
            && (c.bare || c.idx == idx) && Objects.equals(c.att, a) && Objects.equals(c.def, b));
        // новый первый бросок: всё прежнее глушится и угасает сразу
        if (idx <= 0) for (Clash c : clashes) {
            // Idx -1 also takes this branch, so a bare focus silences everything too; every clash
            // is marked old.
            if (!c.closed()) quiet(c, now);
            c.old = true;
            long fs = c.fadeStart();
            // Starts the fade now unless it had already started earlier.
            if (fs == 0 || fs > now) c.fadeAt = now;
        }
        // следующий удар той же пары: закрытый прежний угасает, когда приземлится новый кубик
        if (idx > 0) for (Clash c : clashes) {
            if (!c.closed() || c.old) continue;
            if (!Objects.equals(c.att, a) || !Objects.equals(c.def, b)) continue;
            c.old = true;
            // For example, now 10000 gives 10690, the moment the new clash's second die lands,
            // because a second-slot side starts OFF_B after it.
            long t = now + OFF_B + SPIN;
            long fs = c.fadeStart();
            if (fs == 0 || fs > t) c.fadeAt = t;
        }
        Clash c = add(a, b, kind, idx, now);
        // add stored the index as 0, so this flag is what keeps a bare clash apart from the first
        // queued one.
        c.bare = idx < 0;
        if (idx > 0) {
            Clash first = byIdx(0);
            // When the first queued clash has the same attacker, that attacker's die was already
            // shown there, so it is not drawn or rolled again here.
            if (first != null && first != c && first.att != null && first.att.equals(a)) c.repeatA = true;
        }
        // режим и крит берём из прежнего боя того же атакующего
        if (kind == K_MAGIC && idx >= 0 && a != null) for (int i = clashes.size() - 2; i >= 0; i--) {
            Clash o = clashes.get(i);
            if (!a.equals(o.att) || o.mode < 0) continue;
            c.mode = o.mode; c.crit = o.crit; break;
        }
    }

    /** Принять бросок. {@code slot}: 0 — сторона атакующего, иначе — вторая сторона. */
    static void roll(UUID who, int kind, int die, int bonus, int total, int max, int slot, String label, int idx) {
        long now = System.currentTimeMillis();
        // Labels with the save prefix go to saveRoll and never enter clashes.
        if (label.startsWith("спас")) { saveRoll(who, kind, die, bonus, total, max, label, now); return; }
        // Without a queue index, the roll goes to the most recently added clash, even if it is
        // closed.
        Clash c = idx >= 0 ? byIdx(idx) : last;
        // If the clash was pruned or silenced, a fresh one with the same pair, kind and index
        // takes its place.
        if (c != null && (!clashes.contains(c) || c.quiet)) c = add(c.att, c.def, c.kind, c.idx, now);
        // With no clash at all, one is created with the roller as attacker, no defender and kind
        // K_BOW.
        if (c == null) c = add(who, null, K_BOW, idx, now);
        // An attacker side without a die goes through standing; otherwise the attacker's die
        // starts 80 ms after now and the other side's 170 ms after, so they don't spin in step.
        Side s = slot == 0 && die == 0 ? standing(who, kind, total, max, label, now)
            : new Side(who, kind, die, bonus, total, max, label, now + (slot == 0 ? OFF_A : OFF_B));
        // Only real attacker dice are recorded for standing to reuse.
        if (slot == 0 && die > 0) rolled.put(who, s);
        if (slot == 0) { if (c.att == null) c.att = who; c.a = s; }
        else {
            // The defender is filled in only if it is missing, and never with the attacker's own
            // id.
            if (c.def == null && !who.equals(c.att)) c.def = who;
            c.b = s;
        }
        // A closed clash reached through last is reopened, so it waits for a new outcome.
        if (c.closed()) reopen(c);
        // Sounds are played only for real dice, and not for the attacker's repeated die.
        if (die > 0 && (slot != 0 || !c.repeatA)) rollSounds(s);
    }

    /** Бросок без кубика: если итог совпадает с недавним броском, показываем тот кубик уже лежащим. */
    private static Side standing(UUID who, int kind, int total, int max, String label, long now) {
        Side p = rolled.get(who);
        // A recorded die is reused only if it had a face, has the same total and was rolled within
        // the last 300000 ms.
        if (p == null || p.die() <= 0 || p.total() != total || now - p.at() >= 300_000) {
            // Otherwise the side has no die; its total is drawn at once at the 1.5 scale.
            return new Side(who, kind, 0, 0, total, max, label, now + OFF_A);
        }
        // Setting the start 120 ms past the total's pop puts the die already landed: now 10000
        // gives at 9140, landing 9660 and total from 9920, so q is 0 and the total shows at rest.
        return new Side(who, p.kind(), p.die(), p.bonus(), total, p.max(), label, now - SPIN - TOTAL - 120);
    }

    /**
     * Clears the outcome, verdict, fade, plan and effect state; the sides, mode, crit and win are
     * kept.
     */
    private static void reopen(Clash c) {
        FightSounds.cancel(c);
        c.outcome = 0;
        c.resultAt = 0;
        c.fadeAt = 0;
        c.old = false;
        c.impact = 0;
        c.px = 0;
        c.pending = false;
        c.planned = false;
        c.fx = 0;
        c.hurtB = false;
        c.hurtA = false;
    }

    static void result(int outcome, int idx) {
        result(outcome, idx, null, null);
    }

    static void result(int outcome, int idx, UUID hurtA, UUID hurtB) {
        // Uses the same lookup as roll: the newest open clash with the index, or last.
        Clash c = idx >= 0 ? byIdx(idx) : last;
        // A silenced clash ignores every later result.
        if (c == null || c.quiet) return;
        long now = System.currentTimeMillis();
        if (outcome == FightState.O_ABORT) {
            // An abort silences the clash if it is open, still waiting on its plan or has no
            // outcome; a clash already closed with a real outcome keeps it.
            if (!c.closed() || c.pending || c.outcome == 0) quiet(c, now);
            return;
        }
        c.outcome = outcome;
        c.resultAt = now;
        c.hurtA = hurtA != null;
        c.hurtB = hurtB != null;
        // A planned clash had its impact sounds scheduled in onAction at the planned impact time.
        if (c.planned) return;
        // The first queued magic clash with a defender gets no impact sound from here.
        if (c.kind == K_MAGIC && !c.bare && c.idx == 0 && c.def != null) return;
        // The check of quiet happens when the call runs, so a cancel in the next 30 ms suppresses
        // the sounds, and an fx value set by onOutcome before then is still used.
        FightSounds.call(now + FX_WAIT, () -> { if (!c.quiet) impactSounds(c, now); });
    }

    // ── последовательность ────────────────────────────────────────────────────────

    private static void onAction(FightFx.Action a) {
        long now = System.currentTimeMillis();
        // Unplanned actions only produce a cast sound, for mass defense or support, and only when
        // the actor is in the fight state.
        if (!a.planned()) {
            if ((a.mode() == FightFx.M_MASS_DEFENSE || a.mode() == FightFx.M_SUPPORT) && inFight(a.actor()))
                FightSounds.at("cast", a.at(), 1.1f, 0.4f, a.actor());
            return;
        }
        // Each plan is matched to the open clash of its actor and target; plans without one are
        // skipped.
        for (FightFx.Plan p : a.plans().values()) {
            Clash c = pair(p.actor(), p.target(), true, now);
            if (c == null) continue;
            c.impact = p.impact();
            c.px = p.result();
            c.mode = p.mode();
            c.crit = p.crit();
            // A result of 0 means the effect isn't known yet, which byOutcome treats as pending.
            c.pending = p.result() == 0;
            if (p.result() > 0) {
                c.planned = true;
                // With the result known, impact sounds go at the planned impact time, and planned
                // stops result from scheduling them again.
                impactSounds(c, p.impact());
            }
        }
        // Launch sounds depend only on the acting player being in the fight, not on any clash
        // matching.
        if (inFight(a.actor())) actionSounds(a);
    }

    private static void actionSounds(FightFx.Action a) {
        long impact = a.impact(), launch = a.launch();
        Object tag = a.actor();
        switch (a.mode()) {
            // Each mode leads its moment slightly; here the whoosh comes 30 ms before impact.
            case FightFx.M_MELEE, FightFx.M_TRIP, FightFx.M_POMMEL, FightFx.M_PUNCH -> FightSounds.at("whoosh", impact - 30, 1.0f, 0.45f, tag);
            case FightFx.M_BOW, FightFx.M_CROSSBOW -> {
                if (a.weapon() == FightFx.W_FIREARM) {
                    // Pitch varies randomly between 0.95 and 1.05.
                    FightSounds.at("mech_shot", launch - 10, 0.95f + (float) Math.random() * 0.1f, 0.75f, tag);
                } else {
                    FightSounds.at("bow", launch - 30, 1.0f, 0.55f, tag);
                    FightSounds.at("arrow_fly", launch + 50, 1.0f, 0.35f, tag);
                }
            }
            case FightFx.M_MAGIC -> FightSounds.at("spell_launch", launch - 30, 1.0f, 0.50f, tag);
            case FightFx.M_CONTROL -> FightSounds.at("shadow_erupt", impact - 60, 1.0f, 0.55f, tag);
            case FightFx.M_MASS -> {
                // The cast sound is moved earlier by the value FightEmotes.event gives for that
                // event.
                FightSounds.at("cast", launch - FightEmotes.event("vf_mass_cast"), 1.0f, 0.45f, tag);
                FightSounds.at("spell_launch", launch - 30, 1.0f, 0.50f, tag);
            }
            case FightFx.M_MASS_CONTROL -> {
                FightSounds.at("cast", impact - FightEmotes.event("vf_shadow_slam"), 1.0f, 0.45f, tag);
                FightSounds.at("shadow_erupt", impact - 60, 1.0f, 0.55f, tag);
            }
            case FightFx.M_THROW, FightFx.M_TRIDENT -> FightSounds.at("whoosh", launch - 30, 1.0f, 0.45f, tag);
            default -> {}
        }
    }

    private static void onOutcome(FightFx.Outcome o) {
        long now = System.currentTimeMillis();
        // The clash against a guard is tried first, then the one against the target; closed
        // clashes still match for one second, since an effect can arrive after the result.
        Clash c = o.guard() != null ? pair(o.actor(), o.guard(), false, now) : null;
        if (c == null) c = pair(o.actor(), o.target(), false, now);
        if (c == null) return;
        // X_DOWN overwrites only an empty effect or X_HIT, so a more specific effect already
        // reported is kept.
        if (o.result() == FightFx.X_DOWN && c.fx != 0 && c.fx != FightFx.X_HIT) return;
        c.fx = o.result();
        c.fxCrit = o.crit();
    }

    private static void onCancel(UUID actor) {
        if (actor == null) return;
        long now = System.currentTimeMillis();
        // Cancels sounds tagged with the actor, silences every open clash it attacks, and aborts
        // the duel if it is the duel's first party and still unresolved.
        FightSounds.cancel(actor);
        for (Clash c : clashes) if (actor.equals(c.att) && !c.closed()) quiet(c, now);
        FightState.Duel d = FightState.duel;
        if (d != null && actor.equals(d.a) && d.resultAt == 0) { d.outcome = FightState.O_ABORT; d.resultAt = now; }
    }

    /**
     * True only while a fight state exists and lists the player.
     */
    private static boolean inFight(UUID u) { FightState.State s = FightState.state; return s != null && s.find(u) != null; }

    // ── звуки ─────────────────────────────────────────────────────────────────────

    private static void rollSounds(Side s) {
        // For a side starting at 1000: rattle at 1000, land at 1520, natural max or min at 1550,
        // then ticks at 1660 and 1780, when the bonus and the total appear.
        String m = s.mat();
        long at = s.at();
        // Amethyst sounds play at 0.65 of the volume.
        float q = m.equals("amethyst") ? 0.65f : 1f;
        FightSounds.at("rattle_" + m, at, 1f, 0.45f * q);
        FightSounds.at("land_" + m, at + SPIN, 1f, 0.5f * q);
        // A maximum counts only when max is above 0; on a one-sided die the max check wins over
        // the min check.
        if (s.die() == s.max() && s.max() > 0) FightSounds.at("nat_max", at + SPIN + 30, 1f, 0.45f);
        else if (s.die() == 1) FightSounds.at("nat_min", at + SPIN + 30, 1f, 0.5f);
        FightSounds.at("tick", at + SPIN + BONUS, 1.6f, 0.22f);
        FightSounds.at("tick", at + SPIN + TOTAL, 1.2f, 0.3f);
    }

    /** Вид удара для звука: по режиму боя или по последнему действию атакующего. */
    private static int soundKind(Clash c, long at) {
        int mode = c.mode;
        // With no mode, the attacker's last action is used if it happened within 20000 ms of the
        // impact time.
        if (mode < 0) {
            FightFx.Action act = FightFx.lastAction(c.att);
            if (act != null && at - act.at() < 20000) mode = act.mode();
        }
        return switch (mode) {
            // Still unknown, a magic attacker side counts as magic and anything else as melee.
            case -1 -> c.a != null && c.a.magic() ? K_MAGIC : K_MELEE;
            case FightFx.M_BOW, FightFx.M_CROSSBOW -> K_BOW;
            case FightFx.M_MAGIC, FightFx.M_MASS -> K_MAGIC;
            case FightFx.M_CONTROL, FightFx.M_MASS_CONTROL -> K_CONTROL;
            case FightFx.M_THROW, FightFx.M_TRIDENT -> K_THROW;
            default -> K_MELEE;
        };
    }

    private static void impactSounds(Clash c, long at) {
        int o = c.outcome;
        switch (o) {
            // Tie, stopped, not stopped and escaped pick their sound from the outcome alone; every
            // other outcome needs a defender.
            case FightState.O_TIE -> snd(c, soundKind(c, at) == K_MAGIC ? "spell_fizzle" : "tie", at, 1f, 0.5f);
            case FightState.O_STOPPED -> snd(c, "chain", at, 1f, 0.5f);
            case FightState.O_NOT_STOPPED -> {}
            case FightState.O_ESCAPED -> snd(c, "whoosh", at, 0.8f, 0.4f);
            default -> {
                if (c.def == null) return;
                int k = soundKind(c, at);
                // A crit comes from the plan, from the effect, or from the attacker's die showing
                // its maximum.
                boolean crit = c.crit || c.fxCrit || c.a != null && c.a.die() > 0 && c.a.die() == c.a.max();
                // A planned clash trusts its plan result; otherwise an effect reported by
                // onOutcome wins over the plan.
                int x = c.planned ? c.px : c.fx != 0 ? c.fx : c.px;
                switch (x) {
                    case FightFx.X_HIT, FightFx.X_DOWN -> { hitSound(c, k, crit, at); heart(c, at, 1); }
                    case FightFx.X_DODGE -> dodgeSound(c, k, at);
                    case FightFx.X_SHIELD -> blockSound(c, k, at);
                    case FightFx.X_BARRIER, FightFx.X_WARD -> snd(c, k == K_BOW ? "arrow_deflect" : "spell_shatter", at, 1f, 0.5f);
                    case FightFx.X_PROTECT_OK -> blockSound(c, k, at);
                    case FightFx.X_PROTECT_HURT -> { blockSound(c, k, at); heart(c, at, 1); }
                    case FightFx.X_BOUND -> { snd(c, "chain", at, 1f, 0.6f); snd(c, "thud", at, 1.05f, 0.25f); }
                    case FightFx.X_BOTH_HURT -> { hitSound(c, k, crit, at); heart(c, at, 2); }
                    case FightFx.X_PRONE -> { hitSound(c, k, crit, at); snd(c, "thud", at, 0.9f, 0.5f); }
                    case FightFx.X_STUN -> { hitSound(c, k, crit, at); snd(c, "crit", at, 0.8f, 0.45f); }
                    case FightFx.X_LEG -> hitSound(c, k, crit, at);
                    // An unknown effect or none falls back to the outcome.
                    default -> byOutcome(c, o, k, crit, at);
                }
            }
        }
    }

    private static void byOutcome(Clash c, int o, int k, boolean crit, long at) {
        switch (o) {
            case FightState.O_HIT -> {
                // A pending hit that hurt nobody stays silent, since the effect is still to come.
                if (c.pending && !c.hurtA && !c.hurtB) return;
                hitSound(c, k, crit, at);
                if (c.hurtA || c.hurtB) heart(c, at, 1);
            }
            case FightState.O_BLOCKED, FightState.O_GUARD_OK -> blockSound(c, k, at);
            case FightState.O_GUARD_HURT -> { blockSound(c, k, at); heart(c, at, 1); }
            case FightState.O_BOTH_HURT -> { hitSound(c, k, crit, at); heart(c, at, 2); }
            case FightState.O_MOUNT_DOWN -> { hitSound(c, k, crit, at); snd(c, "thud", at, 0.9f, 0.5f); }
            default -> {}
        }
    }

    /**
     * Throws return early because they add their own thud; every other kind ends with a thud that
     * is louder on a crit.
     */
    private static void hitSound(Clash c, int k, boolean crit, long at) {
        switch (k) {
            case K_BOW -> snd(c, "arrow_hit", at, 1f, 0.6f);
            case K_MAGIC -> snd(c, "spell_hit", at, 1f, 0.6f);
            case K_CONTROL -> snd(c, "chain", at, 1f, 0.6f);
            case K_THROW -> {
                snd(c, "hit", at, 0.9f, 0.55f);
                snd(c, "thud", at, 1.1f, 0.4f);
                return;
            }
            default -> snd(c, crit ? "crit" : "hit", at, 1f, 0.6f);
        }
        snd(c, "thud", at, 1.05f, crit ? 0.45f : 0.25f);
    }

    private static void dodgeSound(Clash c, int k, long at) {
        switch (k) {
            case K_BOW -> snd(c, "arrow_deflect", at, 1f, 0.55f);
            case K_MAGIC -> snd(c, "whoosh", at, 0.85f, 0.4f);
            case K_CONTROL -> snd(c, "spell_shatter", at, 1f, 0.5f);
            default -> snd(c, "whoosh", at, 1.3f, 0.35f);
        }
    }

    private static void blockSound(Clash c, int k, long at) {
        switch (k) {
            case K_BOW -> snd(c, "arrow_deflect", at, 1f, 0.55f);
            case K_MAGIC, K_CONTROL -> snd(c, "spell_shatter", at, 1f, 0.5f);
            default -> snd(c, "block", at, 1f, 0.6f);
        }
    }

    /**
     * The heart sound plays 90 ms after the impact, and a second one 110 ms later when two were
     * hurt.
     */
    private static void heart(Clash c, long at, int n) {
        snd(c, "heart_break", at + 90, 1f, 0.35f);
        if (n > 1) snd(c, "heart_break", at + 200, 0.95f, 0.35f);
    }

    /**
     * Tagging with the clash lets quiet and reopen cancel these sounds.
     */
    private static void snd(Clash c, String name, long at, float pitch, float vol) {
        FightSounds.at(name, at, pitch, vol, c);
    }

    // ── кубик ─────────────────────────────────────────────────────────────────────

    private static class_2960 tex(String mat, boolean spin) {
        // Picks the still face or the spin sheet for a material, e.g. bone while spinning gives
        // d12_bone_spin.png.
        return class_2960.method_60655("votivefight",
            "textures/gui/dice/d12_" + mat + (spin ? "_spin" : "") + ".png");
    }

    /** Максимум — медь, единица — кровь. */
    static String dieMat(int val, int max, String mat) {
        // Max is checked first, so a die whose max is 1 that shows 1 is copper; on a d12, 12 gives
        // copper and 1 gives blood.
        return val == max && max > 0 ? "copper" : val == 1 ? "blood" : mat;
    }

    /** Цвет цифры и её тени (0 — без тени). */
    private static int[] ink(String mat) {
        // A second entry of 0 means no shadow pass; only the default material has none.
        return switch (mat) {
            case "copper" -> new int[]{ 0xFFFFF4E0, 0xFF3A200C };
            case "coal" -> new int[]{ 0xFFE0D2C2, 0xFF0A0705 };
            case "amethyst" -> new int[]{ 0xFFFFFFFF, 0xFF24173A };
            case "blood" -> new int[]{ 0xFFFFF0E8, 0xFF2A0E0C };
            default -> new int[]{ 0xFF3A2A1E, 0 };
        };
    }

    /** Один кубик 24×24 из спрайта 48×48: вращение, приземление и цифра. */
    static void die(class_332 ctx, class_327 tr,
                    float x, float y, String mat, int val, long at, long spin, boolean slow, long now) {
        // Before the start, t is negative and u is clamped to 0, so the first frame is shown.
        long t = now - at;
        if (t < spin) {
            float u = (float)Math.max(0, t) / spin;
            // медленный бросок замедляется к концу
            if (slow) u = (float)(1 - Math.pow(1 - u, 2.2));
            // A slow roll walks 20 frames, wrapping through the 8-frame strip; with u 0.78 that is
            // frame 15, drawn as 15 % 8 = 7.
            int frames = slow ? 20 : 8, fr = Math.min(frames - 1, (int)(u * frames)) % 8;
            // The strip is eight 48-pixel frames in a 384-wide sheet, scaled down to 24.
            FightDraw.blit(ctx, tex(mat, true), x, y, 24, 24, fr * 48, 0, 48, 48, 384, 48);
            return;
        }
        // приземлился — короткий отскок
        float dy = t < spin + 90 ? -Math.round(2f * (1 - (float)(t - spin) / 90)) : 0;
        FightDraw.blit(ctx, tex(mat, false), x, y + dy, 24, 24, 0, 0, 48, 48, 48, 48);
        String s = String.valueOf(val);
        // двузначное число сдвигается левее, чтобы уместиться на грани
        float nx = s.length() > 1 ? 6 : 10;
        float ny = 9;
        int[] c = ink(mat);
        // The shadow is drawn first, one pixel down and to the right, under the digit.
        if (c[1] != 0) FightDraw.textK(ctx, tr, s, x + nx + 1, y + dy + ny + 1, c[1], 1f, false);
        FightDraw.textK(ctx, tr, s, x + nx, y + dy + ny, c[0], 1f, false);
    }

    /** Победившая сторона: 1 — атакующий, 2 — защитник, 0 — неизвестно. */
    private static int winner(Clash c) {
        // Silenced clashes have no winner, so nothing is coloured.
        if (c.quiet) return 0;
        // An explicit win, set for hung saves, overrides the outcome.
        if (c.win != 0) return c.win;
        int o = c.outcome;
        // For both hurt, the higher total wins, e.g. 15 against 11 gives 1; equal totals fall
        // through to the attacker.
        if (o == FightState.O_BOTH_HURT && c.a != null && c.b != null && c.a.total() != c.b.total()) return c.a.total() > c.b.total() ? 1 : 2;
        if (o == FightState.O_HIT || o == FightState.O_GUARD_HURT || o == FightState.O_BOTH_HURT || o == FightState.O_MOUNT_DOWN
            || o == FightState.O_NOT_STOPPED || o == FightState.O_ESCAPED) return 1;
        if (o == FightState.O_BLOCKED || o == FightState.O_GUARD_OK || o == FightState.O_STOPPED) return 2;
        // Any other outcome, such as a tie, has no winner.
        if (o != 0) return 0;
        // With no outcome yet, a known plan result decides: defensive results go to the defender,
        // the rest to the attacker.
        return switch (c.px) {
            case 0 -> 0;
            case FightFx.X_DODGE, FightFx.X_SHIELD, FightFx.X_BARRIER, FightFx.X_WARD, FightFx.X_PROTECT_OK -> 2;
            default -> 1;
        };
    }

    private static float easeOut(float u) {
        // Cubic ease-out on a clamped input; 0.5 gives 0.875.
        float v = 1f - Math.min(1f, Math.max(0f, u));
        return 1f - v * v * v;
    }

    /** Кубик, модификатор и итог одной стороны; {@code dir} — в какую сторону растёт группа. */
    private static void group(class_332 ctx, class_327 tr, float dx, float dy, int dir, Side r, Clash c,
                              boolean right, long now) {
        long land = r.land();
        boolean noDie = r.die() == 0;
        // The copper or blood face appears only after landing, so a natural roll isn't given away
        // mid-spin.
        if (!noDie) die(ctx, tr, dx, dy, now >= land ? dieMat(r.die(), r.max(), r.mat()) : r.mat(), r.die(), r.at(),
            SPIN, false, now);
        float cy = dy + 12;
        // Non-negative bonuses get a plus sign, so 0 reads +0.
        String b = (r.bonus() >= 0 ? "+" : "") + r.bonus();
        int bw = tr.method_1727(b) - 1;
        // Growing right, the bonus sits 5 px past the die; growing left, it ends 5 px before it.
        float bx = dir > 0 ? dx + 24 + 5 : dx - 5 - bw;
        if (!noDie && now >= land + BONUS) FightDraw.outlined(ctx, tr, b, bx, cy - 3, 0xFFCDBFAE);
        // Where the total starts: next to the bonus, or at the group's edge when there is no die.
        float inner = noDie ? (dir > 0 ? dx : dx + 24) : (dir > 0 ? bx + bw + 6 : bx - 6);
        // With a die, the total waits until 260 ms after landing.
        if (!noDie && now < land + TOTAL) return;
        String tot = String.valueOf(r.total());
        long pt = now - land - TOTAL;
        // q falls from 1 to 0 over 110 ms, so the total pops at 2.2 times size and settles at 1.5;
        // 55 ms in it is 1.675.
        float q = 1f - Math.min(1f, pt / 110f);
        // итог появляется крупным и сжимается до обычного размера
        float s = noDie ? 1.5f : 1.5f + 0.7f * q * q;
        float tw = (tr.method_1727(tot) - 1) * s;
        long v = c == null ? 0 : c.verdict();
        boolean done = v > 0 && now >= v;
        int w = c != null && done ? winner(c) : 0;
        // right marks the defender's group, which counts as won on winner 2, while the other group
        // wins on 1.
        boolean won = done && (right ? w == 2 : w == 1);
        float shift = 0f, sink = 0f;
        long imp = c != null && !c.quiet ? c.impact : 0;
        // In the last 140 ms before a planned impact, the total slides up to 2 px in the group's
        // direction.
        if (!done && imp > 0 && now > imp - CHARGE) shift = 2f * easeOut((now - (imp - CHARGE)) / (float) CHARGE);
        // After the verdict the losing total sinks 2 px over 140 ms.
        if (done && w != 0 && !won) sink = 2f * easeOut((now - v) / 140f);
        int col = r.magic() ? 0xFFB59AE0 : 0xFFE39224;
        if (done && w != 0) col = won ? (r.magic() ? 0xFFD3C3F0 : 0xFFF0B45E) : 0xFF7A6A5A;
        float edge = inner + dir * shift;
        float tx = dir > 0 ? edge : edge - tw;
        // Coordinates are rounded to half pixels.
        FightDraw.outlined(ctx, tr, tot, Math.round(tx * 2f) / 2f, Math.round((cy - 4f * s + sink) * 2f) / 2f, col, s);
    }

    private static float fade(Clash c, long now) {
        long fs = c.fadeStart();
        // Full opacity until the fade start, then linear: start 7100, length 500 and now 7350 give
        // 0.5.
        if (fs != 0 && now >= fs) return Math.max(0f, 1f - (float)(now - fs) / c.fadeLen());
        return 1f;
    }

    private static boolean gone(Clash c, long now) {
        long fs = c.fadeStart();
        // With no fade due, a clash still expires 16000 ms after it was created.
        return fs > 0 ? now > fs + c.fadeLen() : now - c.at > 16000;
    }

    static boolean live(long now) {
        if (save != null || saveHang != null) return true;
        // True while a save is shown or any rolled clash is still visible.
        for (Clash c : clashes) if (c.rolled() && !gone(c, now)) return true;
        return false;
    }

    static Clash latest(long now, long hold) {
        for (int i = clashes.size() - 1; i >= 0; i--) {
            Clash c = clashes.get(i);
            // Skips silenced, replaced, empty and one-sided clashes.
            if (c.quiet || c.old || !c.rolled() || c.att == null || c.def == null) continue;
            long v = c.verdict();
            // Returns the newest one whose verdict is still unknown or at most hold ms old.
            if (v == 0 || now - v <= hold) return c;
        }
        return null;
    }

    static void render(class_332 ctx, class_310 mc, class_327 tr, int sw, int barTop, long now) {
        // Marks the frame as drawn, so orphan skips its own pass.
        drawn = true;
        draw(ctx, mc, tr, sw, barTop, now, true);
    }

    /** Рисует кубики сам, если за кадр их не нарисовала очередь. */
    private static void orphan(class_332 ctx, class_9779 tick) {
        // The flag is cleared here, so it holds only if render ran again since the previous
        // callback.
        if (drawn) { drawn = false; return; }
        if (clashes.isEmpty() && save == null && saveHang == null) return;
        class_310 mc = class_310.method_1551();
        // Nothing is drawn while that client flag is set or there is no local player object, whose
        // id draw compares with.
        if (mc.field_1690.field_1842 || mc.field_1724 == null) return;
        long now = System.currentTimeMillis();
        // Once nothing is live, the faded clashes are dropped and nothing is drawn.
        if (!live(now)) { clashes.removeIf(c -> FightRolls.gone(c, now)); return; }
        float k = FightUi.scale(mc);
        int sw = FightUi.width(mc), sh = FightUi.height(mc);
        // If FightBar.top is unset, the bar is assumed 64 px above the bottom.
        int top = FightBar.top > 0 ? FightBar.top : sh - 64;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(k, k, 1f);
        // The scaled matrix is pushed around the draw, and finally pops it and restores alpha even
        // if drawing throws; queue is false, so foreign clashes and the protect panel are skipped.
        try { draw(ctx, mc, mc.field_1772, sw, top, now, false); }
        finally { ctx.method_51448().method_22909(); FightDraw.alpha = 1f; }
    }

    /** @param queue true — вызов из очереди: рисуются и чужие бои, и панель защиты. */
    private static void draw(class_332 ctx, class_310 mc, class_327 tr, int sw, int barTop, long now, boolean queue) {
        UUID me = mc.field_1724 == null ? null : mc.field_1724.method_5667();
        // Pruning happens here as well, so each frame works only with visible clashes.
        clashes.removeIf(c -> FightRolls.gone(c, now));
        int mineK = 0;
        for (Clash c : clashes) {
            if (!c.rolled()) continue;
            boolean mine = me != null && (me.equals(c.att) || me.equals(FightMounts.who(c.def)));

            // чужие бои висят под карточками очереди
            if (!mine) { if (queue) FightRolls.hang(ctx, tr, c, now); continue; }

            FightDraw.alpha = FightRolls.fade(c, now);
            // Groups sit 36 px above the bar; a defender view whose horse is beside another clash
            // moves 40 px higher.
            int y = barTop - 12 - 24 - (me.equals(c.att) || !FightRolls.horseBeside(c) ? 0 : 40);
            boolean ownA = me.equals(c.att);
            // My own side is always on the left.
            Side left = ownA ? c.a : c.b, right = ownA ? c.b : c.a;
            boolean many = ownA && c.def != null && !c.old && countBy(c.att) > 1;
            int k = many ? mineK++ : 0;
            // Left groups start 92 px left of centre; right groups end 92 px right of it, minus
            // the 24 px die.
            float lx = sw / 2f - 92, rx = sw / 2f + 92 - 24 + (many ? k * 64 : 0);
            // My repeated die from the first clash is not drawn again.
            if (left != null && !(ownA && c.repeatA)) {
                group(ctx, tr, lx, y, 1, left, c, !ownA, now);
                FightDraw.outlined(ctx, tr, left.label(), lx, y - 10, left.magic() ? 0xFFB59AE0 : 0xFF8D7E72);
            }
            if (right != null) {
                UUID hr = FightMounts.riderOf(c.def);
                // при нескольких целях подписываем имя цели
                String rl = !many ? right.label() : hr != null
                    ? "конь " + first(FightHud.name(FightState.state, hr)) : first(FightHud.name(FightState.state, c.def));
                group(ctx, tr, rx, y, -1, right, c, ownA, now);
                // The label is right-aligned to the die's right edge.
                FightDraw.outlined(ctx, tr, rl, rx + 24 - (tr.method_1727(rl) - 1), y - 10,
                    right.magic() ? 0xFFB59AE0 : 0xFF8D7E72);
            }
        }
        FightDraw.alpha = 1f;
        if (saveHang != null) {
            // A hung save is dropped once faded; it is drawn only from the queue, where cards
            // exist.
            if (FightRolls.gone(saveHang, now)) saveHang = null;
            else if (queue) {
                FightDraw.alpha = FightRolls.fade(saveHang, now);
                FightRolls.hangOne(ctx, tr, FightQueue.cardOf(saveHang.att), saveHang.a, saveHang, false, now);
                FightDraw.alpha = 1f;
            }
        }
        renderSave(ctx, tr, sw, now);
        if (queue) FightProtectPanel.render(ctx, tr, sw, now);
    }

    private static int countBy(UUID att) {
        int n = 0;
        // Counts live clashes of the attacker that have a defender and at least one side.
        for (Clash c : clashes) if (att.equals(c.att) && c.def != null && c.rolled() && !c.old) n++;
        return n;
    }

    /** Первое слово имени. */
    private static String first(String name) {
        // A name with no space, or one starting with a space, is returned whole.
        int i = name.indexOf(' ');
        return i > 0 ? name.substring(0, i) : name;
    }

    private static void hang(class_332 ctx, class_327 tr, Clash c, long now) {
        FightDraw.alpha = FightRolls.fade(c, now);
        // The attacker's side hangs under the attacker's card, unless it repeats the first clash.
        if (c.a != null && !c.repeatA) hangOne(ctx, tr, FightQueue.cardOf(c.att), c.a, c, false, now);
        if (c.b != null) {
            int[] card = FightQueue.cardOf(FightMounts.who(c.def));
            // рядом бой по всаднику — бросок коня опускается ниже
            if (card != null && FightRolls.horseBeside(c)) card = new int[]{ card[0], card[1] + 40, card[2], card[3] };
            hangOne(ctx, tr, card, c.b, c, true, now);
        }
        FightDraw.alpha = 1f;
    }

    private static boolean horseBeside(Clash c) {
        // True when another live clash from the same attacker targets the horse's rider.
        UUID r = FightMounts.riderOf(c.def);
        if (r == null) return false;
        for (Clash o : clashes) if (o != c && !o.quiet && !o.old
            && r.equals(o.def) && Objects.equals(o.att, c.att)) return true;
        return false;
    }

    private static void hangOne(class_332 ctx, class_327 tr, int[] card, Side r, Clash c, boolean right, long now) {
        // No card, no group: a player missing from the queue has nothing to hang under.
        if (card == null) return;
        // The group appears 40 ms before its die starts.
        if (now < r.at() - 40) return;
        float u = Math.min(1f, Math.max(0f, (now - r.at()) / (float) SPIN));
        int gw = 63;
        int cx = card[0] + card[2] / 2;
        float gx = cx - gw / 2f;
        // выезжает из-под карточки на 12 пикселей
        float gy = card[1] + card[3] + 8 - Math.round(12f * (1 - u) * (1 - u));
        group(ctx, tr, gx, gy, 1, r, c, right, now);
        // The label shows only after the slide and is centred in the 63 px group width, 27 px
        // below the die row.
        if (u >= 1f) FightDraw.outlined(ctx, tr, r.label(), gx + (gw - (tr.method_1727(r.label()) - 1)) / 2f,
            card[1] + card[3] + 8 + 27, r.magic() ? 0xFFB59AE0 : 0xFF8D7E72);
    }

    // ── спасбросок ──────────────────────

    private static void saveRoll(UUID who, int kind, int die, int bonus, int total, int max, String label, long now) {
        // Drops empty placeholder clashes that this player opened without a defender.
        clashes.removeIf(c -> !c.closed() && !c.rolled() && who.equals(c.att) && c.def == null);
        class_310 mc = class_310.method_1551();
        boolean mine = mc.field_1724 != null && mc.field_1724.method_5667().equals(who);
        FightState.Entry e = FightState.state == null ? null : FightState.state.find(who);
        // The stun wording is used when the label mentions it or the player's entry is stunned.
        boolean stun = label.contains("оглуш") || (e != null && e.stunned());
        int thr = threshold(label);
        int val = die > 0 ? die : total;
        // The total must beat the threshold: with "... > 11", 11 fails and 12 passes.
        boolean ok = total > thr;

        // Own save: the panel times its sounds to the slow die, with rattle now, landing at 1500,
        // natural sound at 1530 and the chain at 1920.
        if (mine) {
            save = new Side(who, kind, die, bonus, total, max, label, now);
            saveStun = stun;
            saveHang = null;
            FightSounds.at("rattle_slow", now, 1f, 0.55f);
            FightSounds.at("land_coal", now + SAVE_SPIN, 1f, 0.50f);
            if (val == max && max > 0) FightSounds.at("nat_max", now + SAVE_SPIN + 30, 1f, 0.45f);
            else if (val == 1) FightSounds.at("nat_min", now + SAVE_SPIN + 30, 1f, 0.50f);
            FightSounds.at(ok ? "chain_break" : "chain", now + SAVE_SPIN + SAVE_PAUSE, 1f, 0.60f);
            return;
        }
        // чужой спасбросок висит под его карточкой
        Clash c = new Clash();
        c.att = who;
        c.at = now;
        c.a = new Side(who, kind, die, bonus, total, max, "спас > " + thr, now + OFF_A);
        // The verdict is at now + 1180, so the fade starts 2100 ms later and the clash is gone 500
        // ms after that.
        c.resultAt = now + SAVE_HANG_VERDICT;
        c.win = ok ? 1 : 2;
        saveHang = c;
        rollSounds(c.a);
        FightSounds.at(ok ? "chain_break" : "chain", now + SAVE_HANG_VERDICT, 1f, 0.55f);
    }

    /** Панель своего спасброска. */
    private static void renderSave(class_332 ctx, class_327 tr, int sw, long now) {
        Side s = save;
        if (s == null) return;
        // vt is the time since the verdict, 1920 ms after the start; it is negative before then.
        long t = now - s.at(), vt = t - SAVE_SPIN - SAVE_PAUSE;
        // 2600 ms is HOLD plus FADE, so the panel is removed as it fully fades.
        if (vt > 2600) { save = null; return; }

        int thr = threshold(s.label());
        boolean ok = s.total() > thr;
        String tl = "Спасбросок", th = "нужно больше " + thr;
        String[] l1 = saveStun
            ? (new String[]{ "Приходит в себя", "Не приходит в себя" })
            : new String[]{ "Вырывается из контроля", "Не вырывается" };
        String[] l2 = { "следующий ход свободен", "пропустит и следующий ход" };
        int wmax = 0;
        for (String x : l1) wmax = Math.max(wmax, tr.method_1727(x));
        for (String x : l2) wmax = Math.max(wmax, tr.method_1727(x));
        // Wide enough for the header row (title, threshold and gaps) or for the body (44 px die
        // column, longest line and a 12 px margin).
        int W = Math.max(tr.method_1727(tl) + 16 + tr.method_1727(th) + 20, 44 + wmax + 12);
        int H = 64;

        // при провале панель коротко трясётся
        float amp = !ok && vt >= 0 && vt < 220 ? 2f * (1 - vt / 220f) : 0f;
        int x = (sw - W) / 2 + Math.round((float)Math.sin(vt * 0.1) * amp);
        int y = FightQueue.bottom + 14;
        // The panel fades over FADE after HOLD, counted from the verdict.
        FightDraw.alpha = vt > HOLD ? Math.max(0, 1 - (vt - HOLD) / (float) FADE) : 1f;

        FightDraw.panel(ctx, x, y, W, H);
        FightDraw.text(ctx, tr, tl, x + 10, y + 9, 0xFFE0D2C2);
        // Between landing and verdict the threshold text brightens, more so in the second half of
        // the pause.
        float pulse = t >= SAVE_SPIN && vt < 0 ? (t - SAVE_SPIN) / (float) SAVE_PAUSE : 0f;
        FightDraw.text(ctx, tr, th, x + W - 10 - tr.method_1727(th), y + 9,
            pulse > 0 ? (pulse > 0.5f ? 0xFFF4EBDD : 0xFFE0D2C2) : 0xFF8D7E72);
        FightDraw.rule(ctx, x + 6, x + W - 6, y + 21);

        // The die shows its face, as the natural max/min sound does; with no die, the total.
        int val = s.die() > 0 ? s.die() : s.total();
        // The copper or blood face shows only once the slow die has landed.
        die(ctx, tr, x + 11, y + 29, t >= SAVE_SPIN ? dieMat(val, s.max(), "coal") : "coal",
            val, s.at(), SAVE_SPIN, true, now);
        if (t < SAVE_SPIN) {
            FightDraw.text(ctx, tr, "бросает…", x + 44, y + 37, 0xFF8D7E72);
        } else if (vt >= 0) {
            // исход появляется крупным и сжимается, вторая строка проявляется позже
            float a0 = FightDraw.alpha;
            // The outcome line shrinks from 1.35 to 1 over 130 ms and is raised by (k - 1) * 4 to
            // keep its top edge steady.
            float k = 1f + 0.35f * (float)Math.pow(1 - Math.min(1f, vt / 130f), 3);
            // The first line fades in over 60 ms; the second over 160 ms starting 140 ms after the
            // verdict.
            FightDraw.alpha = a0 * Math.min(1f, vt / 60f);
            FightDraw.textK(ctx, tr, ok ? l1[0] : l1[1], x + 44, y + 31 - (k - 1) * 4,
                ok ? 0xFF9DBE84 : 0xFFB59AE0, k, true);
            FightDraw.alpha = a0 * Math.max(0, Math.min(1f, (vt - 140) / 160f));
            FightDraw.text(ctx, tr, ok ? l2[0] : l2[1], x + 44, y + 43, 0xFFCDBFAE);
            FightDraw.alpha = a0;
        }
        FightDraw.alpha = 1f;
    }

    /** Порог из подписи вида "... > N"; 0, если не разобрать. */
    private static int threshold(String label) {
        // Without a '>', i is -1 and the whole label is parsed; any parse failure gives 0.
        int i = label.lastIndexOf('>');
        try { return Integer.parseInt(label.substring(i + 1).trim()); } catch (RuntimeException e) { return 0; }
    }

    /** Есть ли у игрока открытый бой с брошенными кубиками. */
    static boolean busy(UUID u) {
        // True for an open clash with dice in which the player attacks or is the defender,
        // resolved through FightMounts.who.
        for (Clash c : clashes) if (!c.closed() && c.rolled()
            && (u.equals(c.att) || u.equals(FightMounts.who(c.def)))) return true;
        return false;
    }
}
