package ignis.fight;

import ignis.fight.anim.FightAnimBridge;
import ignis.fight.anim.FightEmoteStep;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

/** Combat emote player + state animations. */
public final class FightEmotes {
    private FightEmotes() {}

    static final long STEP = 750L;

    /**
     * Delay added to both actor and target clips when an outcome releases a pending clip. It
     * leaves room for the actor clip to start before its event.
     */
    private static final long LEAD = 120L;
    /** How long the cast pose may hold after release while no action follows. */
    private static final long STANCE_WAIT = 1500L;

    /** Server fx flags: bound, prone, knocked out. */
    static final int F_BOUND = 1024;
    static final int F_PRONE = 2048;
    static final int F_DOWN = 16384;

    private static final String[] IDS = {
            "vf_cast", "vf_mass_cast", "vf_shadow_slam", "vf_shield_spell", "vf_spell_ready",
            "vf_controlled", "vf_break_free", "vf_hurt", "vf_dodge_left", "vf_dodge_right",
            "vf_block_shield", "vf_ward_hand_r", "vf_ward_hand_l",
            "vf_sword_strike", "vf_bow_shot",
            "vf_knockout", "vf_kick", "vf_punch", "vf_throw", "vf_crossbow_shot",
            "vf2_stance", "vf2_strike_a", "vf2_strike_b", "vf2_hurt",
            "vf2_dodge_left", "vf2_dodge_right", "vf2_knockout", "vf2_getup",
            "vf2_blunt_a", "vf2_great_a", "vf2_great_b", "vf2_greathammer", "vf2_pole",
            "vf2_thrust", "vf2_bow", "vf2_crossbow", "vf2_firearm",
            "vf2_stance_bow", "vf2_stance_crossbow", "vf2_stance_firearm",
            "vf2_stance_great", "vf2_stance_greathammer",
            "vf2_stance_pole", "vf2_stance_blunt", "vf2_stance_thrust"
    };
    /** Per-weapon reaction clips; a missing one falls back to the base clip. */
    private static final List<String> OPTIONAL = new ArrayList<>();
    static {
        for (String w : new String[]{"great", "greathammer", "pole", "firearm", "blunt",
                "thrust", "bow", "crossbow"}) {
            for (String r : new String[]{"hurt", "dodge_left", "dodge_right", "knockout", "getup"}) {
                OPTIONAL.add("vf2_" + r + "_" + w);
            }
        }
    }

    /** Hit or release offset per emote in ms; a clip's own release/hit tag overrides it. */
    private static final Map<String, Long> EVENT = new HashMap<>(Map.of(
            "vf_cast", 450L, "vf_mass_cast", 700L, "vf_shadow_slam", 500L,
            "vf_sword_strike", 550L, "vf_bow_shot", 1250L, "vf_kick", 550L,
            "vf_punch", 650L, "vf_throw", 1150L, "vf2_dodge_left", 300L,
            "vf_ward_hand_r", 250L));
    static {
        EVENT.put("vf_crossbow_shot", 150L);
        EVENT.put("vf2_dodge_right", 300L);
        EVENT.put("vf_block_shield", 300L);
        EVENT.put("vf_ward_hand_l", 250L);
    }
    /** Clips with a looped pose (prone, controlled) and their loop-back tick. */
    private static final Map<String, Integer> LOOP = new HashMap<>();
    private static final Map<String, Object> CLIPS = new HashMap<>();
    private static boolean loaded;

    /** An outcome the server hasn't reported yet, fired on intent. */
    private record Mark(int result, long impact) {}

    private record Pending(String clip, long until) {}

    private static final Map<String, Mark> PLANNED = new HashMap<>();
    /** An actor's clip waiting for the server's outcome before it plays. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** One clip start queued for its trigger time. */
    private record Job(long at, UUID who, String clip, int fade, int tick, UUID by,
                       BooleanSupplier then) {
        /**
         * By default a job uses fade 2, a start tick computed from lateness, and no linked check.
         */
        Job(long at, UUID who, String clip, UUID by) { this(at, who, clip, 2, -1, by, null); }
    }

    private static final List<Job> JOBS = new ArrayList<>();
    /** Players held in the controlled pose. */
    private static final Set<UUID> BOUND = new HashSet<>();

    private static final Map<UUID, Long> BOUND_AT = new HashMap<>();
    private static final Set<UUID> BOUND_SEEN = new HashSet<>();

    private static final Set<UUID> PRONE = new HashSet<>();
    private static final Set<UUID> PRONE_SEEN = new HashSet<>();
    private static final Map<UUID, Long> PRONE_AT = new HashMap<>();

    /** Knocked-out player, kept until they get up, move away or relog. */
    private static final class Down {
        final long at;
        final int entity;
        final UUID by;
        boolean sure;
        boolean seen;
        boolean based;
        double x;
        double z;
        Down(long at, int entity, UUID by, boolean sure) {
            this.at = at;
            this.entity = entity;
            this.by = by;
            this.sure = sure;
        }
    }

    private static final Map<UUID, Down> DOWN = new HashMap<>();

    static void init() {
        FightFx.onAction.add(FightEmotes::onAction);
        FightFx.onOutcome.add(FightEmotes::onOutcome);
        FightFx.onFree.add(FightEmotes::onFree);
        FightFx.onCancel.add(FightEmotes::onCancel);
    }

    public static void reset() {
        // Poses are stopped only while a world is loaded. State is cleared either way.
        if (class_310.method_1551().field_1687 != null) {
            for (UUID u : BOUND) stop(u, 6);
            for (UUID u : PRONE) stop(u, 6);
            class_310 mc = class_310.method_1551();
            if ((stance || stanceWait > 0L) && mc.field_1724 != null) {
                FightAnimBridge.stop(mc.field_1724, 5);
            }
            // stances of other players have no job behind them; stop them too
            for (var e : CUR.entrySet()) {
                if (isStance(e.getValue().id()) && player(e.getKey()) instanceof class_742 p) {
                    FightAnimBridge.stop(p, 6);
                }
            }
        }
        JOBS.clear();
        BOUND.clear();
        BOUND_AT.clear();
        BOUND_SEEN.clear();
        PRONE.clear();
        PRONE_SEEN.clear();
        PRONE_AT.clear();
        PLANNED.clear();
        PENDING.clear();
        stance = false;
        stanceWait = 0L;
        CUR.clear();
        LAST_POS.clear();
        STILL.clear();
        FightAnimBridge.clear();
    }

    private static Object clip(String id) {
        if (!loaded) {
            // The flag is set before the loop, so every clip is loaded on the first call for any
            // id. A clip that failed to load is never retried.
            loaded = true;
            class_310 mc = class_310.method_1551();
            List<String> all = new ArrayList<>(List.of(IDS));
            all.addAll(OPTIONAL);
            for (String n : all) try (InputStream in = mc.method_1478()
                    .method_14486(class_2960.method_60655("votivefight", "emotes/" + n + ".json"))
                    .orElseThrow().method_14482()) {
                byte[] raw = in.readAllBytes();
                Object a = FightAnimBridge.parse(new java.io.ByteArrayInputStream(raw));
                // An unparsed clip stays out of CLIPS, but its event, draw and loop tags are still
                // recorded.
                if (a != null) CLIPS.put(n, a);
                com.google.gson.JsonObject root = com.google.gson.JsonParser
                        .parseString(new String(raw, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                com.google.gson.JsonObject vf = root.getAsJsonObject("votivefight");
                if (vf != null) for (String ev : new String[]{"release", "hit"}) {
                    // Tags are in ticks of 50 ms, so a release tag of 9 gives 450 ms. "release" is
                    // checked first and the break stops there, so it wins when both tags are
                    // present.
                    if (vf.has(ev)) { EVENT.put(n, vf.get(ev).getAsLong() * 50L); break; }
                }
                if (vf != null && vf.has("draw") && vf.get("draw").isJsonArray()
                        && vf.getAsJsonArray("draw").size() == 2) {
                    DRAW.put(n, new int[]{vf.getAsJsonArray("draw").get(0).getAsInt(),
                            vf.getAsJsonArray("draw").get(1).getAsInt()});
                } else if (vf != null && vf.has("load")) DRAW.put(n, new int[]{vf.get("load").getAsInt(), 0});
                com.google.gson.JsonObject em = root.getAsJsonObject("emote");
                if (em != null && em.has("isLoop") && "true".equals(em.get("isLoop").getAsString())
                        && em.has("returnTick")) {
                    LOOP.put(n, em.get("returnTick").getAsInt());
                }
            } catch (Exception e) {
                // Optional per-weapon clips may be absent without a warning.
                if (!OPTIONAL.contains(n)) {
                    FightFx.LOG.warn("[votivefight] эмоция {}: {}", n, e.toString());
                }
            }
        }
        return CLIPS.get(id);
    }

    /** hit/release offset of a clip; 0 when the clip declares none */
    public static long event(String id) {
        clip(id);
        return EVENT.getOrDefault(id, 0L);
    }

    private static int loopTick(String id) {
        clip(id);
        return LOOP.getOrDefault(id, 0);
    }

    private static String actionClip(int mode) {
        return switch (mode) {
            case FightFx.M_MELEE -> "vf2_strike_a";
            case FightFx.M_MAGIC -> "vf_cast";
            case FightFx.M_MASS -> "vf_mass_cast";
            case FightFx.M_CONTROL, FightFx.M_MASS_CONTROL -> "vf_shadow_slam";
            case FightFx.M_MASS_DEFENSE, FightFx.M_SUPPORT -> "vf_shield_spell";
            case FightFx.M_POMMEL, FightFx.M_PUNCH -> "vf_punch";
            case FightFx.M_TRIP -> "vf_kick";
            case FightFx.M_THROW, FightFx.M_TRIDENT -> "vf_throw";
            case FightFx.M_CROSSBOW -> "vf_crossbow_shot";
            case FightFx.M_BOW -> "vf_bow_shot";
            default -> null;
        };
    }

    private static String clipFor(FightFx.Action a) {
        // Weapon 0 falls back to the held item.
        int w = a.weapon() != FightFx.W_NONE ? a.weapon() : heldWeapon(a.actor());
        boolean b = side(a);
        String c = switch (a.mode()) {
            case FightFx.M_MELEE -> switch (w) {
                case FightFx.W_BLUNT -> "vf2_blunt_a";
                case FightFx.W_GREAT -> b ? "vf2_great_b" : "vf2_great_a";
                case FightFx.W_GREAT_BLUNT -> "vf2_greathammer";
                case FightFx.W_POLE -> "vf2_pole";
                case FightFx.W_THRUST -> "vf2_thrust";
                default -> b ? "vf2_strike_b" : "vf2_strike_a";
            };
            case FightFx.M_BOW -> w == FightFx.W_STAFF ? "vf_cast" : w == FightFx.W_FIREARM ? "vf2_firearm" : "vf2_bow";
            case FightFx.M_CROSSBOW -> w == FightFx.W_FIREARM ? "vf2_firearm" : "vf2_crossbow";
            default -> null;
        };
        // A weapon clip that did not load falls back to the mode's generic clip.
        if (c != null && clip(c) == null) {
            // weapon clip missing: fall back to the generic one
            c = null;
        }
        return c != null ? c : actionClip(a.mode());
    }

    private static boolean side(FightFx.Action a) {
        // the first plan carries the swing side
        for (var p : a.plans().values()) return p.sideLeft();
        return false;
    }

    private static int heldWeapon(UUID u) {
        if (player(u) instanceof class_1657 p) {
            class_1799 it = p.method_6047();
            if (it.method_31574(class_1802.field_8102)) return FightFx.W_BOW;
            if (it.method_31574(class_1802.field_8399)) return FightFx.W_CROSSBOW;
            if (it.method_31574(class_1802.field_49814)) return FightFx.W_BLUNT;
            // 7, 8 and 2 map to the bow, crossbow and blunt stances in stanceFor. Any other item
            // gives 1, the generic stance. 0 means the player is not loaded.
            return FightFx.W_BLADE;
        }
        return FightFx.W_NONE;
    }

    /** Modes whose clip is timed to the launch rather than the impact. */
    private static boolean releases(int mode) {
        return mode == FightFx.M_MAGIC || mode == FightFx.M_MASS
                || mode == FightFx.M_BOW || mode == FightFx.M_CROSSBOW
                || mode == FightFx.M_THROW || mode == FightFx.M_TRIDENT;
    }

    private static String key(UUID actor, UUID target) {
        return actor + ">" + target;
    }

    /** Results that leave the target in a lasting state: bound, prone or down. */
    private static boolean stateful(int r) {
        return r == FightFx.X_BOUND || r == FightFx.X_PRONE || r == FightFx.X_DOWN;
    }

    private static boolean lying(UUID u) {
        return PRONE.contains(u) || DOWN.containsKey(u)
                || (FightState.fxFlags(u) & F_PRONE) != 0;
    }

    private static void hurt(UUID who, long at, UUID by) {
        String c = forWeapon("vf2_hurt", who);
        // The clip starts early by its event offset, so its hit frame lands on the impact. With a
        // 300 ms event and impact at T, it starts at T-300.
        schedule(new Job(at - event(c), who, c, 1, -1, by, null));
    }

    // a lying target joins the loop; a standing one plays the fall so its event meets the hit
    private static void fall(UUID who, long at, boolean lying, UUID by, BooleanSupplier then) {
        String c = forWeapon("vf2_knockout", who);
        if (lying) {
            // A lying target starts at the hit itself, at the loop tick, with no event offset.
            schedule(new Job(at, who, c, 3, loopTick(c), by, then));
        } else {
            // Tick 0 forces the fall to play from its start, even when the job fires late.
            schedule(new Job(at - event(c), who, c, 1, 0, by, then));
        }
    }

    /** Thrown off a mount: fall, then get up. */
    private static void thrown(UUID who, long at, UUID by) {
        String c = forWeapon("vf2_knockout", who);
        String g = forWeapon("vf2_getup", who);
        // The fall's event lands 150 ms after the impact. The getup starts 1.6 s after the impact.
        schedule(new Job(at - event(c) + 150L, who, c, 1, 0, by, null));
        schedule(new Job(at + 1600L, who, g, 3, 0, by, null));
    }

    private static void timed(UUID who, String clip, long hitAt, UUID by) {
        schedule(new Job(hitAt - event(clip), who, clip, by));
    }

    private static void schedule(Job j) {
        // A job with no player is dropped.
        if (j.who() == null) return;
        long now = System.currentTimeMillis();
        if (j.at() <= now) fire(j, now);
        else JOBS.add(j);
    }

    private static void fire(Job j, long now) {
        // plain jobs don't play over a knocked-out player
        if (j.then() == null && DOWN.containsKey(j.who())) return;
        // A linked job plays only when its check returns true. The check also records the state
        // (bound, prone, down), so state and clip start together.
        if (j.then() != null && !j.then().getAsBoolean()) return;
        int tick = j.tick();
        if (tick < 0) {
            long late = now - j.at();
            // a late start skips ahead, but not past the event; loops start from the top
            tick = late >= 50 && !LOOP.containsKey(j.clip())
                    ? (int) Math.min(late / 50, Math.max(0L, event(j.clip()) / 50 - 2)) : 0;
        }
        play(j.who(), j.clip(), j.fade(), tick);
    }

    private static boolean pending(UUID u) {
        for (Job j : JOBS) if (u.equals(j.who())) return true;
        return false;
    }

    static void onAction(FightFx.Action a) {
        class_310 mc = class_310.method_1551();
        // get the local swing out of the cast stance, fight or not
        if (mc.field_1724 != null && a.actor().equals(mc.field_1724.method_5667())) {
            ownActionAt = System.currentTimeMillis();
        }
        // Acting ends the actor's own down.
        if (DOWN.remove(a.actor()) != null) {
            stop(a.actor(), 8);
        }
        if (a.planned()) {
            planned(a);
            return;
        }
        String c = clipFor(a);
        if (c == null) return;
        long t0 = a.at();
        switch (a.mode()) {
            // Cast modes hit 1300 ms after the action. Modes 3 and 5 hit 2250 ms after it.
            case FightFx.M_MAGIC, FightFx.M_MASS -> timed(a.actor(), c, t0 + 1500L - 200L, a.actor());
            case FightFx.M_CONTROL, FightFx.M_MASS_CONTROL -> timed(a.actor(), c, t0 + 2250L, a.actor());
            case FightFx.M_MASS_DEFENSE, FightFx.M_SUPPORT -> schedule(new Job(t0, a.actor(), c, 2, 0, a.actor(), null));
            // Other modes wait up to 12 s for the server outcome before the actor clip plays.
            default -> PENDING.put(a.actor(), new Pending(c, t0 + 12000L));
        }
    }

    private static void planned(FightFx.Action a) {
        String c = clipFor(a);
        if (c != null) {
            if (a.mode() == FightFx.M_MASS_DEFENSE || a.mode() == FightFx.M_SUPPORT) {
                // shield clips start with the action
                schedule(new Job(a.at(), a.actor(), c, 2, 0, a.actor(), null));
            } else {
                timed(a.actor(), c, releases(a.mode()) ? a.launch() : a.impact(), a.actor());
            }
        }
        for (FightFx.Plan p : a.plans().values()) react(p);
    }

    /** Target reactions for a planned action. */
    private static void react(FightFx.Plan p) {
        UUID t = p.target();
        UUID by = p.actor();
        long at = p.impact();
        int r = p.result();
        if (p.mount()) {
            // only a thrown rider reacts
            if (r == FightFx.X_MOUNT_DOWN) {
                thrown(FightMounts.who(t), at, by);
                PLANNED.put(key(by, t), new Mark(r, at));
            }
            return;
        }
        boolean lying = lying(t);
        switch (r) {
            case FightFx.X_HIT, FightFx.X_STUN, FightFx.X_LEG -> hurt(t, at, by);
            case FightFx.X_DODGE -> {
                timed(t, forWeapon(p.sideLeft() ? "vf2_dodge_left" : "vf2_dodge_right", t),
                        at, by);
            }
            case FightFx.X_SHIELD -> timed(t, "vf_block_shield", at, by);
            case FightFx.X_BARRIER -> timed(t, wardHand(t, by), at, by);
            case FightFx.X_WARD -> { }
            case FightFx.X_BOUND -> schedule(new Job(at, t, "vf_controlled", 4, 0, by,
                    () -> markBound(t)));
            case FightFx.X_PRONE -> fall(t, at, lying, by, () -> markProne(t));
            case FightFx.X_DOWN -> fall(t, at, lying, by, () -> markDown(t, by, false));
            // Other results leave no mark, so the server's report still plays its reaction.
            default -> { return; }
        }
        PLANNED.put(key(by, t), new Mark(r, at));
        // a lying target echoes the blow on the ground
        if (lying && !stateful(r) && r != FightFx.X_WARD) relay(t, at, by);
    }

    /** A lying body is past standing hits; the hit becomes one paced echo of the blow. */
    private static void relay(UUID t, long reactAt, UUID by) {
        String c = forWeapon("vf2_knockout", t);
        schedule(new Job(reactAt + 1100L, t, c, 4, loopTick(c), by,
                () -> PRONE.contains(t) && !DOWN.containsKey(t)));
    }

    static void onOutcome(FightFx.Outcome o) {
        long now = System.currentTimeMillis();
        long lead = 0L;
        Pending pd = PENDING.remove(o.actor());
        // An outcome releases the held actor clip only before its 12 s expiry. The clip is then
        // shifted LEAD ms into the future, and react(o, lead) shifts the target by the same
        // amount, so the two stay aligned.
        if (pd != null && now < pd.until()) {
            lead = LEAD;
            schedule(new Job(now + LEAD - event(pd.clip()), o.actor(), pd.clip(), o.actor()));
        }
        // the server report confirms a knockout
        if (o.result() == FightFx.X_DOWN) {
            Down d = DOWN.get(o.target());
            if (d != null) d.sure = true;
        }
        Mark pl = PLANNED.remove(key(o.actor(), o.target()));
        // Skips the server's duplicate of an outcome that was already played from the plan. Both
        // must be within 15 s, and the result must match or be non-stateful. A stateful server
        // result that differs from the plan still reacts, so the server wins on lasting states.
        if (pl != null && Math.abs(o.at() - pl.impact()) < 15000
                && (pl.result() == o.result() || !stateful(o.result()))) {
            return;
        }
        react(o, lead);
    }

    private static void react(FightFx.Outcome o, long lead) {
        UUID t = o.target();
        UUID g = o.guard();
        UUID by = o.actor();
        long at = o.at() + lead;
        int r = o.result();
        // Mount outcomes and throws never react on the target; only the thrown rider does.
        if (o.mount() || r == FightFx.X_MOUNT_DOWN) {
            // only the thrown rider reacts
            if (r == FightFx.X_MOUNT_DOWN) thrown(FightMounts.who(t), at, by);
            return;
        }
        boolean lying = lying(t);
        boolean moved = true;
        switch (r) {
            case FightFx.X_HIT, FightFx.X_STUN, FightFx.X_LEG -> hurt(t, at, by);
            // A guard block leaves the target unmoved. The guard blocks, and for 7 is also hurt
            // 350 ms later.
            case FightFx.X_PROTECT_OK -> { moved = false; if (g != null) timed(g, "vf_block_shield", at, by); }
            case FightFx.X_PROTECT_HURT -> {
                moved = false;
                if (g != null) {
                    timed(g, "vf_block_shield", at, by);
                    hurt(g, at + 350L, by);
                }
            }
            case FightFx.X_DODGE -> timed(t, forWeapon(dodgeLeft(by, t)
                    ? "vf2_dodge_left" : "vf2_dodge_right", t), at, by);
            case FightFx.X_BOTH_HURT -> {
                hurt(t, at, by);
                if (g != null) hurt(g, at, by);
            }
            case FightFx.X_BARRIER -> timed(t, wardHand(t, by), at, by);
            case FightFx.X_SHIELD -> timed(t, "vf_block_shield", at, by);
            case FightFx.X_BOUND -> schedule(new Job(at, t, "vf_controlled", 4, 0, by,
                    () -> markBound(t)));
            case FightFx.X_PRONE -> fall(t, at, lying, by, () -> markProne(t));
            case FightFx.X_DOWN -> fall(t, at, lying, by, () -> markDown(t, by, true));
            default -> moved = false;
        }
        if (moved && lying && !stateful(r)) relay(t, at, by);
    }

    static void onFree(UUID u) {
        // A down player ignores the release; the knockout pose stays.
        if (DOWN.containsKey(u)) return;
        BOUND.remove(u);
        BOUND_AT.remove(u);
        BOUND_SEEN.remove(u);
        play(u, "vf_break_free", 2);
    }

    /** The actor pulled back: queued reactions and the downs that came only with them die. */
    static void onCancel(UUID actor) {
        if (actor == null) return;
        // Removes linked jobs of this actor too, including queued bound, prone and down marks.
        JOBS.removeIf(j -> actor.equals(j.by()));
        String pre = actor + ">";
        PLANNED.keySet().removeIf(k -> k.startsWith(pre));
        PENDING.remove(actor);
        long now = System.currentTimeMillis();
        var it = DOWN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Down d = e.getValue();
            // Confirmed downs, downs the server flag has shown, and downs older than 5 s stay.
            if (!actor.equals(d.by) || d.sure || d.seen) continue;
            if (now - d.at > 5_000L) continue;
            // a recent, unconfirmed down from the cancelled action is undone
            it.remove();
            stop(e.getKey(), 8);
        }
    }

    /** True when this call set the down. */
    private static boolean markDown(UUID u, UUID by, boolean sure) {
        // Clears the bound and prone state and every queued job of the player. No later clip is
        // scheduled over the down. It runs inside fire's linked check, before the knockout clip
        // plays.
        if (DOWN.containsKey(u)) return false;
        class_1657 p = player(u);
        // An entity id of -1 never matches a player, so downs() drops such an entry on its next
        // pass.
        DOWN.put(u, new Down(System.currentTimeMillis(),
                p == null ? -1 : p.method_5628(), by, sure));
        BOUND.remove(u);
        BOUND_AT.remove(u);
        BOUND_SEEN.remove(u);
        PRONE.remove(u);
        PRONE_AT.remove(u);
        PRONE_SEEN.remove(u);
        JOBS.removeIf(j -> u.equals(j.who()));
        return true;
    }

    private static boolean dodgeLeft(UUID actor, UUID target) {
        FightFx.Action a = FightFx.lastAction(actor);
        FightFx.Plan p = a == null ? null : a.plan(target);
        // Without a plan for this target, the side is random.
        return p != null ? p.sideLeft() : Math.random() < 0.5;
    }

    /** False when the player is already down. */
    private static boolean markBound(UUID u) {
        if (DOWN.containsKey(u)) return false;
        BOUND.add(u);
        BOUND_AT.put(u, System.currentTimeMillis());
        return true;
    }

    /** False when the player is already down. */
    private static boolean markProne(UUID u) {
        if (DOWN.containsKey(u)) return false;
        PRONE.add(u);
        PRONE_AT.put(u, System.currentTimeMillis());
        return true;
    }

    /** Picks the warding hand on the attacker's side of the defender. */
    private static String wardHand(UUID def, UUID att) {
        class_1657 d = player(def);
        class_1657 a = player(att);
        // The right hand is used when either player is not loaded.
        if (d == null || a == null) return "vf_ward_hand_r";
        // The dot product of the attacker offset with (-cos yaw, -sin yaw) decides the hand. A
        // positive value picks the right hand; zero picks the left.
        double y = Math.toRadians(d.field_6283);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double side = (a.method_23317() - d.method_23317()) * rx + (a.method_23321() - d.method_23321()) * rz;
        return side > 0 ? "vf_ward_hand_r" : "vf_ward_hand_l";
    }

    private static class_1657 player(UUID u) {
        class_310 mc = class_310.method_1551();
        return u == null || mc.field_1687 == null ? null : mc.field_1687.method_18470(u);
    }

    private static void hold(UUID who, String id) {
        if (!(player(who) instanceof class_742 p)
                || FightAnimBridge.active(p) || pending(who)) return;
        // Restarts the loop at its loop tick, so the pose resumes without replaying the fall.
        play(who, id, 4, loopTick(id));
    }

    private static void play(UUID who, String id, int fade) {
        play(who, id, fade, 0);
    }

    private static void play(UUID who, String id, int fade, int tick) {
        if (!FightAnimBridge.available()) return;
        if (player(who) instanceof class_742 p) {
            FightAnimBridge.play(p, clip(id), fade, tick);
            // The start time is backdated by the start tick, so elapsed time matches the clip
            // position. A clip started at tick 4 counts as begun 200 ms ago, which keeps bowPull
            // and the stance handoff in step.
            CUR.put(who, new Cur(id, System.currentTimeMillis() - tick * 50L, clipMs(id),
                    LOOP.containsKey(id)));
        }
    }

    private static void stop(UUID who, int fade) {
        CUR.remove(who);
        if (player(who) instanceof class_742 p) FightAnimBridge.stop(p, fade);
    }

    // ---------- vanilla poses off the emote clips ------------------------------------------
    // the same clip that swings the avatar arm carries the draw; these read its keyframes

    /** Clip running on a player: start time, length and whether it loops. */
    private record Cur(String id, long start, long len, boolean loop) {}

    /** id -> [draw start tick, full draw tick], from the clip's votivefight block */
    private static final Map<String, int[]> DRAW = new HashMap<>();
    private static final Map<String, Long> LEN = new HashMap<>();
    /** who's in which clip right now */
    private static final Map<UUID, Cur> CUR = new HashMap<>();
    private static final Map<UUID, double[]> LAST_POS = new HashMap<>();
    private static final Map<UUID, Integer> STILL = new HashMap<>();

    /** A stance may take over this long before a one-shot clip ends. */
    private static final long HANDOFF = 250L;
    /** Still ticks needed before a stance starts. */
    private static final int SETTLE = 4;

    /** The draw phase in a running bow emote; -1 when not in a bow clip. */
    public static float bowPull(class_1309 e) {
        Cur c = CUR.get(e.method_5667());
        if (c == null || !c.id().startsWith("vf2_bow")) return -1f;
        float t = (System.currentTimeMillis() - c.start()) / 50f;
        int[] d = DRAW.getOrDefault(c.id(), new int[]{8, 18});
        float rel = event(c.id()) / 50f;
        // no pull before the draw or after the release
        if (t < d[0] || t >= rel) return 0f;
        return Math.min(1f, (t - d[0]) / Math.max(1f, d[1] - d[0]));
    }

    /** The loaded moment: from ready to the shot. -1 when not riding a crossbow clip. */
    public static float crossbowCharged(class_1309 e) {
        Cur c = CUR.get(e.method_5667());
        if (c == null || !(c.id().startsWith("vf2_crossbow") || c.id().startsWith("vf2_firearm"))) return -1f;
        float t = (System.currentTimeMillis() - c.start()) / 50f;
        int[] d = DRAW.getOrDefault(c.id(), new int[]{0, 0});
        // A "load" tag gives only the start tick. With no tag, the loaded window runs from tick 0
        // to the release.
        boolean loaded = t >= d[0] && t < event(c.id()) / 50f;
        return loaded ? 1f : 0f;
    }

    /** The weapon's variant of a reaction clip, or the base clip when there is none. */
    private static String forWeapon(String base, UUID u) {
        String st = stanceFor(u);
        if (st.equals("vf2_stance")) return base;
        // The stance suffix names the variant, for example "vf2_stance_bow" gives "vf2_hurt_bow".
        // The base clip is used when that clip did not load.
        String c = base + "_" + st.substring("vf2_stance_".length());
        return clip(c) != null ? c : base;
    }

    /** Stance clip for the player's weapon class; the generic one when missing. */
    private static String stanceFor(UUID u) {
        FightState.State s = FightState.state;
        Integer w = s == null ? null : s.weapons.get(u);
        // The weapon class reported by the fight state overrides the held item.
        int f = w != null ? w : heldWeapon(u);
        String id = switch (f) {
            case FightFx.W_BLUNT -> "vf2_stance_blunt";
            case FightFx.W_GREAT -> "vf2_stance_great";
            case FightFx.W_GREAT_BLUNT -> "vf2_stance_greathammer";
            case FightFx.W_POLE -> "vf2_stance_pole";
            case FightFx.W_THRUST -> "vf2_stance_thrust";
            case FightFx.W_BOW -> "vf2_stance_bow";
            case FightFx.W_CROSSBOW -> "vf2_stance_crossbow";
            case FightFx.W_FIREARM -> "vf2_stance_firearm";
            default -> "vf2_stance";
        };
        return clip(id) != null ? id : "vf2_stance";
    }

    /** Clip length in ms from its endTick, cached; 0 when unknown. */
    private static long clipMs(String id) {
        Long v = LEN.get(id);
        if (v != null) return v;
        long ms = 0L;
        try (InputStream in = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655("votivefight", "emotes/" + id + ".json"))
                .orElseThrow().method_14482()) {
            com.google.gson.JsonObject em = com.google.gson.JsonParser
                    .parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("emote");
            if (em != null && em.has("endTick")) ms = em.get("endTick").getAsLong() * 50L;
        } catch (Exception ignored) {}
        // A failed read is cached as 0, so the file is not read again.
        LEN.put(id, ms);
        return ms;
    }

    private static boolean isStance(String id) {
        return id != null && id.startsWith("vf2_stance");
    }

    /** Idle combat stance for players in the fight who stand still. */
    private static void combatStance(class_310 mc, long now) {
        List<UUID> people = FightState.fxPeople();
        Set<UUID> here = new HashSet<>(people);
        for (var it = CUR.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            if (!here.contains(e.getKey())) {
                Cur c = e.getValue();
                if (isStance(c.id())) {
                    it.remove();
                    if (player(e.getKey()) instanceof class_742 p) {
                        FightAnimBridge.stop(p, 6);
                    }
                } else if (!c.loop() && now > c.start() + c.len()) {
                    // a finished one-shot clip leaves the map
                    it.remove();
                }
            }
        }
        // a player gone since the last fight must not inherit its still-count
        LAST_POS.keySet().retainAll(here);
        STILL.keySet().retainAll(here);
        UUID me = mc.field_1724 == null ? null : mc.field_1724.method_5667();
        for (UUID u : people) {
            if (!(player(u) instanceof class_742 p)) continue;
            double[] lp = LAST_POS.put(u, new double[]{p.method_23317(), p.method_23321()});
            double dx = lp == null ? 0 : p.method_23317() - lp[0];
            double dz = lp == null ? 0 : p.method_23321() - lp[1];
            // 0.0004 is a squared step of 0.02 blocks per tick.
            boolean moving = dx * dx + dz * dz > 0.0004; // the clip plays in place; a walker must not wear it
            // An unknown player defaults to SETTLE. A player seen for the first time has no
            // previous position, so they count as settled and may take the stance at once. After
            // moving they need SETTLE still ticks again.
            int still = moving ? 0 : Math.min(SETTLE, STILL.getOrDefault(u, SETTLE) + 1);
            STILL.put(u, still);
            // riding, water, server states and running emotes keep the stance off
            boolean off = moving || p.method_5765()
                    || p.method_5799() || BOUND.contains(u) || PRONE.contains(u) || DOWN.containsKey(u)
                    || (FightState.fxFlags(u) & (F_BOUND | F_PRONE | F_DOWN)) != 0
                    || FightEmoteStep.emoting(p)
                    // the local cast stance takes priority
                    || (u.equals(me) && (stance || stanceWait > 0L));
            Cur c = CUR.get(u);
            boolean inStance = c != null && isStance(c.id());
            String want = stanceFor(u);
            if (off) {
                // A walker's stance fades faster (4) than one stopped for other reasons (6).
                if (inStance) stop(u, moving ? 4 : 6);
                continue;
            }
            if (inStance && !want.equals(c.id())) {
                // the weapon class changed while still: switch stance
                play(u, want, 5, 0);
                continue;
            }
            // never over another running clip
            if (!inStance && still >= SETTLE && !pending(u)
                    && (c == null || !c.loop() && now >= c.start() + c.len() - HANDOFF)
                    && (c != null || !FightAnimBridge.active(p))) {
                play(u, want, c == null ? 6 : 5, 0);
            }
        }
    }

    // ---------- server-state animations ----------------------------------------------------

    private static int holdTick;

    static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;
        if (!FightAnimBridge.available()) {
            // without the bridge, queued cues are dropped
            if (!JOBS.isEmpty() || !PLANNED.isEmpty() || !PENDING.isEmpty()) {
                JOBS.clear();
                PLANNED.clear();
                PENDING.clear();
            }
            return;
        }
        long now = System.currentTimeMillis();
        List<Job> due = null;
        for (Iterator<Job> it = JOBS.iterator(); it.hasNext();) {
            Job j = it.next();
            if (j.at() <= now) {
                it.remove();
                // plain jobs more than 1.5 s late are dropped; linked ones still fire
                if (now - j.at() < 1500L || j.then() != null) {
                    if (due == null) due = new ArrayList<>();
                    due.add(j);
                }
            }
        }
        if (due != null) for (Job j : due) fire(j, now);

        PENDING.values().removeIf(p -> now > p.until());
        // Marks expire on the same 15 s window that onOutcome checks.
        PLANNED.values().removeIf(m -> now - m.impact() > 15000);

        for (Iterator<UUID> it = BOUND.iterator(); it.hasNext();) {
            UUID u = it.next();
            boolean on = (FightState.fxFlags(u) & F_BOUND) != 0;
            if (on) BOUND_SEEN.add(u);
            // seen-then-gone, or just gone past the safety window: the flag's over
            boolean late = now - BOUND_AT.getOrDefault(u, 0L) > 2500;
            if (!on && (BOUND_SEEN.contains(u) || late)) {
                it.remove();
                BOUND_SEEN.remove(u);
                BOUND_AT.remove(u);
                stop(u, 6); // settle the pose the server no longer describes
            }
        }
        List<UUID> people = FightState.fxPeople();
        // bound by the server without a local cue
        for (UUID u : people) {
            if ((FightState.fxFlags(u) & F_BOUND) != 0
                    && !BOUND.contains(u)
                    && !DOWN.containsKey(u) && !pending(u)
                    && markBound(u)) play(u, "vf_controlled", 4);
        }
        // prone flag gone: get up
        for (Iterator<UUID> it = PRONE.iterator(); it.hasNext();) {
            UUID u = it.next();
            boolean on = (FightState.fxFlags(u) & F_PRONE) != 0;
            if (on) PRONE_SEEN.add(u);
            if (!on && (PRONE_SEEN.contains(u)
                    || now - PRONE_AT.getOrDefault(u, 0L) > 2500)) {
                it.remove();
                PRONE_SEEN.remove(u);
                PRONE_AT.remove(u);
                play(u, forWeapon("vf2_getup", u), 3);
            }
        }
        for (UUID u : people) {
            if ((FightState.fxFlags(u) & F_PRONE) != 0
                    && !PRONE.contains(u) && !DOWN.containsKey(u) && !pending(u)
                    && markProne(u)) play(u, forWeapon("vf2_knockout", u), 4);
        }
        // down flag from the server without a local down
        for (UUID u : people) {
            if ((FightState.fxFlags(u) & F_DOWN) != 0
                    && !DOWN.containsKey(u) && !pending(u)
                    && player(u) != null) {
                boolean lying = lying(u);
                String c = forWeapon("vf2_knockout", u);
                // A server-only down is applied through a linked job 250 ms later. markDown runs
                // only when the job fires. With a null "by", onCancel never removes it.
                schedule(new Job(now + 250L, u, c, 3,
                        lying ? loopTick(c) : 0, null, () -> markDown(u, null, true)));
            }
        }
        downs(now);
        // Every fifth tick, the loop poses are restored for players still flagged. hold skips any
        // player with a running animation or a queued job.
        if (++holdTick % 5 == 0) {
            for (UUID u : BOUND) if ((FightState.fxFlags(u) & F_BOUND) != 0) hold(u, "vf_controlled");
            for (UUID u : PRONE) if ((FightState.fxFlags(u) & F_PRONE) != 0) hold(u, forWeapon("vf2_knockout", u));
            for (var e : DOWN.entrySet()) if ((FightState.fxFlags(e.getKey()) & F_DOWN) != 0) hold(e.getKey(), forWeapon("vf2_knockout", e.getKey()));
        }
        stance(mc, now);
        combatStance(mc, now);
    }

    // ---------- knockouts no broadcast survives ---------------------------------------------

    private static void downs(long now) {
        for (var it = DOWN.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            UUID u = e.getKey();
            Down d = e.getValue();
            class_1657 p = player(u);
            // A changed entity id for the same UUID means the player relogged.
            if (p == null || p.method_5628() != d.entity) { it.remove(); continue; } // gone or relogged
            if ((FightState.fxFlags(u) & F_DOWN) != 0) {
                d.seen = true; // the server still shows them down
                // Whenever the flag is present, the position baseline is retaken after the flag
                // goes away.
                d.based = false; // a fresh baseline once the flag is gone
                continue;
            }
            FightState.State s = FightState.state;
            boolean inFight = s != null && s.find(u) != null;
            if (d.seen && inFight) { // flag gone while in the fight: get up
                it.remove();
                play(u, forWeapon("vf2_getup", u), 3);
                continue;
            }
            // the flag never came: get up if the down was confirmed, else drop the pose
            if (!d.seen && inFight && now - d.at > 3000) {
                it.remove();
                if (d.sure) play(u, forWeapon("vf2_getup", u), 3);
                else stop(u, 8);
                continue;
            }
            // note where the body lies, then drop the pose once it moves away
            if (!d.based) { d.based = true; d.x = p.method_23317(); d.z = p.method_23321(); continue; }
            double dx = p.method_23317() - d.x;
            double dz = p.method_23321() - d.z;
            // The pose is dropped only after 1.5 s, when not riding, and after moving more than
            // about 0.77 blocks (0.6 squared) from the baseline.
            if (now - d.at > 1500 && !p.method_5765() && dx * dx + dz * dz > 0.6) {
                it.remove();
                stop(u, 8);
            }
        }
    }

    // ---------- local cast stance ----------------------------------------------------------

    private static boolean stance;
    /** > 0 when the cast stance walks back down after release (timestamp) */
    private static long stanceWait;
    /** When the local player's last action arrived. */
    private static long ownActionAt;

    /** Local spell-ready stance while aiming; held briefly after the cast. */
    private static void stance(class_310 mc, long now) {
        if (mc.field_1724 == null) return;
        UUID me = mc.field_1724.method_5667();
        boolean want = SpellAim.aimKind() >= 0;

        if (want && !stance) {
            stance = true;
            stanceWait = 0L;
            play(me, "vf_spell_ready", 4);
        } else if (!want && stance) {
            stance = false;
            // The stance counts as casting for 2.5 s after the cast, or while a job is queued.
            boolean casting = now - SpellAim.lastCast < 2500 || pending(me);
            if (casting) stanceWait = now;              // cast in flight: swing clip takes over
            else stop(me, 5);
        }
        if (stanceWait == 0L || stance) return;
        // While FightRp is active, the wait timer keeps restarting, so the pose never times out.
        if (FightRp.active()) stanceWait = now;
        else if (ownActionAt < SpellAim.lastCast && !pending(me)) {
            // no action followed the cast: drop the pose after the wait
            if (now - stanceWait > STANCE_WAIT) { stanceWait = 0L; stop(me, 5); }
        } else {
            // an action followed: its clip takes over
            stanceWait = 0L;
        }
    }
}
