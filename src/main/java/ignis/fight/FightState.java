/*
 * Decodes fight packets sent from the server into client-side static state and triggers sounds and
 * other listeners as each one arrives. parse reads a type byte and hands the rest of the stream to
 * one reader, which fills a fresh State, Duel, Banner, End, Nearby, Invite, aura set or init list
 * and then publishes it by assigning a static field. Timed values are stored as seconds plus an
 * arrival time `at`, and the matching leftMs methods turn them into a remaining countdown. reset
 * clears every field and also resets the other fight helpers.
 */
package ignis.fight;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Клиентское состояние боя и окружения.
 * {@link #parse} разбирает пакеты по типу в свои record/холдеры.
 */
public final class FightState {
    /**
     * Phase codes sent as the first byte of a state packet; parseState treats PH_NONE as "no
     * fight", and State.started compares phase with PH_INIT by order, so the values must stay
     * ascending.
     */
    public static final int PH_NONE = 0, PH_LOBBY = 1, PH_INIT = 2, PH_TURN = 3, PH_RESOLVE = 4, PH_REACT = 5, PH_FROZEN = 6;
    public static final int RK_PROTECT = 1, RK_INTERCEPT = 2, RK_PROVOKED = 3;
    /**
     * Duel outcome codes that parseResult stores unchanged in Duel.outcome and also passes to
     * FightRolls.result.
     */
    public static final int O_HIT = 1, O_BLOCKED = 2, O_TIE = 3, O_STOPPED = 5, O_NOT_STOPPED = 6, O_ESCAPED = 7,
            O_GUARD_OK = 8, O_GUARD_HURT = 9, O_BOTH_HURT = 10, O_MOUNT_DOWN = 11, O_ABORT = 12;
    /**
     * End codes read from the optional tail of a kind-3 banner; Sounds.banner picks a different
     * delayed sound for END_WIN and END_PEACE and uses a third sound for every other value.
     */
    public static final int END_WIN = 1, END_DOWN = 2, END_FLED = 3, END_PEACE = 4, END_JUDGE = 5;
    /**
     * Spell kinds read into Spell.kind; Spell.hostile, toggle and selfCast split them by comparing
     * against these values.
     */
    public static final int SK_MAGIC_ATTACK = 0, SK_MASS_ATTACK = 1, SK_MASS_DEFENSE = 2, SK_CONTROL = 3,
            SK_MASS_CONTROL = 4, SK_MAGIC_DEFENSE = 5, SK_SUPPORT = 6, SK_THROW = 7, SK_TECH = 8,
            SK_DRAGON_RECOVERY = 9, SK_DRAGON_TAIL = 10, SK_DRAGON_WINGS = 11, SK_DRAGON_SPARK = 12, SK_DRAGON_BREATH = 13;
    /**
     * V_* and TK_* codes are mixed into one declaration; nothing else in this class reads them.
     */
    public static final int V_PEACE = 1, V_LEAVE = 2, TK_NONE = 0, TK_SPLASH = 1, TK_CLOUD = 2, TK_FIRE = 3, TK_STUN = 4, TK_PVP = 5, V_ADVANTAGE = 3;

    static {
        // Runs once, when the class is first used, so FightRolls is initialised before any packet
        // is parsed.
        FightRolls.init();
    }

    /**
     * Holder of static members only; it is never instantiated.
     */
    private FightState() {}

    /**
     * One fight participant from a state packet; flags is an unsigned 16-bit value, and each
     * accessor below tests one bit, from bit 0 (active) to bit 15 (reactionSpent).
     */
    public record Entry(UUID uuid, String name, int hearts, int max, int flags, int initiative) {
        public boolean active() { return (flags & 1) != 0; }
        public boolean escaping() { return (flags & 2) != 0; }
        public boolean threatened() { return (flags & 4) != 0; }
        public boolean pending() { return (flags & 8) != 0; }
        public boolean mounted() { return (flags & 16) != 0; }
        public boolean provoked() { return (flags & 32) != 0; }
        public boolean magic() { return (flags & 64) != 0; }
        public boolean ready() { return (flags & 128) != 0; }
        public boolean leader() { return (flags & 256) != 0; }
        public boolean shielded() { return (flags & 512) != 0; }
        public boolean controlled() { return (flags & 1024) != 0; }
        public boolean prone() { return (flags & 2048) != 0; }
        public boolean legHurt() { return (flags & 4096) != 0; }
        public boolean stunned() { return (flags & 8192) != 0; }
        public boolean down() { return (flags & 16384) != 0; }
        public boolean reactionSpent() { return (flags & 32768) != 0; }
    }

    /**
     * Дополнительные данные участника: флаги, ходы щита и id его маунтов.
     */
    public record Ext(int flags, int shieldTurns, int[] mountIds) {
        /**
         * Uses its own bit layout: bit 0 here is not the same bit as Entry.active.
         */
        public boolean reactionSpent() { return (flags & 1) != 0; }
        /**
         * Linear scan of the mount ids; with an empty array it returns false.
         */
        public boolean mountHas(int id) {
            for (int m : mountIds) if (m == id) return true;
            return false;
        }
    }

    /** Приём с откатом, доступностью и описанием. */
    public record Tech(String id, String name, String icon, int flags, int cd, boolean can, String why, String desc,
                       String meta) {
        public boolean bow() { return (flags & 1) != 0; }
        public boolean still() { return (flags & 4) != 0; }
        public boolean magic() { return (flags & 8) != 0; }
        /**
         * Identified by the id string alone, not by a flag bit.
         */
        public boolean unseat() { return "unseat".equals(id); }
        /**
         * Fixed attack modifier per technique id, for example "aimed" gives +2, "pommel" gives -1
         * and any other id gives 0.
         */
        public int atk() { return switch (id) { case "pommel" -> -1; case "aimed" -> 2; default -> 0; }; }
    }

    /** Заклинание: вид, цели, откат и доступность. */
    public record Spell(String id, String name, String icon, int kind, int targets, int cd, boolean can, String why) {
        /**
         * Every kind counts as hostile except mass defense, magic defense, support and dragon
         * recovery, so a kind code not listed in SK_* is also hostile.
         */
        public boolean hostile() { return kind != SK_MASS_DEFENSE && kind != SK_MAGIC_DEFENSE && kind != SK_SUPPORT && kind != SK_DRAGON_RECOVERY; }
        public boolean toggle() { return kind == SK_MAGIC_DEFENSE; }
        public boolean selfCast() { return kind == SK_DRAGON_RECOVERY; }
    }

    /**
     * Snapshot of one state packet; parseState builds a new instance each time and replaces the
     * static field, so readers never see a half-filled object. Fields that belong to optional
     * blocks keep their initial defaults until those blocks arrive, and the v08…v17 booleans
     * record which blocks were read.
     */
    public static final class State {
        /**
         * opts is a 32-bit mask read by the boolean accessors spread through this class; secLeft
         * and voteSecs count down from `at`, not from the packet's send time.
         */
        public int phase, round, secLeft, secTotal, reactKind, opts, escapeWait;
        public UUID reactSubject;
        public boolean ring;
        public double sx, sy, sz;
        public float moveMax, melee, ranged, special;
        /**
         * Stays an empty immutable list until parseState sets its own list.
         */
        public List<Entry> entries = List.of();
        /**
         * Client time when parseState finished this object; leftMs and voteLeftMs subtract from
         * it.
         */
        public long at;
        /** голосование: вид (0 = нет), срок и голоса */
        public int voteKind, voteSecs, voteTotal, myVote, voteYes, voteNeed;
        /**
         * Null whenever voteKind is 0, even if the packet carried a non-zero uuid.
         */
        public UUID voteBy;
        /** роль и ранг игрока */
        public int roleKind, rank;
        /** магзащита включена; игрок в форме; список заклинаний */
        public boolean magicDefOn, inForm;
        public List<Spell> spells = List.of();
        /** пришёл блок 14 (отход, рывок, штраф дальней атаки) */
        public boolean v14;
        /**
         * Read from block 14, like baseMove, dashMult, dashDie and rangedPenaltyTo; without that
         * block they keep their initial values and v14 stays false.
         */
        public int retreatWait;
        public boolean canDash() { return (opts & 0x800) != 0; }
        public boolean dashReady() { return (opts & 0x1000) != 0; }
        /**
         * Default used when block 14 is absent; overwritten by the unsigned byte read in that
         * block.
         */
        public int dashDie = 8;
        public boolean provokeImmune() { return (opts & 0x2000) != 0; }
        public boolean noDefend() { return (opts & 0x4000) != 0; }
        public boolean advantageOn() { return (opts & 0x8000) != 0; }
        /** штраф дальней атаки */
        public int rangedPenalty;
        public boolean retreatOn() { return (opts & 0x10000) != 0; }
        public boolean retreatReady() { return (opts & 0x20000) != 0; }
        public boolean retreating() { return (opts & 0x40000) != 0; }
        public float baseMove = 8f, dashMult = 1.4f;
        public boolean distanceMode() { return (opts & 0x80000) != 0; }
        public boolean distanceFree() { return (opts & 0x100000) != 0; }
        public float rangedPenaltyTo;
        public boolean noArrows() { return (opts & 0x200000) != 0; }
        public boolean bowMods() { return (opts & 0x400000) != 0; }
        /** v15: пришёл блок зелий */
        public boolean v15, potionsOn;
        public int potionWait;
        public int combatWait;
        public int potionFlags;
        /** остаток по трём типам зелий */
        public int[] potionLeft = new int[3];
        /**
         * Defaults used until block 15 arrives; parsePotions replaces all three.
         */
        public float potionArea = 1.5f, potionAreaFire = 4.5f, throwRange = 14f;
        /** пришли блоки 16 (слоты, рука) и 17 (данные участников) */
        public boolean v16;
        public boolean v17;
        public boolean mountKeys;
        /**
         * Built only from block 17; until then ext(u) returns null for everyone.
         */
        public Map<UUID, Ext> ext = Map.of();
        public Ext ext(UUID u) { return ext.get(u); }
        /**
         * Returns the first participant whose Ext lists this mount id, or null; if several list
         * it, which one wins depends on HashMap iteration order.
         */
        public UUID mountOwner(int id) {
            for (var e : ext.entrySet()) if (e.getValue().mountHas(id)) return e.getKey();
            return null;
        }

        public boolean pending() { return (opts & 0x40) != 0; }
        public boolean potionEscape() { return (opts & 0x1000000) != 0; }
        public boolean potionOk() { return (opts & 0x800000) != 0; }
        public int handKind;
        public Map<Integer, Integer> slotKinds = Map.of();
        public float areaHeight = 2f;
        public boolean magicOn() { return (opts & 0x100) != 0; }
        /**
         * Read only when the optional vote-text block is present; otherwise it stays empty and
         * never becomes null.
         */
        public String voteText = "";
        /** преимущества по целям */
        public List<Adv> advs = List.of();
        public boolean v08;
        /** v09: пришёл блок паузы; flags9 — готовность РП и пауза */
        public boolean v09;
        public int flags9;
        /** кто поставил паузу */
        public String pausedBy = "";

        /**
         * flags9 is filled from block 9 only; with v09 false both rpDone and paused report false.
         */
        public boolean rpDone() { return (flags9 & 1) != 0; }

        public boolean paused() { return (flags9 & 2) != 0; }
        public List<Tech> techs = List.of();
        public int throwFlags;
        public float throwRadius = 3f, spellRange;
        /** оружие участников: uuid → вид */
        public Map<UUID, Integer> weapons = Map.of();
        public boolean throwPick() { return (throwFlags & 1) != 0; }
        public boolean throwFurniture() { return (throwFlags & 2) != 0; }
        /**
         * Looks the technique up by exact id; returns null when techs is still the empty default.
         */
        public Tech tech(String id) {
            for (var t : techs) if (t.id().equals(id)) return t;
            return null;
        }

        /** игрок отошёл от точки начала хода */
        public boolean movedThisTurn() {
            // movedThisTurn is false outside a ring or with no local player, because sx/sz are
            // only read when ring is set.
            var mc = class_310.method_1551();
            if (!this.ring || mc.field_1724 == null) return false;
            double dx = mc.field_1724.method_23317() - sx, dz = mc.field_1724.method_23321() - sz;
            // Compares squared horizontal distance with 0.2025 = 0.45 squared, so only a move of
            // more than 0.45 blocks in x/z counts; height is ignored. For example dx 0.3, dz 0.35
            // gives 0.2125, which counts as moved.
            return dx * dx + dz * dz > 0.2025;
        }

        public boolean amLeader() { return (opts & 0x200) != 0; }

        public boolean allReady() { return (opts & 0x400) != 0; }

        /**
         * Seconds left when the packet arrived minus time since then, clamped at zero; voteSecs 20
         * read 5 s ago gives 15000 ms.
         */
        public long voteLeftMs() {
            return Math.max(0, voteSecs * 1000L - (System.currentTimeMillis() - at));
        }

        /**
         * First entry whose leader bit is set, or null if none is.
         */
        public Entry leaderEntry() {
            for (var e : entries) if (e.leader()) return e;
            return null;
        }

        public boolean myTurn() { return (opts & 1) != 0; }
        public boolean isSpecial() { return (opts & 2) != 0; }
        public boolean escapeReady() { return (opts & 4) != 0; }
        public boolean canHeal() { return (opts & 8) != 0; }
        public boolean canReact() { return (opts & 16) != 0; }
        public boolean rangedWeapon() { return (opts & 32) != 0; }
        /** игрок не участвует в бою — только наблюдает */
        public boolean watcher() {
            var mc = class_310.method_1551();
            // A client with no local player is never a watcher; otherwise it is one when its uuid
            // is not among the entries.
            return mc.field_1724 != null && find(mc.field_1724.method_5667()) == null;
        }

        /**
         * True for PH_INIT and every later phase, so the lobby and the none phase count as not
         * started.
         */
        public boolean started() { return phase >= PH_INIT; }

        /** бонусы атаки/магии (-1000 — не пришли) и дистанция для бонуса дальней атаки */
        public int atkBonus = -1000, matkBonus = -1000;
        /**
         * Defaults used when the bonus block is missing; -1000 is the marker that no bonuses were
         * received.
         */
        public float rangedBonusFrom = 6f;
        /** бонусы защиты по участникам */
        public Map<UUID, Integer> defBonus = Map.of();
        /** щит по участникам */
        public Map<UUID, Integer> shield = Map.of();

        /**
         * Same countdown as voteLeftMs but for the phase timer; secLeft 30 read 12 s ago gives
         * 18000 ms.
         */
        public long leftMs() {
            return Math.max(0, secLeft * 1000L - (System.currentTimeMillis() - at));
        }

        /**
         * First entry with the active bit, or null if nobody is active.
         */
        public Entry active() {
            for (var e : entries) if (e.active()) return e;
            return null;
        }

        public Entry find(UUID u) {
            // Guards against a null uuid so callers can pass an absent player id directly.
            if (u == null) return null;
            for (var e : entries) if (e.uuid().equals(u)) return e;
            return null;
        }
    }

    /** Бросок кубика; {@code slot} — 0 левый, 1 правый, {@code label} — пояснение. */
    public record Roll(UUID who, int kind, int die, int bonus, int total, int max, int slot, String label, long at) {}

    /** Преимущество по цели. */
    public record Adv(UUID target, int mask, boolean special, int value, String label) {
        /** не ролевое и не вспомогательное заклинание */
        public boolean potion() {
            // Case-sensitive test on the label: a prefix match for one label family and an exact
            // match for the other, so any label outside both counts as a potion advantage.
            return !label.startsWith("Ролев") && !label.equals("Вспомогательное заклинание");
        }
    }

    /**
     * The current pair of rolls shown side by side; parseFocus replaces the whole object, while
     * parseRoll and parseResult change it in place.
     */
    public static final class Duel {
        public UUID a, b;     // b = null, если второй стороны нет
        public int kind;
        /**
         * Filled by parseRoll according to the roll's slot; either may be null until its roll
         * arrives.
         */
        public Roll left, right;
        /**
         * 0 while no result is known; parseRoll sets it back to 0 on every new roll.
         */
        public int outcome;
        public UUID hurtA, hurtB;
        /**
         * resultAt is 0 until parseResult runs; parseFocus relies on that 0 to decide whether a
         * focus may replace the current duel.
         */
        public long at, resultAt;
    }

    public record Banner(int kind, UUID who, String text, long at) {}
    /** Итог боя: {@code outcome} 0=нет, {@link #END_WIN} (победил), {@link #END_FLED} (сбежал). */
    public record End(int outcome, String title, String sub, long at) {}
    public record InitRow(UUID uuid, String text) {}

    /**
     * Reads per-participant float arrays into FightPortrait.snaps: a flag of false removes that
     * entry, true is followed by 36 shorts.
     */
    private static void parseSnaps(DataInputStream in) throws IOException {
        // Count is one unsigned byte, so at most 255 records per packet.
        int n = in.readUnsignedByte();
        var mc = class_310.method_1551();
        for (int i = 0; i < n; i++) {
            UUID u = uuid(in);
            boolean has = in.readBoolean();
            // Removal happens before the local-player check, so even the local player's entry can
            // be removed.
            if (!has) { FightPortrait.snaps.remove(u); continue; }
            float[] s = new float[36];
            // Within each group of six values the first three are divided by 1000 and the last
            // three by 100; a short of 1500 at k=0 gives 1.5, at k=3 it gives 15.0.
            for (int k = 0; k < 36; k++) s[k] = in.readShort() / (k % 6 < 3 ? 1000f : 100f);
            // свой слепок не сохраняем
            if (mc.field_1724 != null && mc.field_1724.method_5667().equals(u)) continue;
            // All 36 shorts are read before this skip, which keeps the stream aligned for the next
            // record.
            FightPortrait.snaps.put(u, s);
        }
    }

    /** Участники с аурой из последнего пакета. */
    public static Set<UUID> auras = Set.of();

    /** Когда пришёл последний пакет аур. */
    public static long aurasAt;

    /**
     * Replaces the aura set wholesale with the uuids in this packet and stamps the arrival time
     * used by liveAuras.
     */
    private static void parseAuras(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        var s = new HashSet<UUID>();
        for (int i = 0; i < n; i++) s.add(uuid(in));
        // A new set is assigned instead of changing the old one, so a set obtained earlier by a
        // reader stays unchanged.
        auras = s;
        aurasAt = System.currentTimeMillis();
    }

    public static Set<UUID> liveAuras() {
        // Auras expire 3500 ms after the last aura packet; after that an empty set is returned
        // until another packet arrives.
        return System.currentTimeMillis() - aurasAt < 3500 ? auras : Set.of();
    }

    /** флаги участника по uuid: из боя, иначе из окружения */
    public static int fxFlags(UUID u) {
        // Copies the static into a local so that a reset during the call cannot turn it null
        // between the check and the use.
        var s = state;
        // Fight entries take priority; the nearby list is consulted only when the uuid is not in
        // the current fight.
        if (s != null) { var e = s.find(u); if (e != null) return e.flags(); }
        var nb = nearby;
        // Returns the flags of the nearby entry, whose bit meanings differ from Entry's above bit
        // 0; 0 means unknown as well as no flags.
        if (nb != null) for (var e : nb.entries) if (e.uuid().equals(u)) return e.flags();
        return 0;
    }

    /** игрок известен FightState-у (в бою или в окружении) */
    public static boolean fxKnown(UUID u) {
        var s = state;
        if (s != null && s.find(u) != null) return true;
        var nb = nearby;
        return nb != null && nb.contains(u);
    }

    /** объединение участников боя и окружения без повторов */
    public static List<UUID> fxPeople() {
        // Fight participants come first in their packet order, followed by nearby participants not
        // already listed.
        List<UUID> out = new ArrayList<>();
        var s = state;
        if (s != null) for (var e : s.entries) out.add(e.uuid());
        var nb = nearby;
        // List.contains is a linear scan, so deduplication costs the product of the two list
        // sizes.
        if (nb != null) for (var e : nb.entries) if (!out.contains(e.uuid())) out.add(e.uuid());
        return out;
    }

    /**
     * One participant of a fight near the player; its flag bits differ from Entry's, with ready at
     * bit 4 and leader at bit 5.
     */
    public record NearEntry(UUID uuid, String name, int hearts, int max, int flags, double x, double z) {
        public boolean active() { return (flags & 1) != 0; }
        public boolean ready() { return (flags & 16) != 0; }
        public boolean leader() { return (flags & 32) != 0; }
        public boolean magic() { return (flags & 64) != 0; }
    }

    /** Ближайший бой рядом с игроком. */
    public static final class Nearby {
        /**
         * Non-zero whenever this object exists, because parseNearby clears nearby instead when the
         * id is 0.
         */
        public int fightId;
        public int round;
        public int block;
        public int blockSecs;
        /**
         * True when the packet's byte is 0.
         */
        public boolean lobby;
        public float joinRange;
        public List<NearEntry> entries = List.of();
        public long at;
        /** запрос на остановку: вид (0 = нет), срок, инициатор */
        public int stopKind, stopSecs, stopTotal;
        public UUID stopWho;
        public boolean canEdit;
        /**
         * A stop request can be confirmed only when stopKind is exactly 2; parseNearby plays a
         * sound when this turns true.
         */
        public boolean canStop() { return stopKind == 2; }
        /**
         * Countdown for the stop request, computed the same way as the state timers and clamped at
         * zero.
         */
        public long stopLeftMs() {
            return Math.max(0, stopSecs * 1000L - (System.currentTimeMillis() - at));
        }

        public NearEntry active() {
            for (var e : entries) if (e.active()) return e;
            return null;
        }

        /**
         * Linear search by uuid; used by fxKnown.
         */
        public boolean contains(UUID u) {
            for (var e : entries) if (e.uuid().equals(u)) return true;
            return false;
        }
    }

    /** Приглашение в бой; {@code fightId = 0} снимает его. */
    public static final class Invite {
        /**
         * Non-zero for a live invite; a packet with id 0 clears invite instead of creating one.
         */
        public int fightId;
        public int secs;
        public UUID from;
        public String fromName;
        public List<String> members = List.of();
        public long at;

        /**
         * Seconds from the packet minus time since arrival, clamped at zero; after that the invite
         * is still stored until the server clears it.
         */
        public long leftMs() {
            return Math.max(0, secs * 1000L - (System.currentTimeMillis() - at));
        }
    }

    /** Щит участника; 0 вне боя или без щита. */
    static int shieldOf(UUID u) {
        // Local copy guards against state becoming null between the check and the map lookup.
        State s = state;
        // Participants without an entry in the shield map, including those with a zero shield that
        // parseState skips, report 0.
        return s == null ? 0 : s.shield.getOrDefault(u, 0);
    }

    /**
     * Published snapshots, each replaced as a whole by its parser; null means that nothing of that
     * kind is currently known.
     */
    public static State state;
    public static Duel duel;
    public static Banner banner;
    public static End lastEnd;
    public static List<InitRow> initRows = List.of();
    public static long initAt;
    public static Nearby nearby;
    public static Invite invite;

    /** Когда участник последний раз потерял сердца (клиентское время). */
    public static final Map<UUID, Long> hurtAt = new HashMap<>();

    /**
     * Clears every piece of fight state on this class and in the helper classes it drives, so a
     * later packet starts from empty.
     */
    public static void reset() {
        // The helper resets run first and last around the field clears; none of them reads these
        // fields in this method, so the order inside is not otherwise constrained.
        FightRolls.reset();
        FightProtectPanel.reset();
        FightSounds.reset();
        auras = Set.of();
        state = null;
        duel = null;
        banner = null;
        lastEnd = null;
        initRows = List.of();
        nearby = null;
        invite = null;
        hurtAt.clear();
        FightEdit.reset();
        FightRp.reset();
    }

    /** Разбирает тело пакета по типу в первом байте. */
    static void parse(byte[] data) {
        // An empty body carries no type byte, so it is ignored instead of throwing.
        if (data.length == 0) return;
        // DataInputStream over a byte array: available() returns the unread bytes left, which the
        // parsers use to detect optional trailing blocks.
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Unknown types, and types 0 and 1, fall to the empty default branch and change
            // nothing.
            int type = in.readUnsignedByte();
            switch (type) {
                case 2 -> parseState(in);
                case 3 -> parseRoll(in);
                case 4 -> parseFocus(in);
                case 5 -> parseResult(in);
                case 6 -> parseBanner(in);
                case 7 -> parseInit(in);
                case 8 -> parseNearby(in);
                case 9 -> parseInvite(in);
                case 10 -> FightFx.packet(in);
                case 11 -> parseAuras(in);
                case 12 -> parseSnaps(in);
                case 13 -> FightEdit.parse(in);
                case 14 -> FightThrowPanel.parseNear(in);
                case 15 -> FightProtectPanel.parse(in);
                // A truncated or malformed packet makes a read throw; the catch stops parsing
                // there, so anything a parser already applied before the throw stays, while fields
                // it assigns only at the end keep their old values.
                default -> {}
            }
        } catch (IOException | RuntimeException ignored) {
            // битый пакет — молча, чтобы не уронить клиент.
        }
    }

    /**
     * A uuid is read as two longs, most significant first.
     */
    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * The all-zero uuid is how packets mark "no player"; callers turn it into null.
     */
    private static boolean none(UUID u) {
        return u.getMostSignificantBits() == 0 && u.getLeastSignificantBits() == 0;
    }

    /**
     * Reads a full fight snapshot into a new State and publishes it only after every block is
     * read, then compares it with the previous state to note heart loss and new shields.
     */
    private static void parseState(DataInputStream in) throws IOException {
        int ph = in.readUnsignedByte();
        // A none phase ends the fight view but keeps banner and lastEnd, so the end screen can
        // still be shown.
        if (ph == PH_NONE) {
            state = null;
            duel = null;
            return; // lastEnd/banner остаются
        }
        // A fresh object means fields of optional blocks that this packet lacks reset to their
        // defaults instead of carrying over.
        State s = new State();
        s.phase = ph;
        s.round = in.readUnsignedByte();
        s.secLeft = in.readUnsignedShort();
        s.secTotal = in.readUnsignedShort();
        s.reactKind = in.readUnsignedByte();
        UUID rs = uuid(in);
        // The uuid is always read to keep the stream aligned, but it is kept only when there is a
        // reaction.
        s.reactSubject = s.reactKind == 0 ? null : rs;
        // Read as a signed int, so bit 31 is available as a flag without sign problems in the mask
        // tests.
        s.opts = in.readInt();
        s.escapeWait = in.readUnsignedByte();
        s.ring = in.readBoolean();
        // The start point and move limit are present only for a ring; otherwise sx, sy, sz and
        // moveMax stay 0 and movedThisTurn returns false.
        if (s.ring) {
            s.sx = in.readDouble();
            s.sy = in.readDouble();
            s.sz = in.readDouble();
            s.moveMax = in.readFloat();
        }
        s.melee = in.readFloat();
        s.ranged = in.readFloat();
        s.special = in.readFloat();
        // Entry count is one unsigned byte, up to 255 participants.
        int n = in.readUnsignedByte();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID u = uuid(in);
            String name = in.readUTF();
            int h = in.readUnsignedByte();
            int m = in.readUnsignedByte();
            int f = in.readUnsignedShort();
            // Initiative is a signed short, so negative values are kept.
            int ini = in.readShort();
            list.add(new Entry(u, name, h, m, f, ini));
        }
        s.entries = list;
        s.voteKind = in.readUnsignedByte();
        UUID vb = uuid(in);
        // Same rule as reactSubject: the voter uuid is dropped when there is no vote.
        s.voteBy = s.voteKind == 0 ? null : vb;
        s.voteSecs = in.readUnsignedShort();
        s.voteTotal = in.readUnsignedShort();
        s.myVote = in.readUnsignedByte();
        s.voteYes = in.readUnsignedByte();
        s.voteNeed = in.readUnsignedByte();
        // Everything from here on is optional; each block is read only if bytes remain, and older
        // packets simply stop earlier.
        if (in.available() > 0) {
            s.roleKind = in.readUnsignedByte();
            s.rank = in.readUnsignedByte();
            s.magicDefOn = in.readBoolean();
            s.inForm = in.readBoolean();
            int ns = in.readUnsignedByte();
            List<Spell> sp = new ArrayList<>(ns);
            for (int i = 0; i < ns; i++) {
                String id = in.readUTF();
                String name = in.readUTF();
                String icon = in.readUTF();
                int kind = in.readUnsignedByte();
                int tg = in.readUnsignedByte();
                int cd = in.readUnsignedByte();
                boolean can = in.readBoolean();
                String why = in.readUTF();
                sp.add(new Spell(id, name, icon, kind, tg, cd, can, why));
            }
            s.spells = sp;
        }
        // блок бонусов, щитов и поз портретов
        if (in.available() > 0 && in.readUnsignedByte() >= 1) {
            // Entered when the version byte is 1 or higher, unlike the later blocks, which need an
            // exact marker value.
            s.atkBonus = in.readShort();
            s.matkBonus = in.readShort();
            s.rangedBonusFrom = in.readFloat();
            int ne = in.readUnsignedByte();
            Map<UUID, Integer> def = new HashMap<>();
            Map<UUID, Integer> sh = new HashMap<>();
            for (int i = 0; i < ne; i++) {
                UUID u = uuid(in);
                int shieldVal = in.readUnsignedByte();
                int d = in.readShort();
                float turn = in.readByte();
                // Zoom is an unsigned byte over 50, so 100 gives 2.0; a zero byte disables the
                // portrait update for this participant.
                float zoom = in.readUnsignedByte() / 50f;
                // Lift is a signed byte over 100, ranging from -1.28 to 1.27.
                float lift = in.readByte() / 100f;
                float tilt = in.readByte();
                def.put(u, d);
                // Zero shields are left out of the map; shieldOf still reports them as 0 through
                // getOrDefault.
                if (shieldVal > 0) sh.put(u, shieldVal);
                // This update goes to FightPortrait during parsing, before state is replaced, so
                // it persists even if a later read fails.
                if (zoom > 0) FightPortrait.remote(u, turn, zoom, lift, tilt);
            }
            s.defBonus = def;
            s.shield = sh;
            // текст голосования и преимущества
            if (in.available() > 0) {
                // Vote text and advantages are read whenever any bytes remain after the bonus
                // block, without a marker byte.
                s.voteText = in.readUTF();
                int na = in.readUnsignedByte();
                List<Adv> al = new ArrayList<>(na);
                for (int i = 0; i < na; i++) {
                    UUID u = uuid(in);
                    int mask = in.readUnsignedByte();
                    boolean sp = in.readBoolean();
                    int value = in.readByte();
                    al.add(new Adv(u, mask, sp, value, in.readUTF()));
                }
                s.advs = al;
                // v08 marks that the advantage block was read, even when it held zero advantages.
                s.v08 = true;
                // блок 9: пауза и готовность
                if (in.available() > 0 && in.readUnsignedByte() == 9) {
                    s.flags9 = in.readUnsignedByte();
                    s.pausedBy = in.readUTF();
                    s.v09 = true;
                    // блок 10: приёмы
                    if (in.available() > 0 && in.readUnsignedByte() == 10) {
                        // From block 10 on, each block sits inside the previous one: a missing or
                        // different marker byte ends parsing of the packet, and that byte is
                        // consumed.
                        int nt = in.readUnsignedByte();
                        List<Tech> tl = new ArrayList<>(nt);
                        for (int i = 0; i < nt; i++) {
                            String id = in.readUTF();
                            String name = in.readUTF();
                            String icon = in.readUTF();
                            int fl = in.readUnsignedByte();
                            int cd = in.readUnsignedByte();
                            boolean can = in.readBoolean();
                            // The three strings are why, desc and meta, read left to right in
                            // argument order.
                            tl.add(new Tech(id, name, icon, fl, cd, can, in.readUTF(), in.readUTF(), in.readUTF()));
                        }
                        s.techs = tl;
                        // блок 11: бросок
                        if (in.available() > 0 && in.readUnsignedByte() == 11) {
                            s.throwFlags = in.readUnsignedByte();
                            s.throwRadius = in.readFloat();
                            // Block 12 holds only the spell range; block 13 after it carries the
                            // weapon map.
                            if (in.available() > 0 && in.readUnsignedByte() == 12) {
                                s.spellRange = in.readFloat();
                                if (in.available() > 0 && in.readUnsignedByte() == 13) {
                                    int nw = in.readUnsignedByte();
                                    Map<UUID, Integer> ws = new HashMap<>();
                                    for (int i = 0; i < nw; i++) ws.put(uuid(in), in.readUnsignedByte());
                                    s.weapons = ws;
                                    // Block 14 sets the retreat, dash and ranged-penalty fields
                                    // and marks v14.
                                    if (in.available() > 0 && in.readUnsignedByte() == 14) {
                                        s.retreatWait = in.readUnsignedByte();
                                        s.baseMove = in.readFloat();
                                        s.dashMult = in.readFloat();
                                        s.dashDie = in.readUnsignedByte();
                                        s.rangedPenaltyTo = in.readFloat();
                                        s.rangedPenalty = in.readUnsignedByte();
                                        s.v14 = true;
                                        // блок 15: зелья
                                        if (in.available() > 0 && in.readUnsignedByte() == 15)
                                            parsePotions(in, s);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stamped after all reads, so the countdowns start from when parsing finished.
        s.at = System.currentTimeMillis();
        var old = state;
        // Published before the comparison below, so listeners reached from the sound call already
        // see the new state.
        state = s;
        // Without a previous state, as on the first packet of a fight, no damage times or shield
        // sound are recorded.
        if (old != null) {
            boolean shieldUp = false;
            for (Entry e : list) {
                Entry o = old.find(e.uuid());
                // Only a drop in hearts compared with the previous snapshot counts; new
                // participants and healing leave hurtAt alone.
                if (o != null && e.hearts() < o.hearts()) hurtAt.put(e.uuid(), System.currentTimeMillis());
                // щит только что появился
                if (o != null && e.shielded() && !o.shielded()) shieldUp = true;
            }
            // Plays one sound per packet however many participants gained a shield in it.
            if (shieldUp) FightSounds.now("nat_max", 0.9f, 0.3f);
        }
        // Entering or updating a fight drops the nearby view and any pending invite.
        nearby = null; // в бою окружение не нужно
        invite = null;
    }

    /** Блок зелий и следующие за ним блоки 16–18. */
    private static void parsePotions(DataInputStream in, State s) throws IOException {
        // Block 15 fields in fixed order: on flag, two waits, three remaining counts, flags, two
        // areas and the throw range.
        s.potionsOn = in.readUnsignedByte() != 0;
        s.potionWait = in.readUnsignedByte();
        s.combatWait = in.readUnsignedByte();
        // Writes into the array already held by this State, which is new for each packet.
        for (int i = 0; i < 3; i++) s.potionLeft[i] = in.readUnsignedByte();
        s.potionFlags = in.readUnsignedByte();
        s.potionArea = in.readFloat();
        s.potionAreaFire = in.readFloat();
        s.throwRange = in.readFloat();
        s.v15 = true;
        // блок 16: высота области, рука и виды слотов
        if (in.available() > 0 && in.readUnsignedByte() == 16) {
            s.areaHeight = in.readFloat();
            s.handKind = in.readUnsignedByte();
            int n = in.readUnsignedByte();
            Map<Integer, Integer> kinds = new HashMap<>();
            // Slot-to-kind pairs of unsigned bytes; a repeated slot keeps the last kind read.
            for (int i = 0; i < n; i++) kinds.put(in.readUnsignedByte(), in.readUnsignedByte());
            s.slotKinds = kinds;
            s.v16 = true;
            // Block 17 only follows block 16, and block 18 only follows block 17, with the same
            // marker rule as the earlier nested blocks.
            if (in.available() > 0 && in.readUnsignedByte() == 17) {
                int ne = in.readUnsignedByte();
                Map<UUID, Ext> ext = new HashMap<>();
                for (int i = 0; i < ne; i++) {
                    UUID u = uuid(in);
                    int fl = in.readUnsignedByte();
                    int sh = in.readUnsignedByte();
                    int k = in.readUnsignedByte();
                    int[] ids = new int[k];
                    // Mount ids are full ints, unlike the byte-sized counts around them.
                    for (int j = 0; j < k; j++) ids[j] = in.readInt();
                    ext.put(u, new Ext(fl, sh, ids));
                }
                s.ext = ext;
                s.v17 = true;
                // Only bit 0 of block 18 is used; mountKeys stays false without the block.
                if (in.available() > 0 && in.readUnsignedByte() == 18)
                    s.mountKeys = (in.readUnsignedByte() & 1) != 0;
            }
        }
    }

    /**
     * Reads one dice roll, forwards it to FightRolls, and unless it is a saving throw places it in
     * the left or right slot of the current duel.
     */
    private static void parseRoll(DataInputStream in) throws IOException {
        UUID who = uuid(in);
        int kind = in.readUnsignedByte();
        int die = in.readUnsignedByte();
        // Bonus and total are signed shorts so negative modifiers survive; the die value and max
        // are unsigned bytes.
        int bonus = in.readShort();
        int total = in.readShort();
        int max = in.readUnsignedByte();
        int slot = in.readUnsignedByte();
        String label = in.readUTF();
        // необязательный индекс броска; -1, если его нет
        int idx = in.available() > 0 ? in.readUnsignedByte() : -1;
        FightRolls.roll(who, kind, die, bonus, total, max, slot, label, idx);
        // спасброски в дуэльную пару не попадают
        if (label.startsWith("спас")) return;
        // The roll stores its client arrival time in `at`.
        Roll r = new Roll(who, kind, die, bonus, total, max, slot, label, System.currentTimeMillis());
        Duel d = duel;
        // With no duel yet, the roller becomes side a; b stays null until a focus packet sets it.
        if (d == null) {
            d = new Duel();
            d.a = who;
            d.at = System.currentTimeMillis();
            duel = d;
        }
        // Slot 0 fills the left side; every other slot value fills the right.
        if (slot == 0) d.left = r; else d.right = r;
        d.outcome = 0;
        // Clearing resultAt also lets the next parseFocus with idx > 0 keep this duel instead of
        // replacing it.
        d.resultAt = 0; // свежий бросок снимает предыдущий результат
    }

    /**
     * Starts a new duel between two sides and forwards it to FightRolls; whether the duel shown
     * here is replaced depends on idx.
     */
    private static void parseFocus(DataInputStream in) throws IOException {
        Duel d = new Duel();
        d.a = uuid(in);
        UUID b = uuid(in);
        // Second side becomes null when the packet sends the all-zero uuid.
        d.b = none(b) ? null : b;                        // нулевой uuid — второй стороны нет
        d.kind = in.readUnsignedByte();
        d.at = System.currentTimeMillis();
        // idx is -1 when the packet has no trailing byte; -1 and 0 always replace the duel.
        int idx = in.available() > 0 ? in.readUnsignedByte() : -1;
        // FightRolls is told about every focus, including those that do not replace the duel
        // below.
        FightRolls.focus(d.a, d.b, d.kind, idx);
        // при idx > 0 не заменяем дуэль, пока у текущей нет результата
        if (idx > 0 && duel != null && duel.resultAt == 0) return;
        // For example, idx 2 arriving while the duel has rolls but no result is ignored here; once
        // a result is set, the same packet replaces it.
        duel = d;
    }

    /**
     * Applies a duel outcome: FightRolls always receives it, while the duel on this class is
     * updated only if one exists.
     */
    private static void parseResult(DataInputStream in) throws IOException {
        int outcome = in.readUnsignedByte();
        UUID ha = uuid(in);
        UUID hb = uuid(in);
        int idx = in.available() > 0 ? in.readUnsignedByte() : -1;
        // Zero uuids become null before both FightRolls and the duel see them.
        FightRolls.result(outcome, idx, none(ha) ? null : ha, none(hb) ? null : hb);
        Duel d = duel;
        // A result without a duel is only recorded in FightRolls.
        if (d == null) return;
        d.outcome = outcome;
        d.hurtA = none(ha) ? null : ha;
        d.hurtB = none(hb) ? null : hb;
        // A non-zero resultAt marks the duel as finished for parseFocus.
        d.resultAt = System.currentTimeMillis();
    }

    /**
     * Shows a banner, keeps or clears the fight end summary, plays the banner sound, and for turn
     * banners notifies the HUD and related helpers.
     */
    private static void parseBanner(DataInputStream in) throws IOException {
        int kind = in.readUnsignedByte();
        UUID who = uuid(in);
        String text = in.readUTF();
        long now = System.currentTimeMillis();
        // The banner stores null for the all-zero uuid, so `mine` below is then false.
        banner = new Banner(kind, none(who) ? null : who, text, now);
        int outcome = 0;
        // Kind 3 ends the fight: its outcome byte and subtitle are optional, defaulting to 0 and
        // empty.
        if (kind == 3) {
            String sub = "";
            // необязательный хвост: исход и подзаголовок
            if (in.available() > 0) outcome = in.readUnsignedByte();
            if (in.available() > 0) sub = in.readUTF();
            lastEnd = new End(outcome, text, sub, now);
        } else if (kind == 1) {
            // Kind 1 starts a fight, so any end summary from the previous one is dropped.
            lastEnd = null; // новый бой — прошлый итог больше не актуален
        }
        var mc = class_310.method_1551();
        // True only when a local player exists and the banner names that player's uuid.
        boolean mine = mc.field_1724 != null && mc.field_1724.method_5667().equals(banner.who());
        Sounds.banner(kind, mine, outcome);
        // Kind 2 marks a turn: the HUD learns whose turn it is, the local player's spells refresh
        // on their own turn, and FightTactical receives the raw uuid even if it is the all-zero
        // one.
        if (kind == 2) FightHud.onTurnBanner(mine);
        if (kind == 2 && mine) FightAbilities.OblikSpells.refresh();
        if (kind == 2) FightTactical.onTurn(who);
    }

    /**
     * Звуки баннеров боя: начало, ход (свой или чужой) и итог.
     */
    static final class Sounds {
        /**
         * Delay before the end sound, so it plays 1.1 s after the end banner arrives.
         */
        private static final long END_SOUND_MS = 1100;

        private Sounds() {}

        /**
         * Plays a sound immediately through mc.method_1483() with the given pitch and volume;
         * nothing plays when that returns null. The other constructor arguments are fixed.
         */
        static void play(class_3414 e, float pitch, float volume) {
            var mc = class_310.method_1551();
            if (mc.method_1483() != null) mc.method_1483().method_4873(
                    new class_1109(e.method_14833(), class_3419.field_15248,
                            volume, pitch, class_1113.method_43221(), false, 0,
                            class_1113.class_1114.field_5478, 0, 0, 0, true));
        }

        /**
         * Kind 1 and the local player's turn use the same sound at different pitches, other
         * players' turns use a quieter tick, and any kind other than 1–3 is silent.
         */
        static void banner(int kind, boolean mine, int outcome) {
            switch (kind) {
                case 1 -> FightSounds.now("nat_max", 1.1f, 0.3f);
                case 2 -> {
                    if (mine) FightSounds.now("nat_max", 1.2f, 0.3f);
                    else FightSounds.now("tick", 1f, 0.25f);
                }
                case 3 -> {
                    // End sounds are scheduled with FightSounds.at rather than played now, so they
                    // follow the banner.
                    long at = System.currentTimeMillis() + END_SOUND_MS;
                    if (outcome == END_WIN) FightSounds.at("nat_max", at, 1.0f, 0.45f);
                    else if (outcome == END_PEACE) FightSounds.at("nat_max", at, 0.9f, 0.35f);
                    else FightSounds.at("chain", at, 1.0f, 0.45f);
                }
                default -> {}
            }
        }
    }

    /**
     * Replaces the init list with the rows of this packet in the order they arrive and stamps the
     * arrival time.
     */
    private static void parseInit(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<InitRow> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rows.add(new InitRow(uuid(in), in.readUTF()));
        // A new list is assigned rather than the old one cleared, so readers holding the previous
        // list are unaffected.
        initRows = rows;
        initAt = System.currentTimeMillis();
    }

    private static void parseNearby(DataInputStream in) throws IOException {
        // {@code fightId = 0} → боя рядом нет, окружение пусто.
        int id = in.readInt();
        // Id 0 means there is no fight nearby; the rest of the packet is not read.
        if (id == 0) {
            nearby = null;
            return;
        }
        Nearby nb = new Nearby();
        nb.fightId = id;
        // The lobby flag is the inverse of the byte: 0 means lobby.
        nb.lobby = in.readUnsignedByte() == 0;
        nb.round = in.readUnsignedByte();
        nb.block = in.readUnsignedByte();
        // blockSecs is a full int, unlike the unsigned short timers elsewhere.
        nb.blockSecs = in.readInt();
        nb.joinRange = in.readFloat();
        int n = in.readUnsignedByte();
        List<NearEntry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID u = uuid(in);
            String name = in.readUTF();
            int h = in.readUnsignedByte();
            int m = in.readUnsignedByte();
            int f = in.readUnsignedShort();
            double x = in.readDouble();
            double z = in.readDouble();
            list.add(new NearEntry(u, name, h, m, f, x, z));
        }
        nb.entries = list;
        nb.stopKind = in.readUnsignedByte();
        UUID sw = uuid(in);
        nb.stopWho = nb.stopKind == 0 ? null : sw;
        nb.stopSecs = in.readUnsignedShort();
        nb.stopTotal = in.readUnsignedShort();
        // The edit permission is optional; without the byte it defaults to false.
        nb.canEdit = in.available() > 0 && (in.readUnsignedByte() & 1) != 0;
        nb.at = System.currentTimeMillis();
        // The previous value is kept only to detect transitions for the sounds below.
        var old = nearby;
        // The arrival sound plays only when there was no nearby fight before, the fight id
        // changed, or the lobby flag flipped, and only while the player is not in a fight; the
        // stop sound plays whenever canStop turns true.
        nearby = nb;
        // звук при появлении или смене окружения, если игрок не в бою
        if ((old == null || old.fightId != id || old.lobby != nb.lobby) && state == null)
            Sounds.play(class_3417.field_17481, 0.8f, 0.4f);
        // звук, когда остановку стало можно подтвердить
        if (nb.canStop() && (old == null || !old.canStop()))
            Sounds.play(class_3417.field_14793.comp_349(), 1.4f, 0.35f);
    }

    /**
     * Stores or clears the fight invite; id 0 clears it and reads nothing else.
     */
    private static void parseInvite(DataInputStream in) throws IOException {
        int id = in.readInt();
        // A cleared invite plays no sound.
        if (id == 0) {
            invite = null;
            return;
        }
        Invite iv = new Invite();
        iv.fightId = id;
        iv.from = uuid(in);
        iv.fromName = in.readUTF();
        iv.secs = in.readUnsignedShort();
        int n = in.readUnsignedByte();
        List<String> names = new ArrayList<>(n);
        for (int i = 0; i < n; i++) names.add(in.readUTF());
        iv.members = names;
        iv.at = System.currentTimeMillis();
        // Each invite packet with a non-zero id plays the sound, even if it repeats the same
        // invite.
        invite = iv;
        // звук при появлении приглашения
        Sounds.play(class_3417.field_17265, 1.2f, 0.35f);
    }
}
