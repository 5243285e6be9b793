/*
 * Decodes combat effect packets from the server and hands the results to the registered listener
 * lists. An action packet builds an Action that normally waits until a plan has arrived for each
 * of its targets. Plans that arrive before their action are parked and attached when the action
 * comes. tick releases actions that waited longer than WAIT and drops stale parked plans. An
 * outcome packet first flushes the actor's waiting actions, so listeners see an action before its
 * outcomes. All state sits in static collections shared by packet, tick and reset.
 */
package ignis.fight;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Приём боевых FX-пакетов с сервера и раздача событий подписчикам.
 */
public final class FightFx {
    /** Действие: актёр, способ и список целей. */
    public static final int FX_ACTION = 1;
    /** Исход удара по одной цели. */
    public static final int FX_OUTCOME = 2;
    /** Существо выпущено из маневра. */
    public static final int FX_FREE = 3;
    /** Расчётный исход удара с моментом попадания и временем полёта. */
    public static final int FX_PLAN = 4;
    /** Действие брошено: снимаем очередь актёра. */
    public static final int FX_CANCEL = 5;
    public static final int M_MELEE = 0;
    public static final int M_BOW = 1;
    public static final int M_MAGIC = 2;
    public static final int M_CONTROL = 3;
    public static final int M_MASS = 4;
    public static final int M_MASS_CONTROL = 5;
    public static final int M_MASS_DEFENSE = 6;
    public static final int M_SUPPORT = 7;
    public static final int M_TRIP = 8;
    public static final int M_POMMEL = 9;
    public static final int M_THROW = 10;
    public static final int M_PUNCH = 11;
    public static final int M_CROSSBOW = 12;
    public static final int M_TRIDENT = 13;
    public static final int X_HIT = 1;
    public static final int X_DODGE = 2;
    public static final int X_SHIELD = 3;
    public static final int X_BARRIER = 4;
    public static final int X_WARD = 5;
    public static final int X_PROTECT_OK = 6;
    public static final int X_PROTECT_HURT = 7;
    public static final int X_BOUND = 8;
    public static final int X_BOTH_HURT = 9;
    public static final int X_PRONE = 10;
    public static final int X_STUN = 11;
    public static final int X_LEG = 12;
    public static final int X_DOWN = 13;
    public static final int X_MOUNT_DOWN = 14;

    /** Крит. */
    public static final int F_CRIT = 1;
    /** Удар слева. */
    public static final int F_SIDE_LEFT = 1 << 1;
    /** Цель — конь. */
    public static final int F_MOUNT = 1 << 2;

    /** Сколько действие ждёт недостающих планов, мс. */
    static final long WAIT = 150L;

    public static final int W_NONE = 0;
    public static final int W_BLADE = 1;
    public static final int W_BLUNT = 2;
    public static final int W_GREAT = 3;
    public static final int W_GREAT_BLUNT = 4;
    public static final int W_POLE = 5;
    public static final int W_THRUST = 6;
    public static final int W_BOW = 7;
    public static final int W_CROSSBOW = 8;
    public static final int W_FIREARM = 9;
    public static final int W_STAFF = 10;

    private FightFx() {}

    /** Исход, при котором удар дошёл до цели. */
    public static boolean hit(int result) { return result == X_HIT || result == X_DOWN; }

    /**
     * M_CROSSBOW is grouped with M_BOW here; M_THROW and M_TRIDENT are not.
     */
    public static boolean bow(int mode) { return mode == M_BOW || mode == M_CROSSBOW; }

    /**
     * at is the client time the plan was received, impact is the absolute client time of the hit
     * as built in packet, fly is a duration, and flags carries the F_ bits.
     */
    public record Plan(UUID actor, UUID target, int mode, int result,
                       long at, long impact, long fly, int flags) {
        /**
         * Form without flags, so crit, sideLeft and mount all read false.
         */
        public Plan(UUID actor, UUID target, int mode, int result, long at, long impact, long fly) {
            this(actor, target, mode, result, at, impact, fly, 0);
        }

        /** Момент вылета снаряда. */
        public long launch() {
            // Example: impact 1300 with fly 120 gives launch 1180; with fly 0 the launch coincides
            // with the hit.
            return impact - fly;
        }

        public boolean crit() { return (flags & F_CRIT) != 0; }
        public boolean sideLeft() { return (flags & F_SIDE_LEFT) != 0; }
        public boolean mount() { return (flags & F_MOUNT) != 0; }
    }

    /**
     * Полученное действие вместе с собранными на него планами по целям.
     */
    public record Action(UUID actor, int mode, List<UUID> targets, long at,
                         Map<UUID, Plan> plans, int weapon) {
        /**
         * True for modes 2 through 7, that is M_MAGIC up to M_SUPPORT inclusive; M_TRIP and every
         * later mode are excluded.
         */
        public boolean spell() { return mode >= M_MAGIC && mode < M_TRIP; }

        public boolean control() { return mode == M_CONTROL || mode == M_MASS_CONTROL; }

        public boolean planned() {
            // A planned action may still lack plans for some targets, because tick and flush
            // dispatch it after a timeout or an outcome whatever it has collected.
            return !plans.isEmpty();
        }

        public Plan plan(UUID t) {
            return plans.get(t);
        }

        /** Самое позднее попадание среди планов. */
        public long impact() {
            // Starts from 0, so an action without plans reports 0 here and in fly.
            long v = 0;
            for (Plan p : plans.values()) v = Math.max(v, p.impact());
            return v;
        }

        public long fly() {
            long v = 0;
            for (Plan p : plans.values()) v = Math.max(v, p.fly());
            return v;
        }

        public long launch() {
            // Combines two maxima that may come from different plans: impacts 1300 and 1250 with
            // flights 120 and 200 give 1300 - 200 = 1100, which matches neither plan's own launch
            // (1180 and 1050).
            return impact() - fly();
        }
    }

    /**
     * guard is null when the packet carried the all-zero UUID; at is the receive time.
     */
    public record Outcome(UUID actor, UUID target, int result, UUID guard, long at, int flags) {
        public Outcome(UUID actor, UUID target, int result, UUID guard, long at) {
            this(actor, target, result, guard, at, 0);
        }

        public boolean blocked() {
            // X_PROTECT_OK counts as blocked, while X_PROTECT_HURT does not.
            return result == X_DODGE || result == X_SHIELD || result == X_BARRIER || result == X_WARD
                    || result == X_PROTECT_OK;
        }

        public boolean crit() { return (flags & F_CRIT) != 0; }
        public boolean mount() { return (flags & F_MOUNT) != 0; }
    }

    /**
     * Plain public lists. Each callback runs through safe, so one throwing listener does not stop
     * the ones after it.
     */
    public static final List<Consumer<Action>> onAction = new ArrayList<>();
    public static final List<Consumer<Outcome>> onOutcome = new ArrayList<>();
    public static final List<Consumer<UUID>> onFree = new ArrayList<>();
    public static final List<Consumer<UUID>> onCancel = new ArrayList<>();

    /**
     * Most recent Action per actor, replaced on each FX_ACTION and emptied only by reset;
     * FX_CANCEL leaves it in place.
     */
    private static final Map<UUID, Action> last = new HashMap<>();
    /**
     * Actions still missing plans, in arrival order, so flush and tick dispatch them in that
     * order.
     */
    private static final List<Action> waiting = new ArrayList<>();
    /**
     * Plans whose action has not arrived yet; tick drops them after 2000 ms.
     */
    private static final List<Plan> early = new ArrayList<>();
    /**
     * Set once by safe and not cleared by reset.
     */
    private static boolean warned;

    public static Action lastAction(UUID actor) {
        return actor == null ? null : last.get(actor);
    }

    /** Способы, для которых планы не ждём. */
    private static boolean planless(int mode) {
        // These two modes dispatch at once even with no plans.
        return mode == M_MASS_DEFENSE || mode == M_SUPPORT;
    }

    // --- Приём пакетов -------------------------------------------------------

    static void packet(DataInputStream in) throws IOException {
        // Every packet starts with a kind byte. now stamps every Action, Plan and Outcome built
        // from this packet.
        int kind = in.readUnsignedByte();
        long now = System.currentTimeMillis();
        switch (kind) {
            case FX_ACTION -> {
                UUID actor = uuid(in);
                int mode = in.readUnsignedByte();

                // Число целей: байт, 0xFF — дальше идёт short.
                int n = in.readUnsignedByte();
                // Example: a byte of 3 means three targets, while 0xFF followed by the short 300
                // means 300.
                if (n == 0xFF) n = in.readUnsignedShort();
                // Each target UUID takes 16 bytes, so 3 targets need at least 48 remaining bytes.
                // A larger count fails here before the list is allocated.
                if (n > in.available() / 16) throw new IOException("Обрезан список целей FX_ACTION");
                List<UUID> targets = new ArrayList<>(n);
                for (int i = 0; i < n; i++) targets.add(uuid(in));
                // The weapon byte is optional and is read only if bytes remain after the targets;
                // otherwise the weapon is W_NONE.
                int weapon = in.available() > 0 ? in.readUnsignedByte() : W_NONE;

                // The target list is an unmodifiable copy, while plans stays a mutable map filled
                // below and by later FX_PLAN packets.
                Action a = new Action(actor, mode, List.copyOf(targets), now, new HashMap<>(), weapon);

                // Планы, пришедшие раньше самого действия.
                Iterator<Plan> it = early.iterator();
                while (it.hasNext()) {
                    Plan p = it.next();
                    // Only this actor's plans for one of its targets are taken; a later parked
                    // plan for the same target overwrites an earlier one in the map.
                    if (p.actor().equals(actor) && targets.contains(p.target())) {
                        a.plans().put(p.target(), p);
                        it.remove();
                    }
                }

                last.put(actor, a);
                // An action with no targets is dispatched at once, since 0 < 0 fails. Duplicate
                // targets leave the target count above what the plan map can reach, so such an
                // action waits until tick or flush releases it.
                if (!planless(mode) && a.plans().size() < targets.size()) waiting.add(a);
                else dispatch(a);
            }
            case FX_PLAN -> {
                UUID actor = uuid(in);
                UUID target = uuid(in);
                int mode = in.readUnsignedByte();
                int result = in.readUnsignedByte();
                // impact is an offset in ms from receipt, 0 to 65535; fly stays a duration.
                int impact = in.readUnsignedShort();
                int fly = in.readUnsignedShort();
                int flags = in.available() > 0 ? in.readUnsignedByte() : 0;
                // Example: received at 1000 with impact 300 and fly 120, the plan gets impact 1300
                // and launch 1180.
                Plan p = new Plan(actor, target, mode, result, now, now + impact, fly, flags);

                for (Action a : waiting) {
                    // The first waiting action of this actor that still lacks this target takes
                    // the plan, so two waiting actions for the same pair are filled in order.
                    if (a.actor().equals(actor) && a.targets().contains(target) && !a.plans().containsKey(target)) {
                        a.plans().put(target, p);
                        if (a.plans().size() >= a.targets().size()) {
                            // The return right after leaves the loop at once, so the iterator
                            // never advances past this removal.
                            waiting.remove(a);
                            dispatch(a);
                        }
                        return;
                    }
                }
                // No waiting action wanted the plan, so it is parked for a later FX_ACTION.
                early.add(p);
            }
            case FX_OUTCOME -> {
                UUID actor = uuid(in);
                UUID target = uuid(in);
                int result = in.readUnsignedByte();
                UUID guard = uuid(in);
                // Флаги необязательны: нет байта — обычная атака.
                int flags = in.available() > 0 ? in.readUnsignedByte() : 0;
                // Ждущие действия актёра раздаём до исхода.
                flush(actor);
                Outcome o = new Outcome(actor, target, result,
                        none(guard) ? null : guard, now, flags);
                for (Consumer<Outcome> c : onOutcome) safe(() -> c.accept(o));
            }
            case FX_FREE -> {
                UUID who = uuid(in);
                for (Consumer<UUID> c : onFree) safe(() -> c.accept(who));
            }
            case FX_CANCEL -> {
                UUID actor = uuid(in);
                // Cancel drops the actor's pending actions and parked plans without dispatching
                // them.
                waiting.removeIf(w -> w.actor().equals(actor));
                early.removeIf(pl -> pl.actor().equals(actor));
                for (Consumer<UUID> c : onCancel) safe(() -> c.accept(actor));
            }
            default -> { /* неизвестный вид пакета пропускаем */ }
        }
    }

    /**
     * Раздаёт действия, не дождавшиеся планов за WAIT, и чистит устаревшие
     * ранние планы.
     */
    static void tick(class_310 mc) {
        // Skips the clock read when nothing is pending.
        if (waiting.isEmpty() && early.isEmpty()) return;
        long now = System.currentTimeMillis();

        Iterator<Action> it = waiting.iterator();
        while (it.hasNext()) {
            Action a = it.next();
            // Actions younger than WAIT keep waiting. One received at 1000 is released on the
            // first tick at 1150 or later, however many plans it has.
            if (now - a.at() < WAIT) continue;
            it.remove();
            dispatch(a);
        }
        // Parked plans older than 2000 ms are dropped, so a plan whose action never arrives does
        // not stay forever.
        early.removeIf(p -> now - p.at() > 2000);
    }

    /**
     * Dispatches every waiting action of this actor in arrival order, whatever plans each has
     * collected.
     */
    private static void flush(UUID actor) {
        Iterator<Action> it = waiting.iterator();
        while (it.hasNext()) {
            Action a = it.next();
            if (!a.actor().equals(actor)) continue;
            it.remove();
            dispatch(a);
        }
    }

    private static void dispatch(Action a) {
        // Listeners run in registration order and all receive the same Action with its mutable
        // plans map.
        for (Consumer<Action> c : onAction) safe(() -> c.accept(a));
    }

    public static final Logger LOG = LoggerFactory.getLogger("votivefight");


    /**
     * Catches any Throwable, errors included. After the first logged failure, later ones are
     * swallowed without a log line.
     */
    private static void safe(Runnable r) {
        try { r.run(); }
        catch (Throwable t) {
            // Пишем только первый сбой.
            if (!warned) {
                warned = true;
                LOG.warn("[votivefight] эффект боя: {}", t.toString());
            }
        }
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        // Reads the most significant long, then the least significant: 16 bytes, the size the
        // FX_ACTION length check assumes.
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * True only for the all-zero UUID, which FX_OUTCOME turns into a null guard.
     */
    private static boolean none(UUID u) {
        return u.getMostSignificantBits() == 0L && u.getLeastSignificantBits() == 0L;
    }

    /**
     * Clears pending and remembered state, but not the listener lists or warned.
     */
    static void reset() {
        last.clear();
        waiting.clear();
        early.clear();
    }
}
