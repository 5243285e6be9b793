/*
 * Draws client-side fight effects in the world and plays sounds: spell casts, bolts, arrows and
 * tridents, shadow grasps, ward auras, support threads, barriers, floor glows and self-simulated
 * particles. init hooks the FightFx action, outcome, free and cancel callbacks and the
 * after-entities render event. Callbacks only queue Fx objects into ADD. Each frame render moves
 * them into FX, draws every effect and drops any whose render returns false. Timeline plans and
 * server outcomes both reach struck; PLANNED and STRUCK record what was already drawn per
 * attacker>target key, so one hit is not shown twice. All state is static and shared, and reset
 * empties the effect, ward, pose, splat, flash and journal collections.
 */
package ignis.fight.fx;

import ignis.fight.FightCamera;
import ignis.fight.FightEmotes;
import ignis.fight.FightFx;
import ignis.fight.FightMounts;
import ignis.fight.FightSounds;
import ignis.fight.FightState;
import ignis.fight.SpellAim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_613;
import net.minecraft.class_630;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Эффекты заклинаний, стрел и щитов в мире: процедурные FX и частицы. */
public final class SpellFx {
    private SpellFx() {}

    /**
     * One unseeded generator feeds every random spread, lifetime and chance roll, so effects
     * differ from run to run.
     */
    static final Random RNG = new Random();
    static final long STEP = 750L;

    // ── время кадра (для физики частиц независимо от фпс) ───────────────
    static double FDT = 1 / 60.0;

    /**
     * Zero until the first frame; render treats zero as no previous frame and uses a 1/60 s step.
     */
    private static long lastFrame;
    /** Ошибка рендера пишется в лог только один раз. */
    private static boolean warned;

    /** Случайное событие с частотой perSec в секунду. */
    static boolean chance(double perSec) { return RNG.nextDouble() < perSec * FDT; }
    // ── палитра ────────────────────────────────────────────────────────────
    static final float[] VIOLET = {0.478f, 0.239f, 1.0f};   // #7a3dff
    /**
     * rune() swaps in this highlight only when the twinkle value passes 0.92; glyphs otherwise use
     * VIOLET.
     */
    static final float[] VIOLET_HI = {0.859f, 0.761f, 1.0f};   // #dbc2ff
    // Тёплая палитра — маг-поддержка.
    static final float[] WARM = {0.94f, 0.71f, 0.37f};    // #f0b55e
    /**
     * Used by rune() for warm glyph peaks and by Support for the bright head of its spark thread.
     */
    static final float[] WARM_HI = {1.0f, 0.96f, 0.88f};  // #fff6e0
    /** Палитры искр удара — по исходу. */
    static final float[][] PAL_HIT = {{0.94f, 0.71f, 0.37f}, {0.91f, 0.58f, 0.23f}, {0.74f, 0.42f, 0.15f}};
    /**
     * sparks() picks colours by i % pal.length, so with three entries spark 0, 3, 6… get the first
     * colour, spark 1, 4, 7… the second, and so on.
     */
    static final float[][] PAL_BLOCK = {{0.72f, 0.78f, 0.85f}, {0.56f, 0.71f, 0.85f}, {0.35f, 0.47f, 0.6f}};
    /**
     * Warm sparks for support casts: the release burst of a support Cast and the arrival burst in
     * Support.
     */
    static final float[][] PAL_WARM = {WARM, WARM_HI, {0.91f, 0.58f, 0.23f}};

    // ── текстуры ───────────────────────────────────────────────────────────
    static class_2960 tex(String n) { return class_2960.method_60655("votivefight", "textures/fx/" + n + ".png"); }
    /**
     * Each texture resolves under the votivefight namespace as textures/fx/<name>.png, so ORB
     * becomes votivefight:textures/fx/fx_orb.png. Frame counts per sheet are given where they are
     * drawn or in PK.
     */
    static final class_2960 ORB     = tex("fx_orb");
    static final class_2960 RING    = tex("fx_ring");
    static final class_2960 GLOW    = tex("fx_glow");
    static final class_2960 SPARK   = tex("fx_spark");
    static final class_2960 SHARD   = tex("fx_shard");
    static final class_2960 MOTE    = tex("fx_mote");
    static final class_2960 DRIP    = tex("fx_drip");
    static final class_2960 SMOKE   = tex("fx_smoke");
    static final class_2960 FLASH   = tex("fx_flash");
    static final class_2960 SPLAT   = tex("fx_splat");
    static final class_2960 POOL    = tex("fx_pool");
    static final class_2960 WAVE    = tex("fx_wave");
    static final class_2960 CRACKS  = tex("fx_cracks");
    static final class_2960 EYE     = tex("fx_eye");
    static final class_2960 SIGIL   = tex("fx_sigil");
    static final class_2960 WARDBAND = tex("fx_wardband");
    static final class_2960 BARRIER = tex("fx_barrier");
    static final class_2960 TRAIL   = tex("fx_trail");
    static final class_2960 TENTACLE = tex("fx_tentacle");
    static final class_2960 GLYPHS  = tex("fx_glyphs");
    static final class_2960 SPARK_W = tex("fx_spark_w");
    static final class_2960 GLOW_W  = tex("fx_glow_w");

    // ── процедурные FX ─────────────────────────────────────────────────────
    /** Процедурный FX. render → false = отработан. */
    interface Fx {
        /** Рисовать. now — мс, td — дробное время тика. */
        boolean render(FxDraw.Ctx c, long now, float td);
        /** Исход удара. */
        default void outcome(FightFx.Outcome o) {}
        /** A scheduled action did not start executing. */
        default void cancel(UUID actor, long now) {}
    }
    /**
     * Live effects. render draws them in insertion order and removes any whose render returns
     * false. Only render changes this list directly; everything else goes through add() and ADD.
     */
    static final List<Fx> FX = new ArrayList<>();
    /** FX, добавленные за кадр; переносятся в FX перед рендером. */
    static final List<Fx> ADD = new ArrayList<>();
    /**
     * The duplicate check matters for the shared SPLAT_FX, which splat() re-adds on every call;
     * without it the one effect would be drawn several times per frame.
     */
    static void add(Fx f) { if (!FX.contains(f) && !ADD.contains(f)) ADD.add(f); }

    /**
     * Free particles, stepped and drawn by parts() each frame. part() appends here directly, and a
     * particle is dropped once its age reaches its life.
     */
    static final List<Part> PARTS = new ArrayList<>();
    /**
     * One ward per protected player UUID. Rendered apart from FX; syncWards creates and drops
     * entries from fight state, and render removes a ward once its render returns false.
     */
    static final Map<UUID, Ward> WARDS = new HashMap<>();
    /** Кто дал щит (для нити от мага). */
    record By(UUID mage, long at) {}
    /**
     * Set by ward() for mass-defense targets, so the Ward later built by syncWards can draw a
     * thread from that mage. syncWards removes an entry once the ward it served starts dropping.
     */
    static final Map<UUID, By> WARD_BY = new HashMap<>();

    // ── журнал исходов: таймлайн пишет план, удар рисуется по плану ──────
    record Mark(int res, long at) {}
    /** атакующий>цель → что запланировано и когда. */
    static final Map<String, Mark> PLANNED = new HashMap<>();
    /** Последний нарисованный удар по паре атакующий>цель. */
    static final Map<String, Long> STRUCK = new HashMap<>();
    /**
     * How long, in ms, a bolt or arrow that reached its target keeps hanging there while waiting
     * for an outcome before it is discarded.
     */
    static final long HOLD = 16_000;
    /**
     * Registers the four FightFx listeners and the world render hook. Calling it twice would
     * register each handler twice, and every effect would then be queued and drawn twice.
     */
    public static void init() {
        FightFx.onAction.add(SpellFx::onAction);
        FightFx.onOutcome.add(SpellFx::onOutcome);
        FightFx.onFree.add(SpellFx::onFree);
        FightFx.onCancel.add(SpellFx::onCancel);
        WorldRenderEvents.AFTER_ENTITIES.register(SpellFx::render);
    }

    /**
     * Empties all effect lists, wards, cached poses, splats, flashes and both outcome journals,
     * for example when a fight view is torn down.
     */
    public static void reset() {
        FX.clear(); ADD.clear(); PARTS.clear(); WARDS.clear();
        WARD_BY.clear(); ARMS.clear(); SPLATS.clear();
        PLANNED.clear(); FLASHES.clear(); STRUCK.clear();
    }

    /** Идёт ли сейчас анимация. */
    public static boolean busy() { return !FX.isEmpty() || !ADD.isEmpty(); }

    /**
     * Journal key, e.g. "<actor uuid>><target uuid>". onCancel depends on this layout when it
     * drops every key that starts with the actor and ">".
     */
    static String key(UUID a, UUID t) { return a + ">" + t; }
    /**
     * Results that count as an injury. They choose the hit palette and sounds, and a planned and
     * an actual result that both wound are treated as the same hit in onOutcome.
     */
    static boolean wounds(int r) {
        return r == FightFx.X_HIT || r == FightFx.X_BOTH_HURT || r == FightFx.X_DOWN || r == FightFx.X_PRONE || r == FightFx.X_STUN || r == FightFx.X_LEG || r == FightFx.X_MOUNT_DOWN;
    }

    /**
     * Close-range modes; struck draws sparks only for these, missile modes and M_THROW.
     */
    static boolean melee(int m) { return m == FightFx.M_MELEE || m == FightFx.M_TRIP || m == FightFx.M_POMMEL || m == FightFx.M_PUNCH; }
    static boolean missile(int m) { return m == FightFx.M_BOW || m == FightFx.M_CROSSBOW || m == FightFx.M_TRIDENT; }

    // ── помощники позиции ────────────────────────────────────────────────
    static class_1657 player(UUID u) {
        // The UUID is first passed through FightMounts.who, so the entity looked up can differ
        // from the UUID given. Returns null when u is null, when there is no client world, or when
        // the lookup finds nobody.
        class_310 mc = class_310.method_1551();
        return u == null || mc.field_1687 == null ? null : mc.field_1687.method_18470(FightMounts.who(u));
    }
    /** Куда целиться в удар: в тело коня, если цель верхом. */
    static class_243 aim(UUID target, class_1657 tp, float td) {
        // A target with a rider goes through FightMounts.body; if that yields nothing, the chest
        // point is used as usual.
        if (FightMounts.riderOf(target) != null)
            { class_243 m = FightMounts.body(tp, td); if (m != null) return m; }
        return chest(tp, td);
    }
    static class_243 feet(class_1657 p, float td) { return p.method_30950(td); }
    static class_243 chest(class_1657 p, float td) {
        // По планам таймлайна цель верхом: до срока из MOUNT_AIM целимся в коня.
        Long until = MOUNT_AIM.get(p.method_5667());
        // MOUNT_AIM holds an absolute wall-clock deadline written by planned(); until it passes,
        // every chest lookup for this player goes to the mount body if one is found.
        if (until != null && System.currentTimeMillis() < until) {
            class_243 m = FightMounts.body(p, td);
            if (m != null) return m;
        }
        // Default chest height: 1.2 blocks above the interpolated feet position.
        return p.method_30950(td).method_1031(0, 1.2, 0);
    }
    /** Цель → до какого времени целиться в тело её коня. */
    static final Map<UUID, Long> MOUNT_AIM = new HashMap<>();
    static double yaw(class_1657 p, float td) {
        // Interpolates between the previous and current body yaw by td and converts degrees to
        // radians for fwd and right.
        return Math.toRadians(class_3532.method_17821(td, p.field_6220, p.field_6283));
    }
    /**
     * At yaw 0 fwd is (0,0,1) and right is (-1,0,0); at yaw π/2 fwd is (-1,0,0). Both are
     * horizontal unit vectors.
     */
    static class_243 fwd(double y) { return new class_243(-Math.sin(y), 0, Math.cos(y)); }
    static class_243 right(double y) { return new class_243(-Math.cos(y), 0, -Math.sin(y)); }
    static class_243 toward(class_1657 a, class_1657 b) {
        // Horizontal only: height differences are ignored, so a target above or below still gives
        // a flat direction.
        class_243 d = b == null ? class_243.field_1353
                : new class_243(b.method_23317() - a.method_23317(), 0, b.method_23321() - a.method_23321());
        // If b is missing or within 0.01 blocks horizontally (squared length under 1e-4), falls
        // back to a's facing instead of normalising a near-zero vector.
        return d.method_1027() < 1e-4 ? fwd(yaw(a, 1)) : d.method_1029();
    }

    /** Первое лицо своего игрока. */
    static boolean firstPerson(class_1657 p) {
        // True only for the local player while the camera is not in the mode tested by
        // method_19333 and FightCamera is not overriding it. Effects use this to shrink, move or
        // skip parts the player's own view would put in the way.
        class_310 mc = class_310.method_1551();
        return p == mc.field_1724 && !mc.field_1773.method_19418().method_19333()
                && !FightCamera.isOverriding();
    }

    // ── позы рук ────────────────────────────────────────────────────────
    /** правая 0–5, левая 6–11, тело 12–17 (поворот, pivot); 18 — метка времени. */
    static final Map<UUID, float[]> ARMS = new HashMap<>();

    /**
     * Stores the right arm, left arm and body parts' three rotations and three pivots into one
     * 19-slot array per player. The array is created once and rewritten on each call.
     */
    public static void captureArms(UUID u, class_630 r, class_630 l, class_630 body) {
        float[] a = ARMS.computeIfAbsent(u, k -> new float[19]);
        put(a, 0, r); put(a, 6, l); put(a, 12, body);
        // The time is masked to 24 bits so it fits exactly in a float, whose mantissa holds 24
        // bits; a full millisecond clock would lose precision in slot 18.
        a[18] = System.currentTimeMillis() & 0xFFFFFF;
    }
    private static void put(float[] a, int o, class_630 p) {
        // Layout per part: rotations about x, y, z, then pivot x, y, z. partMatrix reads them at
        // offsets +0…+5 in the same order.
        a[o] = p.field_3654; a[o + 1] = p.field_3675; a[o + 2] = p.field_3674;
        a[o + 3] = p.field_3657; a[o + 4] = p.field_3656; a[o + 5] = p.field_3655;
    }
    /** null — поза ещё не снималась или старше 300 мс. */
    static float[] pose(class_1657 p) {
        float[] a = ARMS.get(p.method_5667());
        // The age is taken modulo 2^24 so wrap-around still works: a stamp of 0xFFFFF0 read at
        // 0x000010 gives 0x20, 32 ms, and the pose is still used.
        return a != null && ((System.currentTimeMillis() & 0xFFFFFF) - (long) a[18] & 0xFFFFFF) <= 300 ? a : null;
    }

    /** Матрица части модели игрока в мир (относительно ног). */
    static Matrix4f partMatrix(class_1657 p, float[] a, int o, float td) {
        // Rebuilds the model-to-world transform relative to the feet: turn by 180° minus body yaw,
        // mirror and scale by 0.9375 times the entity scale, drop 1.501, switch to 1/16-block
        // model units, then move to the part's pivot and apply its ZYX rotation.
        float s = p.method_55693();
        return new Matrix4f()
                .rotateY((float) Math.toRadians(180f - class_3532.method_17821(td, p.field_6220, p.field_6283)))
                .scale(-0.9375f * s, -0.9375f * s, 0.9375f * s)
                .translate(0, -1.501f, 0).scale(0.0625f)
                .translate(a[o + 3], a[o + 4], a[o + 5])
                .rotate(new Quaternionf().rotationZYX(a[o + 2], a[o + 1], a[o]));
    }
    /** Кулак руки; null, если позы ещё нет. */
    static class_243 fist(class_1657 p, boolean left, float td) {
        // Offset 0 is the right arm and 6 the left (see ARMS). The local point (±1, 12, 0) lies 12
        // model pixels along the arm from its pivot, near the hand.
        float[] a = pose(p);
        if (a == null) return null;
        Vector3f v = partMatrix(p, a, left ? 6 : 0, td)
                .transformPosition(new Vector3f(left ? 1 : -1, 12, 0));
        return feet(p, td).method_1031(v.x, v.y, v.z);
    }

    /** Точка ладони в мире. */
    static class_243 palm(class_1657 p, boolean left, float td, FxDraw.Ctx c) {
        // In first person the arm model is not where the view shows it, so the palm is placed 0.55
        // along the look vector, 0.22 to the side and 0.18 down from the camera.
        if (firstPerson(p)) {
            // в первом лице — перед камерой, чуть в сторону руки и ниже
            class_243 look = p.method_5828(td);
            return c.cam.method_1019(look.method_1021(0.55))
                    .method_1019(c.right.method_1021(left ? -0.22 : 0.22))
                    .method_1020(c.up.method_1021(0.18));
        }
        // Without a fresh pose the palm is guessed from yaw: 1.25 above the feet, 0.5 forward and
        // 0.32 to the side.
        class_243 f = fist(p, left, td);
        if (f != null) return f;
        double y = yaw(p, td);
        return feet(p, td).method_1031(0, 1.25, 0)
                .method_1019(fwd(y).method_1021(0.5))
                .method_1019(right(y).method_1021(left ? -0.32 : 0.32));
    }
    /** Уровень пола под игроком. */
    static double floorY(class_1657 p, float td) {
        // Just the feet height, with no block lookup, unlike floorBelow. Used as the floor for
        // drips falling from the caster's hands.
        return p.method_30950(td).field_1351;
    }

    /** Сторона пролёта мимо цели: поперёк направления полёта. */
    static class_243 passSide(class_1657 tp, class_243 n, boolean left, float td) {
        // Makes a horizontal unit vector across the flight path. The flight direction n is
        // flattened; if that is near zero (straight up or down), +z is used.
        class_243 h = new class_243(n.field_1352, 0, n.field_1350);
        h = h.method_1027() < 1e-6 ? new class_243(0, 0, 1) : h.method_1029();
        class_243 r = right(yaw(tp, td));
        // Removes from the target's right vector its part along the flight, leaving the
        // across-track component.
        class_243 s = r.method_1020(h.method_1021(r.method_1026(h)));
        // If right is almost parallel to the flight, the remainder is tiny (squared length under
        // 0.1), so a perpendicular is built straight from h: h=(1,0,0) gives (0,0,-1).
        if (s.method_1027() < 0.1) s = new class_243(h.field_1350, 0, -h.field_1352);
        s = s.method_1029();
        // left keeps the computed side and false flips it; bolt and arrow misses pass the target
        // on the side the plan chose.
        return left ? s : s.method_1021(-1);
    }

    /** Звук действия с затуханием по расстоянию. */
    static void actSfx(UUID actor, String name, long at, float pitch, float vol) {
        // участник текущего боя не озвучивается здесь
        FightState.State s = FightState.state;
        // Actors found in the current FightState are skipped, as the comment above says. Everyone
        // else is heard scaled by distance from the camera and tagged so onCancel can stop queued
        // sounds.
        if (s != null && s.find(actor) != null) return;
        class_1657 p = player(actor);
        float k = p == null ? 0 : distGain(p.method_19538());
        if (k > 0) FightSounds.at(name, at, pitch, vol * k, sndTag(actor));
    }
    /** Звук в точке. */
    static void fxSfx(class_243 p, String name, float pitch, float vol) {
        // Plays now, at full volume up to 8 blocks from the camera; the sound is silent once
        // distGain reaches zero.
        float k = distGain(p);
        if (k > 0) FightSounds.at(name, System.currentTimeMillis(), pitch, vol * k);
    }
    /** Звук исхода удара по режиму. */
    static void hitSfx(int mode, UUID actor, int res, boolean crit, long at) {
        // Nothing plays for results ≤ 0 or unknown mode (-1). Sounds are queued for time at, so a
        // planned hit sounds on the planned impact, not when the plan arrives.
        if (res <= 0 || mode < 0) return;
        boolean bow = FightFx.bow(mode), magic = mode == FightFx.M_MAGIC || mode == FightFx.M_MASS,
                control = mode == FightFx.M_CONTROL || mode == FightFx.M_MASS_CONTROL,
                thrown = mode == FightFx.M_THROW || mode == FightFx.M_TRIDENT;
        if (wounds(res) || res == FightFx.X_BOUND) {
            // Thrown weapons always use the plain hit and thud pair whatever the crit flag, and
            // return before the mode-specific choice below.
            if (thrown) { actSfx(actor, "hit", at, 0.9f, 0.55f); actSfx(actor, "thud", at, 1.1f, 0.4f); return; }
            // Order matters: bow is tested before magic and control, and crit only matters for
            // other melee.
            actSfx(actor, bow ? "arrow_hit" : magic ? "spell_hit" : control ? "chain"
                   : crit ? "crit" : "hit", at, 1f, 0.6f);
            actSfx(actor, "thud", at, 1.05f, crit ? 0.45f : 0.25f);
        } else if (res == FightFx.X_DODGE) {
            if (bow) actSfx(actor, "arrow_deflect", at, 1f, 0.55f);
            else if (magic) actSfx(actor, "whoosh", at, 0.85f, 0.4f);
            else if (control) actSfx(actor, "spell_shatter", at, 1f, 0.5f);
            else actSfx(actor, "whoosh", at, 1.3f, 0.35f);
        } else if (bow) actSfx(actor, "arrow_deflect", at, 1f, 0.55f);
        else if (magic || control || res == FightFx.X_BARRIER || res == FightFx.X_WARD)
             actSfx(actor, "spell_shatter", at, 1f, 0.5f);
        else actSfx(actor, "block", at, 1f, 0.6f);
    }
    static float distGain(class_243 p) {
        class_310 mc = class_310.method_1551();
        double d = p.method_1022(mc.field_1773.method_19418().method_19326());
        // Volume 1 up to 8 blocks, then linear to 0 at 32 blocks: at 20 blocks the gain is 1 −
        // 12/24 = 0.5.
        return (float) class_3532.method_15350(1 - (d - 8) / 24, 0, 1);
    }
    /**
     * Shared tag for every actSfx sound of an actor, so FightSounds.cancel can drop all of them at
     * once.
     */
    static String sndTag(UUID actor) { return "spellfx>" + actor; }

    /**
     * p is where the floor glow is drawn, t0 when it started, k its peak strength. render expires
     * each one 480 ms after t0.
     */
    record Flash(class_243 p, long t0, double k) {}
    static final List<Flash> FLASHES = new ArrayList<>();

    /** Вспышка света на полу. */
    static void flash(class_243 p, double k) {
        // Only records the flash; render draws it with a fading floorGlow until it is 480 ms old.
        FLASHES.add(new Flash(p, System.currentTimeMillis(), k));
    }
    // ── свечение на полу ─────────────────────────────────────────────────
    /** Подсветка пола — только в пределах 3.5 блока над полом. */
    static void floorGlow(FxDraw.Ctx c, class_243 p, double size, double k) {
        // Skips faint glows, and points more than 3.5 blocks above or 0.3 below the floor found
        // under them.
        if (k < 0.02) return;
        double fl = floorBelow(p), h = p.field_1351 - fl;
        if (h < -0.3 || h > 3.5) return;
        // Alpha drops linearly with height: k=1 at 1.75 blocks gives 0.45 × 0.5 = 0.225, and the
        // result is clamped to [0,1].
        float a = (float) class_3532.method_15350(k * 0.45 * (1 - h / 3.5), 0, 1);
        // Drawn 0.03 above the floor so the decal does not fight with the block surface.
        FxDraw.decal(c, c.glow(GLOW), new class_243(p.field_1352, fl + 0.03, p.field_1350),
                size, 0, 4, 0, 1, a);
    }

    /** Тёплая подсветка пола. */
    static void warmGlow(FxDraw.Ctx c, class_243 p, double size, double k) {
        // Same rules as floorGlow but with a 0.4 factor, the warm texture and a WARM tint.
        if (k < 0.02) return;
        double fl = floorBelow(p), h = p.field_1351 - fl;
        if (h < -0.3 || h > 3.5) return;
        float a = (float) class_3532.method_15350(k * 0.4 * (1 - h / 3.5), 0, 1);
        FxDraw.decal(c, c.glow(GLOW_W), new class_243(p.field_1352, fl + 0.03, p.field_1350),
                size, 0, 4, 0, 1, WARM[0], WARM[1], WARM[2], a);
    }

    /** Действие из таймлайна: планы с исходами или просто начало действия. */
    static void onAction(FightFx.Action a) {
        // Plans with outcomes go to planned(). Otherwise fixed timings are used: magic casts
        // release at t0+1300, control casts last until t0+2250, and the results come later via
        // onOutcome.
        if (a.planned()) { planned(a); return; }
        long t0 = a.at();
        UUID who = a.actor();
        switch (a.mode()) {
            case FightFx.M_MAGIC, FightFx.M_MASS -> {
                boolean mass = a.mode() == FightFx.M_MASS;
                Cast c = new Cast(who, a.mode(), t0, t0 + 1500 - 200, mass);
                // sfx marks an unplanned cast, so the cast itself plays spell_launch at release;
                // planned casts queue that sound in planned() instead.
                c.sfx = true;
                add(c);
                int n = a.targets().size();
                for (int i = 0; i < n; i++)
                    add(new Bolt(who, a.targets().get(i), c, mass ? i - (n - 1) / 2.0 : 0));
            }
            case FightFx.M_CONTROL, FightFx.M_MASS_CONTROL -> {
                add(new Cast(who, a.mode(), t0, t0 + 1500 + 750, false));
                for (UUID tu : a.targets()) {
                    // An earlier grasp on the same target that already has an outcome is released
                    // at t0 before the new one starts, so two sets of tentacles do not hold one
                    // player.
                    releaseGrasps(tu, t0);
                    Grasp g = new Grasp(who, tu, t0);
                    g.sfx = true;
                    add(g);
                }
            }
            case FightFx.M_MASS_DEFENSE, FightFx.M_SUPPORT -> ward(a);
            default -> { }
        }
    }
    /** Действие с планом: эффекты и звуки ставятся на время из плана. */
    static void planned(FightFx.Action a) {
        // Timeline path: every effect and sound is pinned to the plan's times (t0 start, launch,
        // impact) instead of fixed delays from now.
        long t0 = a.at(), impact = a.impact(), launch = a.launch();
        UUID who = a.actor();
        int mode = a.mode();
        switch (mode) {
            case FightFx.M_MELEE, FightFx.M_TRIP, FightFx.M_POMMEL, FightFx.M_PUNCH -> actSfx(who, "whoosh", impact - 30, 1f, 0.45f);
            case FightFx.M_MAGIC, FightFx.M_MASS -> {
                boolean mass = mode == FightFx.M_MASS;
                // The cast starts the emote's length before launch but never before t0: launch
                // 2000, event 1500 and t0 800 give 800.
                long cs = Math.max(t0, launch - FightEmotes.event(
                        mass ? "vf_mass_cast" : "vf_cast"));
                Cast c = new Cast(who, mode, cs, launch, mass);
                add(c);
                if (mass) actSfx(who, "cast", cs, 1f, 0.45f);
                actSfx(who, "spell_launch", launch - 30, 1f, 0.5f);
                int n = a.targets().size();
                for (int i = 0; i < n; i++) {
                    UUID t = a.targets().get(i);
                    Bolt b = new Bolt(who, t, c, mass ? i - (n - 1) / 2.0 : 0);
                    // Each bolt carries its own target's plan, so result, crit, miss side and
                    // arrival time come from the timeline.
                    b.plan = a.plan(t);
                    add(b);
                }
            }
            case FightFx.M_CONTROL, FightFx.M_MASS_CONTROL -> {
                // The same back-off from impact as for magic, using the slam emote's length.
                long cs = Math.max(t0, impact - FightEmotes.event("vf_shadow_slam"));
                add(new Cast(who, mode, cs, impact, false));
                if (mode == FightFx.M_MASS_CONTROL) actSfx(who, "cast", cs, 1f, 0.45f);
                actSfx(who, "shadow_erupt", impact - 60, 1f, 0.55f);
                for (UUID tu : a.targets()) {
                    releaseGrasps(tu, t0);
                    Grasp g = new Grasp(who, tu, t0);
                    g.t1 = impact;
                    FightFx.Plan p = a.plan(tu);
                    // Stored so the grasp turns into a hit or miss by itself at impact if no
                    // server outcome has arrived; 0 means no plan result.
                    g.planned = p == null ? 0 : p.result();
                    add(g);
                }
            }
            case FightFx.M_MASS_DEFENSE, FightFx.M_SUPPORT -> ward(a);
            case FightFx.M_THROW -> actSfx(who, "whoosh", launch - 30, 1f, 0.45f);
            case FightFx.M_BOW, FightFx.M_CROSSBOW, FightFx.M_TRIDENT -> {
                boolean tri = mode == FightFx.M_TRIDENT;
                for (UUID t : a.targets()) {
                    FightFx.Plan p = a.plan(t);
                    // Targets without a plan, and every firearm shot, get no flying projectile;
                    // firearms get only their shot sound below.
                    if (p == null || a.weapon() == FightFx.W_FIREARM) continue;
                    add(new Arrow(who, t, p, tri));
                }
                // Sound depends on the weapon: a trident whooshes, a firearm fires with mech_shot,
                // a bow twangs at launch and then plays a fly sound 50 ms after.
                if (tri) actSfx(who, "whoosh", launch - 30, 1f, 0.45f);
                else if (a.weapon() == FightFx.W_FIREARM) actSfx(who, "mech_shot", launch - 10, 1f, 0.75f);
                else { actSfx(who, "bow", launch - 30, 1f, 0.55f);
                       actSfx(who, "arrow_fly", launch + 50, 1f, 0.35f); }
            }
            default -> { }
        }
        // исходы плана — в журнал; удар рисуется в момент попадания
        long now = System.currentTimeMillis();
        // Marks older than 30 s and mount-aim deadlines already past are pruned on each plan, so
        // the journals do not grow without bound.
        PLANNED.values().removeIf(m -> now - m.at() > 30_000);
        MOUNT_AIM.values().removeIf(t -> now > t);
        for (FightFx.Plan p : a.plans().values()) {
            // A mounted target is aimed at its mount until 1.5 s after impact, covering the flight
            // and the hit effect.
            if (p.mount()) MOUNT_AIM.put(p.target(), p.impact() + 1500);
            // A plan with no positive result removes any earlier mark for the pair, so a later
            // outcome for it is drawn normally.
            if (p.result() <= 0) { PLANNED.remove(key(p.actor(), p.target())); continue; }
            PLANNED.put(key(p.actor(), p.target()), new Mark(p.result(), p.impact()));
            UUID t = p.target();
            int res = p.result();
            boolean crit = p.crit();
            // The visual hit is scheduled through Later, so a cancel before impact suppresses it.
            // The sound is queued right away for the impact time and is cut through its tag
            // instead.
            add(new Later(who, p.impact(), () -> struck(mode, who, t, null, res, crit)));
            hitSfx(mode, who, res, crit, p.impact());
        }
    }

    /**
     * Only grasps that already hold an outcome and are not yet released get the release time;
     * pending grasps are left alone.
     */
    static void releaseGrasps(UUID t, long at) {
        for (Fx f : FX)
            if (f instanceof Grasp g && g.target.equals(t) && g.rel == 0 && g.got) g.rel = at;
    }

    /**
     * The shield-cast emote length sets when the spell lands, or 900 ms if it is unknown. Support
     * targets get a Support thread at that time; mass-defense targets only record the mage in
     * WARD_BY, since the visible Ward comes from syncWards once fight state reports it.
     */
    static void ward(FightFx.Action a) {
        long t0 = a.at();
        long ev = FightEmotes.event("vf_shield_spell");
        long t1 = t0 + (ev > 0 ? ev : 900);
        boolean sup = a.mode() == FightFx.M_SUPPORT;
        add(new Cast(a.actor(), a.mode(), t0, t1, false));
        actSfx(a.actor(), "cast", t0, 1.1f, 0.4f);
        for (UUID t : a.targets()) {
            if (sup) { add(new Support(a.actor(), t, t1)); continue; }
            WARD_BY.put(t, new By(a.actor(), System.currentTimeMillis()));
        }
    }

    /**
     * Every live and queued effect sees the outcome first. Copies are iterated so handlers that
     * queue effects cannot change a list while it is being walked.
     */
    static void onOutcome(FightFx.Outcome o) {
        for (Fx f : List.copyOf(FX)) f.outcome(o);
        for (Fx f : List.copyOf(ADD)) f.outcome(o);
        int r = o.result();
        // уже нарисовано по плану
        Mark pl = PLANNED.remove(key(o.actor(), o.target()));
        if (pl != null && (pl.res() == r || wounds(pl.res()) && wounds(r))) return;
        long now = System.currentTimeMillis();
        // A down result that comes within 3 s of a drawn hit on the same pair is the same blow
        // already shown, so it is skipped.
        Long s = r == FightFx.X_DOWN ? STRUCK.get(key(o.actor(), o.target())) : null;
        if (s != null && now - s < 3000) return;
        FightFx.Action act = FightFx.lastAction(o.actor());
        // The mode comes from the actor's last action if it is under 20 s old, else -1. With -1,
        // struck draws only barrier and ward hits and hitSfx stays silent.
        int mode = act != null && now - act.at() < 20_000 ? act.mode() : -1;
        struck(mode, o.actor(), o.target(), o.guard(), r, o.crit());
        hitSfx(mode, o.actor(), r, o.crit(), now);
    }

    static void onFree(UUID who) {
        for (Fx f : FX)
            if (f instanceof Grasp g && g.target.equals(who) && g.rel == 0) g.rel = System.currentTimeMillis();
    }

    static void onCancel(UUID actor) {
        // Cancelled effects fade themselves through their cancel handlers. Pending plan marks and
        // queued sounds for the actor are dropped too, so a later outcome is drawn fresh.
        if (actor == null) return;
        long now = System.currentTimeMillis();
        for (Fx f : FX) f.cancel(actor, now);
        for (Fx f : ADD) f.cancel(actor, now);
        String pre = actor + ">";
        // Relies on key() starting with the actor's UUID followed by ">".
        PLANNED.keySet().removeIf(k -> k.startsWith(pre));
        FightSounds.cancel(sndTag(actor));
    }

    /** Эффект попадания ближнего удара, стрелы или броска. */
    static void struck(int mode, UUID actor, UUID target, UUID guard, int res, boolean crit) {
        // Barrier and ward results are drawn for any mode; everything else only for close-range,
        // missile and thrown modes with a positive result other than bound.
        long now = System.currentTimeMillis();
        // Size 1.6 is above the 1.2 at which Barrier adds its own burst and flash, so this barrier
        // bursts; the smaller one from Ward.hit does not.
        if (res == FightFx.X_BARRIER) { add(new Barrier(target, actor, now, 1.6, 0.62)); return; }
        if (res == FightFx.X_WARD) {
            Ward w = WARDS.get(target);
            if (w != null) w.hit(actor, now);
            return;
        }
        if (!melee(mode) && !missile(mode) && mode != FightFx.M_THROW) return;
        if (res <= 0 || res == FightFx.X_BOUND) return;
        boolean prot = res == FightFx.X_PROTECT_OK || res == FightFx.X_PROTECT_HURT;
        boolean hurt = wounds(res) || res == FightFx.X_PROTECT_HURT;
        // Protected results show on the guard if one is given and loaded, else on the target. If
        // neither is loaded nothing is drawn.
        class_1657 tp = player(prot && guard != null ? guard : target);
        class_1657 ap = player(actor);
        if (tp == null) tp = player(target);
        if (tp == null) return;
        class_243 d = toward(tp, ap);
        // Trips and leg hits strike 0.5 above the feet; protection hits the guard's chest, other
        // hits the aim point (maybe the mount). The point is then moved 0.3 toward the attacker so
        // sparks start on the facing side.
        class_243 c = (mode != FightFx.M_TRIP && res != FightFx.X_LEG ? prot ? chest(tp, 1) : aim(target, tp, 1)
                : feet(tp, 1).method_1031(0, 0.5, 0)).method_1019(d.method_1021(0.3));
        // Shield blocks move the sparks to the left fist if a pose exists, 0.2 toward the
        // attacker.
        if (res == FightFx.X_SHIELD) {
            class_243 s = fist(tp, true, 1);
            if (s != null) c = s.method_1019(d.method_1021(0.2));
        }
        // Colour follows the outcome, wounding hits warm and blocks cool; crits throw 22 sparks
        // instead of 14.
        sparks(c, d, hurt ? PAL_HIT : PAL_BLOCK, crit ? 22 : 14);
        class_310 mc = class_310.method_1551();
        // A ring of 14 vanilla particles, 0.6 blocks across and half a block below the hit point,
        // spreading outward.
        if (res == FightFx.X_MOUNT_DOWN && mc.field_1713 != null) {
            for (int i = 0; i < 14; i++) {
                double a = i / 14.0 * Math.PI * 2;
                mc.field_1713.method_3056(class_2398.field_11203, c.field_1352 + Math.cos(a) * 0.6,
                        c.field_1351 - 0.5, c.field_1350 + Math.sin(a) * 0.6, Math.cos(a) * 0.06, 0.02,
                        Math.sin(a) * 0.06);
            }
        }
        if (mc.field_1713 != null) {
            if (hurt && mode == FightFx.M_MELEE)
                mc.field_1713.method_3056(class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350, 0, 0, 0);
            if (crit) mc.field_1713.method_3061(tp, class_2398.field_11205);
        }
        // STRUCK is pruned to the last 3 s, the same window onOutcome checks.
        STRUCK.values().removeIf(t -> now - t > 3000);
        // For a mounted target the key keeps the target UUID, else it uses the player actually
        // drawn (the guard on protection), matching the pair a later down outcome will name.
        STRUCK.put(key(actor, FightMounts.riderOf(target) != null ? target : tp.method_5667()), now);
        // When both are hurt, the guard gets its own sparks and journal entry, so a down outcome
        // for the guard is also skipped.
        if (res == FightFx.X_BOTH_HURT && guard != null) {
            class_1657 g = player(guard);
            if (g != null)
                sparks(chest(g, 1).method_1019(toward(g, ap).method_1021(0.3)), toward(g, ap), PAL_HIT, 10);
            STRUCK.put(key(actor, guard), now);
        }
    }

    /**
     * Runs once per frame after entities. A zero frame time or a missing buffer or matrix stack
     * skips drawing but still advances the frame clock.
     */
    static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // Frame time in seconds drives particle physics, clamped to 0.1 so a 250 ms hitch moves
        // particles as if only 0.1 s had passed.
        FDT = lastFrame == 0 ? 1 / 60.0 : class_3532.method_15350((now - lastFrame) / 1000.0, 0, 0.1);
        lastFrame = now;
        // Effects queued by callbacks since the last frame join FX here, before syncWards and
        // drawing.
        FX.addAll(ADD); ADD.clear();
        syncWards(now);
        FLASHES.removeIf(f -> now - f.t0() > 480);
        // Nothing to draw: returns before touching buffers. The aiming stance still forces drawing
        // even with empty lists.
        if (FX.isEmpty() && PARTS.isEmpty() && WARDS.isEmpty() && FLASHES.isEmpty() && !Stance.on()) return;
        class_4597 cons = ctx.consumers();
        class_4587 ms = ctx.matrixStack();
        if (cons == null || ms == null) return;
        class_243 cam = ctx.camera().method_19326();
        Quaternionf rot = ctx.camera().method_23767();
        // Camera right and up axes for facing quads and first-person offsets.
        Vector3f r = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f u = new Vector3f(0, 1, 0).rotate(rot);
        float td = ctx.tickCounter().method_60637(false);
        // The pose is pushed and popped around all drawing, so transforms set by effects do not
        // leak into later world rendering.
        ms.method_22903();
        // One draw context per frame holds the buffers, the current pose, the camera position and
        // its axes for every effect.
        FxDraw.Ctx c = FxDraw.ctx(cons, ms.method_23760(), cam, new class_243(r.x, r.y, r.z),
                new class_243(u.x, u.y, u.z));
        try {
            // Effects whose render returns false are removed during the walk; the same rule then
            // applies to wards.
            Iterator<Fx> it = FX.iterator();
            while (it.hasNext()) if (!it.next().render(c, now, td)) it.remove();
            Iterator<Ward> wi = WARDS.values().iterator();
            while (wi.hasNext()) if (!wi.next().render(c, now, td)) wi.remove();
            // Drawn every frame; it does nothing unless SpellAim reports an aim kind.
            Stance.render(c, now, td);
            for (Flash f : FLASHES) {
                double e = 1 - (now - f.t0()) / 480.0;
                // Quadratic fade over 480 ms: at 240 ms e = 0.5, so the glow is 0.25 of its
                // strength.
                floorGlow(c, f.p(), 4.5, f.k() * e * e);
            }
            parts(c, now);
            // Effects queued while drawing (barriers, splats) join now and are first drawn next
            // frame.
            FX.addAll(ADD); ADD.clear();
        } catch (Throwable t) {
            // Any error while drawing is logged only once, and effects and particles are dropped
            // so a broken effect cannot fail every frame. Wards, splats and flashes stay.
            if (!warned) {
                warned = true;
                FightFx.LOG.warn("[votivefight] \u044d\u0444\u0444\u0435\u043a\u0442 \u0437\u0430\u043a\u043b\u0438\u043d\u0430\u043d\u0438\u044f: {}",
                        t.toString());
            }
            FX.clear();
            PARTS.clear();
        }
        ms.method_22909();
    }

    /** Щиты по состоянию боя: ауры и флаг щита. */
    static void syncWards(long now) {
        // A player gets a ward if fight state lists a live aura for them, or their fx flags have
        // bit 0x200 set; that second group is kept as shield.
        Set<UUID> auras = FightState.liveAuras();
        Set<UUID> shield = new HashSet<>();
        for (UUID u : FightState.fxPeople())
            if ((FightState.fxFlags(u) & 0x200) != 0) shield.add(u);
        Set<UUID> on = new HashSet<>(auras);
        on.addAll(shield);
        for (UUID u : on) {
            Ward w = WARDS.get(u);
            // An existing ward that is not dropping is kept. A missing or dropping one is replaced
            // by a fresh ward, so a shield put back while fading appears again from the start.
            if (w != null && w.drop == 0) continue;
            // Only people in shield can get a mage thread; aura-only wards never look up WARD_BY.
            By b = shield.contains(u) ? WARD_BY.get(u) : null;
            WARDS.put(u, new Ward(u, b == null ? null : b.mage(), now));
        }
        for (Ward w : WARDS.values()) {
            // A ward whose player left both sets starts its 520 ms drop. Its WARD_BY entry is
            // removed only if recorded no later than the ward's birth, so a newer cast for the
            // same player is kept.
            if (!on.contains(w.who) && w.drop == 0) {
                w.drop = now;
                By b = WARD_BY.get(w.who);
                if (b != null && b.at() <= w.born) WARD_BY.remove(w.who);
            }
        }
    }

    // ── частицы ───────────────────────────────────────────────────────────
    enum PK {
        /**
         * frames is the number of columns in the sheet; rows is 1 for every kind here. Layer 0 is
         * cutout, 1 translucent, 2 glow; glow kinds fade linearly over their life in parts().
         */
        SMOKE(SpellFx.SMOKE, 8, 1, 1),
        SHARD(SpellFx.SHARD, 4, 1, 0),
        SPARK(SpellFx.SPARK, 4, 1, 2),
        MOTE(SpellFx.MOTE, 2, 1, 2),
        DRIP(SpellFx.DRIP, 1, 1, 0),
        RING(SpellFx.RING, 6, 1, 2),
        GLOW(SpellFx.GLOW, 4, 1, 2),
        FLASH(SpellFx.FLASH, 5, 1, 0),
        GLYPH(SpellFx.GLYPHS, 26, 1, 2),
        SPARK_W(SpellFx.SPARK_W, 4, 1, 2),
        ;
        final class_2960 tex; final int frames, rows, layer;     // 0 cut · 1 trans · 2 glow
        PK(class_2960 t, int f, int r, int l) { tex = t; frames = f; rows = r; layer = l; }
    }

    /** Частица с собственной физикой. */
    static final class Part {
        /**
         * v starts at zero, so a particle with no velocity set stays put unless pulled toward to.
         */
        PK k; class_243 p, v = class_243.field_1353; long t0, life; double size;
        double grav, drag;                       // ускорение вниз, сопротивление
        /**
         * NaN means no floor collision. Otherwise a particle at floor+0.04 either bounces, keeping
         * bounce times its vertical speed, or dies if die is set.
         */
        double floor = Double.NaN; double bounce;
        /**
         * -1 lets parts() step through the animation with age; 0 or more pins one frame, as random
         * glyphs do.
         */
        int frame = -1;                          // фикс. кадр (если >=0)
        Supplier<class_243> to; double pull;     // сходимся к цели
        float r = 1, g = 1, b = 1;               // цвет
        /**
         * Fixed per particle so each glyph twinkles out of phase with the others.
         */
        final double seed = RNG.nextDouble();
        boolean warm;                            // руны — тёплой гаммой
        Consumer<Part> die;                      // на полу: удалить и вызвать
    }

    /**
     * Creates and registers the particle in one step, starting now; callers then set its velocity,
     * physics and colour on the returned object.
     */
    static Part part(PK k, class_243 p, long life, double size) {
        Part q = new Part();
        q.k = k; q.p = p; q.t0 = System.currentTimeMillis(); q.life = life; q.size = size;
        PARTS.add(q);
        return q;
    }

    /**
     * Uniform in (-s/2, s/2): rnd(0.4) gives an offset between -0.2 and 0.2.
     */
    static double rnd(double s) { return (RNG.nextDouble() - 0.5) * s; }

    /**
     * Used as die for cast drips: when a drip reaches the floor it is replaced by a small rising
     * puff of smoke at that spot.
     */
    static final Consumer<Part> DRIP_SMOKE = q -> {
        Part s = part(PK.SMOKE, q.p, 500, 0.22);
        s.v = new class_243(0, 0.2, 0);
        s.drag = 2;
    };
    /**
     * die hook that does nothing: the drip is just removed on reaching the floor.
     */
    static final Consumer<Part> VANISH = q -> {};

    /** Цвет и мерцание руны: {r, g, b, a}. */
    static float[] rune(double seed, boolean warm, long now) {
        // Twinkle runs from 0.2 to 1.0 at 7 rad/s, phase-shifted by the seed. Above 0.92 the
        // bright colour is used, and the twinkle is also returned as alpha.
        double tw = 0.6 + 0.4 * Math.sin(now / 1000.0 * 7 + seed * 30);
        float[] c = tw > 0.92 ? warm ? WARM_HI : VIOLET_HI : warm ? WARM : VIOLET;
        return new float[]{c[0], c[1], c[2], (float) tw};
    }

    /**
     * Draws one glyph billboard from the 26-frame sheet on the glow layer, tinted and alpha-scaled
     * by rune().
     */
    static void glyph(FxDraw.Ctx c, class_243 p, double size, int fr, double seed, boolean warm, float a, long now) {
        float[] k = rune(seed, warm, now);
        FxDraw.bb(c, c.glow(GLYPHS), p, size, fr, 26, 0, 1, k[0], k[1], k[2], a * k[3]);
    }

    /**
     * Moves and draws every particle using the frame's FDT; particles whose life is over are
     * dropped before they move.
     */
    static void parts(FxDraw.Ctx c, long now) {
        double dt = FDT;
        List<Part> died = null;
        Iterator<Part> it = PARTS.iterator();
        while (it.hasNext()) {
            Part q = it.next();
            double age = (double) (now - q.t0) / q.life;
            if (age >= 1) { it.remove(); continue; }
            // A particle with a start time in the future is kept but neither moved nor drawn.
            if (age < 0) continue;
            // Gravity first, then drag as a multiplier clamped at zero: drag 2 at 1/60 s keeps
            // 0.967 of the speed per frame.
            q.v = q.v.method_1031(0, -q.grav * dt, 0).method_1021(Math.max(0, 1 - q.drag * dt));
            // Pulls toward the target by min(1, dt·pull); pull 5.5 at 60 fps covers about 9% of
            // the gap each frame.
            if (q.to != null) q.p = q.p.method_35590(q.to.get(), Math.min(1, dt * q.pull));
            q.p = q.p.method_1019(q.v.method_1021(dt));
            if (!Double.isNaN(q.floor) && q.p.field_1351 < q.floor + 0.04) {
                // Particles with a die hook are collected rather than handled here, because die
                // calls part(), which adds to PARTS during this iteration.
                if (q.die != null) {
                    it.remove();
                    if (died == null) died = new ArrayList<>();
                    died.add(q);
                    continue;
                }
                // Bounce: held at floor+0.04, horizontal speed halved, vertical speed made upward
                // and scaled by bounce.
                q.p = new class_243(q.p.field_1352, q.floor + 0.04, q.p.field_1350);
                q.v = new class_243(q.v.field_1352 * 0.5, Math.abs(q.v.field_1351) * q.bounce, q.v.field_1350 * 0.5);
            }
            // вблизи камеры — мельче
            double size = q.size;
            double dist = q.p.method_1022(c.cam);
            // Within 2 blocks of the camera the size shrinks: at 1.2 blocks the factor is
            // (1.2−0.4)/1.6 = 0.5, and it never goes below 0.2.
            if (dist < 2) size *= Math.max(0.2, (dist - 0.4) / 1.6);
            // The animation runs once over the life: a 4-frame sheet at 60% of life shows frame 2,
            // and the index is capped at the last frame.
            int fr = q.frame >= 0 ? q.frame : Math.min(q.k.frames - 1, (int) (age * q.k.frames));
            // Smoke stays opaque for the first 35% of life, then fades in sixth steps, since the
            // cutout layer cannot blend partial alpha smoothly.
            float a = q.k == PK.SMOKE
                    ? (float) (Math.round((1 - class_3532.method_15350((age - 0.35) / 0.65, 0, 1)) * 6.0) / 6.0)
                    : 1f;
            if (q.k.layer == 2) a = (float) (1 - age);
            float r = q.r, g = q.g, b = q.b;
            if (q.k == PK.GLYPH) {
                float[] k = rune(q.seed, q.warm, now);
                r = k[0]; g = k[1]; b = k[2]; a *= k[3];
            }
            class_4588 vc = q.k.layer == 0 ? c.cut(q.k.tex) : q.k.layer == 1 ? c.trans(q.k.tex) : c.glow(q.k.tex);
            FxDraw.bb(c, vc, q.p, size, fr, q.k.frames, 0, q.k.rows, r, g, b, a);
        }
        // Floor deaths run after the iterator is done, so particles they spawn join PARTS without
        // disturbing the walk.
        if (died != null) for (Part q : died) q.die.accept(q);
    }

    /** Разлёт осколков, дыма и искр из точки. */
    static void burst(class_243 p, int n, double speed, int smoke, int sparks) {
        // Shards fly in random directions across a sphere (u is the vertical component) with an
        // upward bias, then fall under gravity 16 and bounce on the floor found under the burst
        // point.
        double fl = floorBelow(p);
        for (int i = 0; i < n; i++) {
            double u = RNG.nextDouble() * 2 - 1, an = RNG.nextDouble() * Math.PI * 2;
            double s = Math.sqrt(1 - u * u), v = speed * (0.45 + RNG.nextDouble() * 0.75);
            Part q = part(PK.SHARD, p, 700 + RNG.nextInt(700), 0.08 + RNG.nextDouble() * 0.07);
            q.v = new class_243(Math.cos(an) * s * v, (u * 0.8 + 0.35) * v, Math.sin(an) * s * v);
            q.grav = 16; q.drag = 0.6; q.floor = fl; q.bounce = 0.35;
        }
        for (int i = 0; i < smoke; i++) {
            // Smoke puffs spread mostly sideways with a little lift and heavy drag, so they stop
            // near the burst.
            double an = RNG.nextDouble() * Math.PI * 2, v = 0.8 + RNG.nextDouble() * 1.6;
            Part q = part(PK.SMOKE, p.method_1031(rnd(0.25), rnd(0.25), rnd(0.25)), 560 + RNG.nextInt(360),
                    0.3 + RNG.nextDouble() * 0.2);
            q.v = new class_243(Math.cos(an) * v, 0.3 + RNG.nextDouble() * 0.8, Math.sin(an) * v);
            q.drag = 2.2;
        }
        for (int i = 0; i < sparks; i++) {
            double u = RNG.nextDouble() * 2 - 1, an = RNG.nextDouble() * Math.PI * 2;
            // Sparks fly 1.3 times the shard speed in a uniform sphere, with no gravity but drag
            // 4.
            double s = Math.sqrt(1 - u * u), v = speed * 1.3;
            Part q = part(PK.SPARK, p, 260 + RNG.nextInt(200), 0.16);
            q.v = new class_243(Math.cos(an) * s * v, u * v, Math.sin(an) * s * v);
            q.drag = 4;
        }
    }

    /** Цветные искры удара, отброшенные по направлению d. */
    static void sparks(class_243 c, class_243 d, float[][] pal, int n) {
        // Each spark gets a random sphere direction at 2–5.5 blocks/s, a fixed 1.6 upward kick and
        // 1.5 along d, so the spray leans away from the attacker.
        for (int i = 0; i < n; i++) {
            double an = RNG.nextDouble() * Math.PI * 2, u = RNG.nextDouble() * 2 - 1;
            double s = Math.sqrt(1 - u * u), v = 2 + RNG.nextDouble() * 3.5;
            Part q = part(PK.SPARK_W, c, 250 + RNG.nextInt(350), 0.1 + RNG.nextDouble() * 0.06);
            q.v = new class_243(Math.cos(an) * s * v, u * v * 0.7 + 1.6, Math.sin(an) * s * v)
                    .method_1019(d.method_1021(1.5));
            q.grav = 9; q.drag = 2.5;
            float[] col = pal[i % pal.length];
            q.r = col[0]; q.g = col[1]; q.b = col[2];
        }
    }

    /** Верх ближайшего твёрдого блока под точкой (до 6 блоков вниз). */
    static double floorBelow(class_243 p) {
        // Checks the block containing p and up to five below it; returns the top of the first
        // non-empty collision shape, else 1.2 below p.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return p.field_1351 - 1.2;
        class_2338.class_2339 bp = new class_2338.class_2339();
        for (int dy = 0; dy < 6; dy++) {
            bp.method_10103(class_3532.method_15357(p.field_1352), class_3532.method_15357(p.field_1351) - dy,
                    class_3532.method_15357(p.field_1350));
            class_265 sh = mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp);
            if (!sh.method_1110()) return bp.method_10264() + sh.method_1105(class_2350.class_2351.field_11052);
        }
        return p.field_1351 - 1.2;
    }

    /**
     * True when p lies inside its block's collision shape, below the shape's top; only the top is
     * compared, not the sides.
     */
    static boolean solid(class_243 p) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        class_2338 bp = class_2338.method_49638(p);
        class_265 sh = mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp);
        return !sh.method_1110() && p.field_1351 - bp.method_10264() < sh.method_1105(class_2350.class_2351.field_11052);
    }

    /**
     * Packed light of the block at p; without a world the full-bright value is used.
     */
    static int lightAt(class_243 p) {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 == null ? FxDraw.FULL : class_761.method_23794(mc.field_1687, class_2338.method_49638(p));
    }

    static final List<Splat> SPLATS = new ArrayList<>();

    record Splat(class_243 p, double size, int variant, long t0) {}

    /** Клякса на полу. */
    static void splat(class_243 p, double size) {
        // The variant picks one of 4 frames in the splat sheet. The shared SPLAT_FX is queued
        // again; add() ignores it if it is already live or queued.
        SPLATS.add(new Splat(p, size, RNG.nextInt(4), System.currentTimeMillis()));
        add(SPLAT_FX);
    }

    /**
     * One effect draws every splat: each stays opaque for 3.2 s, fades over the next 2 s and is
     * gone after 5.2 s. When the list empties the effect returns false and is dropped until the
     * next splat() adds it back.
     */
    static final Fx SPLAT_FX = new Fx() {
        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            SPLATS.removeIf(s -> now - s.t0() > 5200);
            for (Splat s : SPLATS) {
                float a = (float) (1 - class_3532.method_15350((now - s.t0() - 3200) / 2000.0, 0, 1));
                FxDraw.decal(c, c.trans(SPLAT), s.p().method_1031(0, 0.035, 0), s.size(), s.variant(), 4, 0, 1, a);
            }
            return !SPLATS.isEmpty();
        }
    };

    /** Отложенный запуск в момент at (если действие не отменено). */
    static final class Later implements Fx {
        /**
         * Runs its action once when render sees the time reach at. A cancel for the same actor
         * marks it dead first, so the action never runs.
         */
        final UUID actor; final long at; final Runnable run; boolean dead;
        Later(UUID actor, long at, Runnable run) { this.actor = actor; this.at = at; this.run = run; }

        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            if (dead) return false;
            // A run time more than 20 s away is given up on at once rather than held.
            if (now < at) return at - now < 20_000;
            run.run();
            return false;
        }

        @Override public void cancel(UUID a, long now) { if (a.equals(actor)) dead = true; }
    }

    // ── каст: круг под ногами и эффект в руках до выпуска ────────────────
    static final class Cast implements Fx {
        /**
         * t0 is when the cast starts and t1 when the spell is released; mass switches the orb to
         * the larger one held above both hands.
         */
        final UUID actor; final int mode; final long t0, t1; final boolean mass;
        class_243 orbAt;                         // где висит орб — оттуда вылетает снаряд
        boolean released; boolean sfx; long cancel;

        Cast(UUID a, int m, long t0, long t1, boolean mass) {
            actor = a; mode = m; this.t0 = t0; this.t1 = t1; this.mass = mass;
        }

        /**
         * Only the first cancel time is kept; later cancels do not restart the fade.
         */
        @Override public void cancel(UUID a, long now) { if (a.equals(actor) && cancel == 0) cancel = now; }

        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            class_1657 p = player(actor);
            // Hand effects end 120 ms after release, or sooner at a cancel; the floor sigil then
            // fades over 450 ms (300 ms when cancelled).
            long end = cancel > 0 ? Math.min(t1 + 120, cancel) : t1 + 120;
            // If the caster is not loaded the effect lingers 500 ms past its end so it can resume
            // if they load.
            if (p == null) return now < end + 500;
            // Casts scheduled ahead wait at most 20 s and are dropped if cancelled first.
            if (now < t0) return cancel == 0 && t0 - now < 20_000;

            // Cast progress 0..1 from t0 to t1, guarded against a zero-length cast.
            double u = class_3532.method_15350((double) (now - t0) / Math.max(1, t1 - t0), 0, 1);
            float fade = (float) class_3532.method_15350((double) (now - end) / (cancel > 0 ? 300 : 450), 0, 1);
            if (fade >= 1) return false;
            class_243 f = feet(p, td);

            // магический круг под ногами (не в первом лице)
            if (!firstPerson(p)) {
                // The sigil opens over 300 ms with a cubic ease, cycles 8 frames at 278 ms each
                // and switches to its second row in the last 10% before release.
                double rev = class_3532.method_15350((double) (now - t0) / 300, 0, 1);
                int fr = (int) (now / 278 % 8);
                FxDraw.sigil(c, c.trans(SIGIL), f.method_1031(0, 0.04, 0),
                        2.25, 1 - Math.pow(1 - rev, 3.0), fr, 8, u > 0.9 ? 1 : 0, 2, 1f - fade);
            }
            // Past the end only the fading sigil is left; hand effects, glows and the release
            // flash are skipped.
            if (now > end) return true;                     // после выпуска гаснет только круг

            // In first person the hand effects sit near the camera, so they are drawn at 0.3
            // scale.
            double k = firstPerson(p) ? 0.3 : 1.0;          // в первом лице — мельче
            class_243 rh = palm(p, false, td, c), lh = palm(p, true, td, c);
            // Midpoint between the palms, where floor glows and the fallback release point go.
            class_243 mid = rh.method_35590(lh, 0.5);
            boolean warm = mode == FightFx.M_SUPPORT;
            switch (mode) {
                // руны вокруг ладоней
                case FightFx.M_MASS_DEFENSE, FightFx.M_SUPPORT -> {
                    // Five glyphs circle the hands, alternating left and right, with frames
                    // (i·7+3) mod 26 so each keeps its own symbol.
                    for (int i = 0; i < 5; i++) {
                        double an = now / 340.0 + i * Math.PI * 2 / 5;
                        double R = 0.3 * k;
                        class_243 h = i % 2 == 0 ? lh : rh;
                        glyph(c, h.method_1031(Math.cos(an) * R, Math.sin(an * 1.3) * R * 0.5, Math.sin(an) * R),
                                0.16 * k, (i * 7 + 3) % 26, i * 0.37, warm, 0.9f, now);
                    }
                    // About 15 rising glyphs per second appear on a 0.95 ring at the feet, except
                    // in first person.
                    if (!firstPerson(p) && chance(15))
                        // руны поднимаются по кругу у ног
                        { double an = RNG.nextDouble() * Math.PI * 2;
                          Part q = part(PK.GLYPH, f.method_1031(Math.cos(an) * 0.95,
                                  0.1, Math.sin(an) * 0.95), 900, 0.2);
                          q.v = new class_243(0, 0.9, 0); q.frame = RNG.nextInt(26); q.warm = warm; }
                    if (warm) warmGlow(c, mid, 3.6, 0.3 + 0.5 * u);
                    else floorGlow(c, mid, 3.6, 0.3 + 0.5 * u);
                }
                // тьма капает и дымит с ладоней
                case FightFx.M_CONTROL, FightFx.M_MASS_CONTROL -> {
                    for (class_243 h : new class_243[]{rh, lh}) {
                        // About 21 drips per second per hand; each falls onto the caster's feet
                        // level and turns into smoke there.
                        if (chance(21))
                            { Part q = part(PK.DRIP, h.method_1031(rnd(0.12 * k), 0, rnd(0.12 * k)), 900, 0.09 * k);
                              q.v = new class_243(0, -0.5, 0); q.grav = 14; q.floor = floorY(p, td);
                              q.die = DRIP_SMOKE; }
                        // About 18 smoke puffs per second per hand, drifting down and slowing.
                        if (chance(18)) { Part q = part(PK.SMOKE, h, 520, 0.28 * k);
                              q.v = new class_243(rnd(0.4), -0.4, rnd(0.4)); q.drag = 2; }
                    }
                    // Glow grows from 0.2 to 0.6 as the cast nears release.
                    floorGlow(c, mid, 3.2, 0.2 + 0.4 * u);
                }
                case FightFx.M_MAGIC, FightFx.M_MASS -> {
                    // орб растёт: обычный — в правой руке, массовый — над руками
                    class_243 o = mass
                            ? firstPerson(p)
                                ? c.cam.method_1019(p.method_5828(td).method_1021(1.0)).method_1031(0, 0.35, 0)
                                : mid.method_1031(0, 0.45 + 0.25 * u, 0)
                            : rh;
                    // Saved so the bolts start from the orb's last drawn position.
                    orbAt = o;
                    // The orb sheet has 3 rows used as growth stages: u below 0.4, below 0.8, then
                    // the rest.
                    int row = u < 0.4 ? 0 : u < 0.8 ? 1 : 2;
                    // A single orb grows from 0.3 to 0.75, a mass orb from 0.3 to 1.05, both times
                    // the first-person scale.
                    double size = (mass ? 0.3 + 0.75 * u : 0.3 + 0.45 * u) * k;
                    FxDraw.bb(c, c.cut(ORB), o, size, (int) (now / 90 % 8), 8, row, 3, 1f);
                    // Three shards orbit the mass orb, drawing in from 0.55 to 0.35 as the cast
                    // finishes.
                    if (mass) for (int i = 0; i < 3; i++) {       // осколки кружат вокруг орба
                        double an = now / 260.0 + i * Math.PI * 2 / 3;
                        double R = (0.55 - 0.2 * u) * k;
                        FxDraw.bb(c, c.cut(SHARD), o.method_1031(Math.cos(an) * R,
                                Math.sin(now / 300.0 + i) * 0.1 * k,
                                Math.sin(an) * R), 0.12 * k, 0, 4, 0, 1, 1f);
                    }
                    // искры стягиваются к орбу
                    if (chance(mass ? 48 : 30)) gather(o, (mass ? 1.1 : 0.7) * k, k);
                    // The mass orb's glow is wider and grows to 1.0 instead of 0.75.
                    floorGlow(c, o, mass ? 4.0 : 3.2, mass ? 0.3 + 0.7 * u : 0.2 + 0.55 * u);
                }
                default -> { }
            }

            // вспышка выпуска — один раз
            if (!released && now >= t1 && cancel == 0) {
                // Release fires once, on the first frame at or after t1, and only if not
                // cancelled.
                released = true;
                // Falls back to the hand midpoint for modes that never set orbAt.
                class_243 o = orbAt != null ? orbAt : mid;
                // Support releases a small warm spark spray; other modes get a glow, ring, six
                // sparks and a floor flash.
                if (warm) {
                    sparks(o, class_243.field_1353, PAL_WARM, 8);
                } else {
                    part(PK.GLOW, o, 130, 0.9 * k);
                    part(PK.RING, o, 280, 1.3 * k);
                    for (int i = 0; i < 6; i++) {
                        Part q = part(PK.SPARK, o, 240, 0.16 * k);
                        q.v = new class_243(rnd(9), rnd(9), rnd(9)).method_1021(k); q.drag = 5;
                    }
                    flash(o, mass ? 1.6 : 1.1);
                }
                // Only unplanned magic casts play launch here; planned() already queued that sound
                // for the launch time.
                if (sfx && (mode == FightFx.M_MAGIC || mode == FightFx.M_MASS))
                    fxSfx(o, "spell_launch", 1f, 0.5f);
            }
            return true;
        }
    }

    /** Частица со сферы радиуса R, стягивающаяся к точке o.
     *  k — масштаб; мелким эффектам — без искр. */
    static void gather(class_243 o, double R, double k) {
        // Starts a particle at a random point on a sphere of radius 0.7–1.2 × R and pulls it
        // toward o with pull 5.5. Only at scale k ≥ 0.5 do a quarter of them become sparks; the
        // rest are motes.
        double u = RNG.nextDouble() * 2.0 - 1.0, an = RNG.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1.0 - u * u), r = R * (0.7 + RNG.nextDouble() * 0.5);
        boolean sp = k >= 0.5 && RNG.nextDouble() < 0.25;
        Part q = part(sp ? PK.SPARK : PK.MOTE,
                o.method_1031(Math.cos(an) * s * r, u * r, Math.sin(an) * s * r),
                380, (sp ? 0.1 : 0.06) * k);
        // The supplier returns this fixed point, so later movement of the orb is not followed.
        q.to = () -> o;
        q.pull = 5.5;
    }

    // ── снаряд заклинания: летит к цели по волнистой дуге ───────────────
    static final class Bolt implements Fx {
        /**
         * k is the bolt's fan offset from onAction or planned: it spreads mass bolts sideways and
         * shifts their spiral phase.
         */
        final UUID actor, target; final Cast cast; final double k;
        /**
         * origin is fixed on the first flight frame; pass is the miss side once chosen.
         */
        class_243 origin, last, pass;                // last — последняя нарисованная точка
        /**
         * launch and arrive bound the flight; dead is the impact or pop time, held when it began
         * waiting at the target, cancel the cancel time.
         */
        long launch, arrive, dead, held, cancel;     // held — когда повис в ожидании исхода
        FightFx.Outcome out;                         // исход с сервера
        FightFx.Plan plan;                           // план таймлайна
        final Deque<class_243> hist = new ArrayDeque<>();
        final Deque<Long> histT = new ArrayDeque<>();
        long smokeAt;
        Bolt(UUID a, UUID t, Cast c, double k) { actor = a; target = t; cast = c; this.k = k; }

        /**
         * Only the first outcome for this actor and target is kept.
         */
        @Override public void outcome(FightFx.Outcome o) {
            if (out == null && o.actor().equals(actor) && o.target().equals(target)) out = o;
        }

        @Override public void cancel(UUID a, long now) {
            // A bolt that has already struck ignores cancels and finishes its fade.
            if (a.equals(actor) && dead == 0 && cancel == 0) cancel = now;
        }

        /**
         * A positive plan result wins over the server outcome, and 0 means no result yet.
         */
        int result() { return plan != null && plan.result() > 0 ? plan.result()
                : out == null ? 0 : out.result(); }
        boolean crit() { return plan != null && plan.crit()
                || out != null && out.crit(); }
        /** Видимость снаряда, повисшего без исхода: гаснет за 0.35 с. */
        double holdShow(long now) {
            // Only planned bolts fade while held, over 350 ms, since their plan should already
            // have held the result; unplanned bolts stay fully visible while waiting.
            return held == 0 || plan == null ? 1 : 1 - class_3532.method_15350((now - held) / 350.0, 0, 1);
        }

        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            // Fade-outs after a hit or after a cancel are both limited to about 300 ms.
            if (dead > 0 && now - dead > 260) return false;
            // A bolt cancelled before its first flight frame has no position and is removed at
            // once.
            if (cancel > 0 && (origin == null || now - cancel > 300)) return false;
            // The bolt waits inside its cast until release, for at most 20 s after the cast began.
            if (now < cast.t1) return now - cast.t0 < 20_000;
            class_1657 tp = player(target), ap = player(actor);
            if (tp == null) return false;

            boolean fp = ap != null && firstPerson(ap);
            // The start point is chosen once: near the camera in first person, else the cast orb,
            // else the caster's right palm, else the target itself if the caster is not loaded.
            if (origin == null) {                                // первый кадр полёта
                origin = fp ? c.cam.method_1019(ap.method_5828(td)).method_1019(c.right.method_1021(0.12))
                            .method_1020(c.up.method_1021(0.1))
                        : cast.orbAt != null ? cast.orbAt
                        : ap != null ? palm(ap, false, td, c)
                        : aim(target, tp, td);
                launch = now;
                // Planned bolts arrive at the planned impact but take at least 120 ms; unplanned
                // ones take 450 ms.
                arrive = plan != null ? Math.max(now + 120, plan.impact()) : now + 450;
            }
            int res = result();
            class_243 to = aim(target, tp, td);
            if (res == FightFx.X_DODGE) {                                    // промах — пролёт сбоку от цели
                // The miss side is fixed on the first miss frame, so the bolt does not swap sides
                // as the target turns.
                if (pass == null) pass = passSide(tp, to.method_1020(origin),
                        plan != null && plan.sideLeft(), td);
                to = to.method_1019(pass.method_1021(0.5));
            }
            class_243 dir = to.method_1020(origin);
            double D = Math.max(0.01, dir.method_1033());
            dir = dir.method_1021(1 / D);
            // s is a horizontal vector across the flight and u2 is the cross of s and dir; path()
            // uses them as the sideways and upward axes for fan and arc.
            class_243 s = new class_243(-dir.field_1350, 0, dir.field_1352).method_1029(),
                 u2 = s.method_1036(dir);
            // остановка перед барьером или щитом
            double stop = res == FightFx.X_BARRIER ? 0.62 : res == FightFx.X_WARD ? 0.8 : 0;
            // w is flight progress. It keeps rising past 1 so a missed bolt can carry on beyond
            // the target.
            double T = Math.max(1, arrive - launch), w = (now - launch) / T;
            double show = 1.0;

            class_243 p;
            // States in order: already hit (hold the last point), cancelled (freeze and fade), in
            // flight, miss overshoot, no result yet (hover) and hit.
            if (dead > 0) {
                p = last;
            } else if (cancel > 0) {
                p = last != null ? last : path(dir, s, u2, D, stop, Math.min(1, w));
                show = holdShow(now) * (1 - class_3532.method_15350((now - cancel) / 300.0, 0, 1));
            } else if (w < 1) {
                // In flight a small random jitter and a 90 ms bob are added to the smooth path.
                p = path(dir, s, u2, D, stop, w)
                        .method_1031(rnd(0.03), Math.sin(now / 90.0) * 0.025, rnd(0.03));
            } else if (res == FightFx.X_DODGE) {
                // промах летит дальше, пока не пройдёт 8 блоков или не упрётся в блок
                p = path(dir, s, u2, D, stop, w);
                // A miss carries on until it is 8 blocks past the target or enters a block, then
                // pops.
                if ((w - 1) * D > 8 || solid(p)) { pop(p); dead = now; last = p; }
            } else if (res == 0) {
                // исхода ещё нет — висим у цели
                if (held == 0) held = now;
                // With no outcome after HOLD the bolt is dropped without an impact.
                if (now - held > HOLD) return false;
                p = path(dir, s, u2, D, stop, 1)
                        .method_1031(rnd(0.03), Math.sin(now / 90.0) * 0.025, rnd(0.03));
                show = holdShow(now);
            } else {
                p = path(dir, s, u2, D, stop, 1);
                // A planned bolt that faded while held would otherwise draw its old trail at full
                // strength, so the trail is cleared before the impact.
                if (holdShow(now) < 1) { hist.clear(); histT.clear(); }
                // Impact effects run once, because dead is set on the same frame and the first
                // branch handles every later frame.
                impact(p, tp, res, td);
                dead = now; last = p;
            }
            // last follows the bolt only while it moves; after a hit or cancel it keeps the freeze
            // point.
            if (dead == 0 && cancel == 0) last = p;
            // след — последние 260 мс позиций
            hist.addFirst(p); histT.addFirst(now);
            // The trail keeps positions from the last 260 ms, but never fewer than two points, so
            // a ribbon can always be drawn.
            while (hist.size() > 2 && now - histT.peekLast() > 260)
                { hist.removeLast(); histT.removeLast(); }
            // в первом лице у самой камеры — мельче
            double sk = show * (fp && now - launch < 150
                    ? class_3532.method_15350(p.method_1022(c.cam) / 1.5, 0.3, 1) : 1);
            // In first person the bolt is drawn smaller while it is within 1.5 blocks of the
            // camera, down to 0.3 scale, during its first 150 ms.
            float fade = dead > 0
                    ? (float) (1 - class_3532.method_15350((now - dead) / 260.0, 0, 1))
                    : (float) show;
            // The trail tapers from head to tail; a copy is passed so the renderer never sees the
            // deque change.
            FxDraw.ribbon(c, c.trans(TRAIL), new ArrayList<>(hist), u -> 0.34 * sk * (1 - u) * (1 - u * 0.3),
                    (int) (now / 70 % 4), 4, 0, 2, fade);
            // After the hit or once nearly invisible, only the trail is drawn, with no orb, shards
            // or smoke.
            if (dead > 0 || sk < 0.02) return true;
            FxDraw.bb(c, c.cut(ORB), p, 0.72 * sk,
                    (int) (now / 90 % 8), 8, 1, 3, 1f);
            // Three shards orbit the bolt in the plane across its flight.
            for (int i = 0; i < 3; i++) {
                double an = now / 110.0 + i * Math.PI * 2 / 3;
                FxDraw.bb(c, c.cut(SHARD), p.method_1019(s.method_1021(Math.cos(an) * 0.36 * sk))
                        .method_1019(u2.method_1021(Math.sin(an) * 0.36 * sk)), 0.1 * sk, 0, 4, 0, 1, 1f);
            }
            // Smoke is added at most every 46 ms, about 22 times per second, and only while the
            // bolt is more than half visible; half the time a mote is added too.
            if (show > 0.5 && now - smokeAt > 46) {
                smokeAt = now;
                Part q = part(PK.SMOKE, p.method_1031(rnd(0.2), rnd(0.2), rnd(0.2)), 300 + RNG.nextInt(140), 0.26);
                q.v = new class_243(rnd(0.6), 0.2, rnd(0.6)); q.drag = 1.5;
                if (RNG.nextBoolean()) {
                    Part m = part(PK.MOTE, p.method_1031(rnd(0.4), rnd(0.4), rnd(0.4)), 360, 0.07);
                    m.v = new class_243(rnd(1.2), rnd(1.2), rnd(1.2)); m.drag = 3;
                }
            }
            floorGlow(c, p, 3.4, 0.75 * show);
            return true;
        }

        /**
         * Point at progress w: straight along dir toward the stop point, plus a spiral that
         * shrinks to 0 at the target, a sideways fan of k × 1.4 at mid-flight, and a lift of 5% of
         * the distance there. A bolt with k=1 over D=10 passes 1.4 to the side and 0.5 up at
         * w=0.5.
         */
        class_243 path(class_243 dir, class_243 s, class_243 u2, double D, double stop, double w) {
            double ww = Math.min(1, w), env = Math.sin(Math.PI * ww);
            double sp = (1 - ww) * 0.14;            // спираль, затухающая к цели
            double ph = ww * Math.PI * 4 + k;
            class_243 b = origin.method_1019(dir.method_1021((D - stop) * w))
                    // массовые снаряды расходятся веером
                    .method_1019(s.method_1021(Math.cos(ph) * sp + k * 1.4 * env))
                    // и поднимаются дугой
                    .method_1019(u2.method_1021(Math.sin(ph) * sp + env * D * 0.05));
            // Past the target the bolt drops by 3(w−1)²: at w = 1.5 that is 0.75 blocks.
            if (w > 1) b = b.method_1031(0, -(w - 1) * (w - 1) * 3, 0);   // за целью — падение
            return b;
        }

        /**
         * Hits on a guard are drawn at the guard's chest when the server outcome names one;
         * otherwise at the target's aim point, 0.3 toward the caster.
         */
        void impact(class_243 p, class_1657 tp, int res, float td) {
            boolean prot = res == FightFx.X_PROTECT_HURT || res == FightFx.X_PROTECT_OK;
            class_1657 at = prot && out != null ? player(out.guard()) : tp;
            if (at == null) at = tp;
            class_243 cc = (at == tp ? aim(target, at, td) : chest(at, td))
                    .method_1019(toward(at, player(actor)).method_1021(0.3));
            // Wounds get a flash, glow, ring, a large burst, a floor flash and a splat at the
            // feet. Shield or protected blocks get a small burst and ring, and other results draw
            // nothing here.
            if (wounds(res) || res == FightFx.X_PROTECT_HURT) {
                boolean crit = crit();
                part(PK.FLASH, cc, 320, crit ? 1.8 : 1.5);
                part(PK.GLOW, cc, 150, 1.6);
                part(PK.RING, cc, 380, 2.4);
                burst(cc, crit ? 30 : 22, crit ? 9 : 7, 5, 7);
                flash(cc, crit ? 1.8 : 1.35);
                splat(feet(at, td), 1.7);
            } else if (res == FightFx.X_SHIELD || res == FightFx.X_PROTECT_OK) {
                burst(cc, 8, 4, 2, 6); part(PK.RING, cc, 280, 1.1);
            }
        }
    }

    /** Снаряд лопнул: осколки, кольцо, клякса у пола и звук. */
    static void pop(class_243 p) {
        // Shards, a ring, a floor flash and a fizzle sound. A splat is added only when the pop is
        // within 0.6 of the floor.
        burst(p, 10, 4.5, 4, 4);
        part(PK.RING, p, 300, 1.2);
        double fl = floorBelow(p);
        if (p.field_1351 - fl < 0.6)
            splat(new class_243(p.field_1352, fl, p.field_1350), 1.1);
        flash(p, 1.2);
        fxSfx(p, "spell_fizzle", 1f, 0.35f);
    }

    // ── стрелы и трезубцы ───────────────────────────────────────────────
    static final class_2960 ARROW =
            class_2960.method_60656("textures/entity/projectiles/arrow.png");
    /**
     * Built on first use from the loaded trident model layer and reused after that.
     */
    private static class_613 tridentModel;

    /**
     * An arrow or trident along a shallow arc. The plan gives timing, result and miss side; a
     * server outcome can supply the result only when the plan had none.
     */
    static final class Arrow implements Fx {
        final UUID actor, target; final long launch, arrive; final boolean trident, left;
        int res; UUID guard;                            // plan arrives first, hit corrects
        class_243 origin, pos, dir, vel, pass;          // vel != null — ещё летит после попадания
        long done, held, cancel; boolean tumble, waiting;
        Stick stick;
        Arrow(UUID a, UUID t, FightFx.Plan p, boolean trident) {
            // A flight always takes at least 120 ms, even if the plan puts impact at or before
            // launch.
            actor = a; target = t; launch = p.launch(); arrive = Math.max(launch + 120, p.impact());
            res = p.result(); this.trident = trident; left = p.sideLeft();
        }
        @Override public void outcome(FightFx.Outcome o) {
            if (res == 0 && o.actor().equals(actor) && o.target().equals(target))
                { res = o.result(); guard = o.guard(); }
        }
        @Override public void cancel(UUID a, long now) {
            // A cancel counts only while the arrow is flying or waiting at the target; a stuck or
            // falling arrow stays.
            if (a.equals(actor) && cancel == 0 && (done == 0 || waiting))
                cancel = now;
        }
        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            if (cancel > 0) {
                // A cancelled arrow freezes and fades over 300 ms. Unfired or waiting ones vanish
                // at once.
                float a = 1f - (now - cancel) / 300f;
                if (a <= 0 || pos == null || waiting) return false;
                draw(c, pos, dir, a); return true;
            }
            if (now < launch) return launch - now < 20_000;
            class_1657 tp = player(target), ap = player(actor);
            if (tp == null) return false;
            if (origin == null)
                origin = ap != null ? bowHand(ap, tp, td, c) : chest(tp, td);
            // When a late result arrives the arrow lands now, moved to where the target is.
            if (waiting) {                      // ждали исхода у цели
                if (res == 0) return now - held < HOLD;
                waiting = false;
                land(now, td, tp, true);
            }
            if (done > 0) return after(c, now, td);
            // Leg hits aim 0.6 above the feet, everything else at the chest.
            class_243 to = res == FightFx.X_LEG ? feet(tp, td).method_1031(0, 0.6, 0) : chest(tp, td);
            class_243 D = to.method_1020(origin);
            double len = Math.max(0.01, D.method_1033());
            class_243 n = D.method_1021(1 / len);
            // The arrow stops short by the shield it meets: 1.0 for a barrier, 1.2 for a ward,
            // 0.75 for a held shield, else 0.4 as the tip goes in.
            double stop = res == FightFx.X_BARRIER ? 1.0 : res == FightFx.X_WARD ? 1.2 : res == FightFx.X_SHIELD ? 0.75 : 0.4;
            class_243 aim = to;
            if (res == FightFx.X_DODGE) {             // промах — мимо цели сбоку
                if (pass == null) pass = passSide(tp, n, left, td);
                aim = to.method_1019(pass.method_1021(0.55));
            }
            aim = aim.method_1020(n.method_1021(stop));
            double T = arrive - launch;
            double w = class_3532.method_15350((now - launch) / T, 0, 1);
            // The arc peaks at 5% of the distance: over 20 blocks the arrow rises 1 block at w =
            // 0.5, since 4·h·w(1−w) is at most h.
            double h = 0.05 * len;          // высота дуги
            pos = origin.method_35590(aim, w).method_1031(0, 4 * h * w * (1 - w), 0);
            // The heading follows the arc's slope, tipping from up to down past the midpoint.
            dir = aim.method_1020(origin).method_1031(0, 4 * h * (1 - 2 * w), 0).method_1029();

            if (w >= 1) {
                // With no result at arrival the arrow waits at the target until an outcome comes
                // or HOLD runs out.
                if (res == 0) { waiting = true; held = now; return true; }
                land(now, td, tp, false);
                return after(c, now, td);
            }
            draw(c, pos, dir, 1f);
            return true;
        }

        /** Исход у цели: пролёт, отскок, падение трезубца или застревание. */
        void land(long now, float td, class_1657 tp, boolean late) {
            done = now;
            // Flight speed, distance over at least 0.12 s, scales the pass-through, rebound and
            // trident recoil.
            double speed = origin.method_1022(chest(tp, td))
                    / Math.max(0.12, (arrive - launch) / 1000.0);
            boolean prot = res == FightFx.X_PROTECT_OK || res == FightFx.X_PROTECT_HURT;
            class_1657 who = prot && player(guard) != null ? player(guard) : tp;
            // Late landings and guard hits move the arrow to the chest of whoever takes it, 0.75
            // short on a protect-OK block and 0.4 otherwise.
            if (late || who != tp) {
                class_243 to = chest(who, td), n = to.method_1020(origin);
                n = n.method_1027() < 1e-6 ? dir : n.method_1029();
                pos = to.method_1020(n.method_1021(res == FightFx.X_PROTECT_OK ? 0.75 : 0.4));
                dir = n;
            }
            // A miss keeps flying at full speed past the target.
            if (res == FightFx.X_DODGE) { vel = dir.method_1021(speed); return; }
            // Any non-wounding result bounces back and up with a random sideways kick and tumbles.
            if (!wounds(res) && res != FightFx.X_PROTECT_HURT) {      // отскок
                tumble = true;
                class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
                vel = dir.method_1021(-0.2 * speed).method_1019(side.method_1021(rnd(6))).method_1031(0, 3.2, 0);
                return;
            }
            // A wounding trident recoils and drops instead of sticking.
            if (trident) {
                tumble = true;
                vel = dir.method_1021(-0.06 * speed).method_1031(0, 1.4, 0);
                return;
            }
            // A wounding arrow sticks in the body of whoever was hit.
            stick = new Stick(who, pos, dir, td);
        }

        boolean after(FxDraw.Ctx c, long now, float td) {
            long age = now - done;
            if (stick != null) {
                class_1657 w = player(stick.who);
                // Stuck arrows last 6.5 s, or 2.5 s when fxFlags for that player have any bit in
                // 0x4800 set.
                boolean down = (FightState.fxFlags(stick.who) & 0x4800) != 0;
                if (w == null || age > (down ? 2500 : 6500)) return false;
                // Not drawn in the wearer's own first-person view, but kept.
                if (firstPerson(w)) return true;
                class_243[] s = stick.at(w, td);
                draw(c, s[0], s[1], 1f);
                return true;
            }
            // Loose arrows and tridents are dropped 3.2 s after landing.
            if (age > 3200) return false;
            if (vel != null) fall(now);
            draw(c, pos, dir, 1f);
            return true;
        }

        /**
         * Gravity of 20 blocks/s² on the remaining velocity; vel becomes null once the item rests.
         */
        void fall(long now) {
            double dt = FDT;
            vel = vel.method_1031(0, -20.0 * dt, 0);
            class_243 np = pos.method_1019(vel.method_1021(dt));
            if (tumble) {                               // кувыркается до пола
                double fl = floorBelow(np);
                dir = dir.method_1024((float) (dt * (trident ? 6 : 9)))
                        .method_1031(0, Math.sin(now / 60.0) * 0.4, 0).method_1029();
                // A tumbling item spins until it reaches the floor below it, then lies flat with a
                // slight tilt.
                if (np.field_1351 <= fl + 0.05) { np = new class_243(np.field_1352, fl + 0.05, np.field_1350); vel = null; dir = new class_243(dir.field_1352, .05, dir.field_1350).method_1029(); }
            } else {
                dir = vel.method_1029();                // по касательной к траектории
                // A miss stops when 0.4 ahead of its tip is solid, or after 1.5 s.
                if (solid(np.method_1019(dir.method_1021(0.4))) || now - done > 1500) vel = null;
            }
            pos = np;
        }
        void draw(FxDraw.Ctx c, class_243 p, class_243 d, float a) {
            // Tridents are drawn only while alpha is above 0.5, because the model is drawn without
            // alpha.
            if (!trident) { drawArrow(c, p, d, a, lightAt(p)); return; }
            if (a > 0.5) drawTrident(c, p, d, lightAt(p));
        }
    }

    /** Стрела в теле: привязка к позе тела, без позы — к повороту корпуса. */
    static final class Stick {
        /**
         * rel and rd are the offset from the feet and the direction at impact, with yaw0 the body
         * yaw then; lp and ld are the same in body-part space, only when a pose existed.
         */
        final UUID who; final class_243 rel, rd; final float yaw0;
        Vector3f lp, ld;                // точка и направление в системе тела
        Stick(class_1657 t, class_243 at, class_243 d, float td) {
            who = t.method_5667();
            rel = at.method_1020(feet(t, td));
            rd = d;
            yaw0 = class_3532.method_17821(td, t.field_6220, t.field_6283);
            float[] a = pose(t);
            if (a != null) {
                // Inverting the body part's matrix gives the hit point in the part's own space, so
                // the arrow then moves with the torso.
                Matrix4f inv = partMatrix(t, a, 12, td).invert();
                lp = inv.transformPosition(new Vector3f((float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350));
                ld = inv.transformDirection(new Vector3f((float) d.field_1352, (float) d.field_1351, (float) d.field_1350));
            }
        }
        /** {точка, ось} сейчас. */
        class_243[] at(class_1657 t, float td) {
            // With a pose taken at impact and a fresh one now, the arrow follows the body part.
            // Otherwise it turns with the body yaw since impact.
            class_243 f = feet(t, td);
            float[] a = lp == null ? null : pose(t);
            if (a != null) {
                Matrix4f m = partMatrix(t, a, 12, td);
                Vector3f p = m.transformPosition(new Vector3f(lp));
                Vector3f dv = m.transformDirection(new Vector3f(ld));
                class_243 dd = new class_243(dv.x, dv.y, dv.z);
                // A near-zero direction after transform falls back to the impact direction.
                return new class_243[]{f.method_1031(p.x, p.y, p.z), dd.method_1027() < 1e-8 ? rd : dd.method_1029()};
            }
            // Fallback: rotates by how far the body has turned, e.g. 30° of turn turns the offset
            // and direction by 30°.
            float dy = (float) Math.toRadians(yaw0 - class_3532.method_17821(td, t.field_6220, t.field_6283));
            return new class_243[]{f.method_1019(rel.method_1024(dy)), rd.method_1024(dy)};
        }
    }

    /** Рука стрелка, что ближе к цели. */
    static class_243 bowHand(class_1657 p, class_1657 t, float td, FxDraw.Ctx c) {
        // Picks the palm that lies further along the shooter-to-target direction.
        class_243 r = palm(p, false, td, c), l = palm(p, true, td, c);
        class_243 f = chest(t, td).method_1020(chest(p, td));
        return r.method_1026(f) >= l.method_1026(f) ? r : l;
    }

    /** Стрела двумя скрещёнными квадами с ванильной текстурой. */
    static void drawArrow(FxDraw.Ctx c, class_243 p, class_243 d, float alpha, int light) {
        // Two quads crossed at right angles along d, 0.9 long and 0.225 wide, using the texture
        // region u 0–0.5, v 0–5/32.
        class_243 a = d.method_1036(new class_243(0, 1, 0));
        a = a.method_1027() < 1e-6 ? new class_243(1, 0, 0) : a.method_1029();
        class_243 b = d.method_1036(a).method_1029();
        class_243 q = c.rel(p);
        class_243 head = q.method_1019(d.method_1021(0.45)), tail = q.method_1020(d.method_1021(0.45));
        // Translucent only while fading; a solid arrow uses the cutout layer.
        class_4588 vc = alpha < 1f ? c.trans(ARROW) : c.cut(ARROW);
        for (class_243 s : new class_243[]{a.method_1021(0.1125), b.method_1021(0.1125)})
            FxDraw.quad(vc, c.e,
                    tail.method_1020(s), head.method_1020(s), head.method_1019(s), tail.method_1019(s),
                    0, 0, 0.5f, 5f/32, 1, 1, 1, alpha, light);
    }

    /** Трезубец ванильной моделью. */
    static void drawTrident(FxDraw.Ctx c, class_243 p, class_243 d, int light) {
        class_310 mc = class_310.method_1551();
        if (tridentModel == null) tridentModel = new class_613(
                mc.method_31974().method_32072(class_5602.field_27668));
        class_4587 ms = new class_4587();
        // Copies the frame's pose and normal matrices into a fresh stack so the model is drawn in
        // camera-relative space.
        ms.method_23760().method_23761().set(c.e.method_23761());
        ms.method_23760().method_23762().set(c.e.method_23762());
        class_243 q = c.rel(p);
        ms.method_22904(q.field_1352, q.field_1351, q.field_1350);
        float yaw = (float) Math.toDegrees(Math.atan2(d.field_1352, d.field_1350)),
              pitch = (float) Math.toDegrees(Math.atan2(d.field_1351,
                      Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)));
        // The model is turned to the flight yaw, then pitched so its length lies along d.
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw - 90));
        ms.method_22907(class_7833.field_40718.rotationDegrees(pitch + 90));
        tridentModel.method_60879(ms, c.cons.getBuffer(tridentModel.method_23500(class_613.field_3592)),
                light, class_4608.field_21444);
    }

    // ── хватка: лужа тьмы под целью и щупальца, что оплетают её при попадании ──
    static final class Grasp implements Fx {
        /**
         * t1 is the impact time, first the default and then the outcome or plan time; rel is
         * release, res the result, planned the plan's result used if no outcome comes.
         */
        final UUID actor, target; final long t0; long t1, rel, cancel; int res, planned;
        boolean got, burst;
        boolean seenBound, sfx;
        /**
         * Without a plan the impact time defaults to t0+2250, the same as the unplanned control
         * cast.
         */
        Grasp(UUID a, UUID t, long t0) { actor = a; target = t; this.t0 = t0; t1 = t0 + 1500 + 750; }

        @Override public void outcome(FightFx.Outcome o) {
            // The first matching outcome fixes the result and moves the impact to the outcome's
            // time.
            if (!got && o.actor().equals(actor) && o.target().equals(target))
                { got = true; res = o.result(); t1 = o.at(); }
        }

        @Override public void cancel(UUID a, long now) {
            // A cancel counts unless the grasp already bound a target that fxFlags still shows
            // with bit 0x400.
            if (a.equals(actor) && cancel == 0 && (!hit() || (FightState.fxFlags(target) & 0x400) == 0))
                cancel = now;
        }

        boolean hit() { return got && res == FightFx.X_BOUND; }

        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            if (cancel > 0 && now - cancel > 300) return false;
            // With no outcome by the planned impact time, the planned result is used as if it had
            // arrived.
            if (!got && cancel == 0 && planned > 0 && now >= t1)
                { got = true; res = planned; }
            class_1657 tp = player(target);
            // If the target is not loaded the grasp waits up to 20 s unless cancelled.
            if (tp == null) return cancel == 0 && now - t0 < 20_000;

            long ht = got ? now - t1 : -1;
            boolean bound = (FightState.fxFlags(target) & 0x400) != 0;
            // After the target has shown bit 0x400 once, losing it releases the grasp; if it was
            // never seen, the release comes 2.5 s after a bound hit.
            if (bound) seenBound = true;
            // путы сняты — отпускаем
            if (hit() && rel == 0 && !bound && (seenBound || ht > 2500))
                rel = now;
            long REL = 1400;
            // A miss lasts 900 ms after impact; a bound hit lasts until 1.4 s after release.
            long end = hit() ? (rel > 0 ? rel - t1 + REL : 2305843009213693951L) : 900;
            if (got && ht > end + 200) return false;
            if (!got && now - t0 > 15_000) return false;

            class_243 f = feet(tp, td), fl = new class_243(f.field_1352, f.field_1351, f.field_1350);
            // The pool grows with a cubic ease from t0 to impact over at least 300 ms.
            double grow = easeOut(class_3532.method_15350((double) (now - t0) / Math.max(300, t1 - t0), 0, 1));
            // A hit fades smoothly over the 1.4 s after release. A miss fades over its last 400
            // ms; a cancel fades over 300 ms, whichever is further along.
            double fade = hit() ? (rel > 0 ? smooth(class_3532.method_15350((double) (now - rel) / REL, 0, 1)) : 0)
                    : ht > end - 400 ? Math.min(1, (ht - (end - 400)) / 400.0) : 0;
            if (cancel > 0) fade = Math.max(fade, class_3532.method_15350((now - cancel) / 300.0, 0, 1));
            float pa = (float) (1 - fade);
            FxDraw.decal(c, c.trans(POOL), fl.method_1031(0, 0.035, 0), 2.5 * grow * (1 - 0.35 * fade),
                    (int) (now / 125 % 8), 8, 0, 1, pa);
            if (!got && grow > 0.25 && cancel == 0) {
                // глаза в луже смотрят на мага
                class_1657 ap = player(actor);
                // Direction from the pool toward the caster, or +x if the caster is missing or
                // stands right above it.
                class_243 d = ap == null ? new class_243(1, 0, 0)
                        : new class_243(ap.method_23317() - f.field_1352, 0, ap.method_23321() - f.field_1350);
                d = d.method_1027() < 1e-4 ? new class_243(1, 0, 0) : d.method_1029();
                class_243 s = new class_243(-d.field_1350, 0, d.field_1352);
                // The eyes open once the pool passes a quarter of its growth and close over the
                // last 160 ms before impact.
                double o = Math.min(1, (grow - 0.25) / 0.3)
                        * (1 - class_3532.method_15350((now - (t1 - 160)) / 160.0, 0, 1));
                // A brief blink shuts the eyes whenever the sine passes 0.96.
                boolean blink = Math.sin(now / 170.0) > 0.96;
                int fr = blink ? 0 : (int) Math.min(3, Math.round(o * 3));
                // Two eyes 0.55 from the centre toward the caster, 0.17 to each side.
                for (int sg = -1; sg <= 1; sg += 2)
                    FxDraw.decal(c, c.cut(EYE), fl.method_1019(d.method_1021(0.55)).method_1019(s.method_1021(sg * 0.17))
                            .method_1031(0, 0.047, 0), 0.3, fr, 4, 0, 1, 1f);
                // About 18 smoke puffs per second rise from random points across the growing pool.
                if (chance(18))
                    {  Part q = part(PK.SMOKE, fl.method_1031(rnd(1.6) * grow, 0.1, rnd(1.6) * grow), 600, 0.3);
                       q.v = new class_243(0, 0.5, 0); q.drag = 1; }
            }
            // Before an outcome only the pool, eyes and smoke are drawn.
            if (!got) return true;

            // выброс тьмы в момент исхода
            if (!burst) {
                // The eruption of 11 outward smoke puffs, a burst and a floor flash happens once,
                // on the first frame after the outcome.
                burst = true;
                class_243 cc = fl.method_1031(0, 0.15, 0);
                for (int i = 0; i < 11; i++) {
                    double an = i * Math.PI * 2 / 11 + rnd(0.3);
                    double r = 0.5 + RNG.nextDouble() * 0.3;
                    Part q = part(PK.SMOKE, fl.method_1031(Math.cos(an) * r, 0.1, Math.sin(an) * r),
                            650 + RNG.nextInt(350), 0.34 + RNG.nextDouble() * 0.2);
                    q.v = new class_243(Math.cos(an) * 1.6, 1.2 + RNG.nextDouble(), Math.sin(an) * 1.6);
                    q.drag = 2.2;
                }
                burst(cc, 14, 5.5, 0, 6);
                flash(cc.method_1031(0, 0.6, 0), 1.6);
                if (sfx) fxSfx(cc, "shadow_erupt", 1f, 0.55f);
            }

            // The shockwave decal plays its 8 frames over 420 ms.
            if (ht < 420)                            // волна от выброса
                 FxDraw.decal(c, c.glow(WAVE), fl.method_1031(0, 0.04, 0), 3.4, (int) Math.min(7, ht * 8 / 420), 8, 0, 1, (float)(1 - fade));
            // трещины на полу
            if (ht < 1900) FxDraw.decal(c, c.trans(CRACKS), fl.method_1031(0, 0.038, 0), 2.8,
                    (int) Math.min(5, ht * 6 / 600), 6, 0, 1,
                    (float)((1 - class_3532.method_15350((ht - 900) / 1000.0, 0, 1)) * (1 - fade)));

            // Tentacles rise over 170 ms and sink with the fade.
            double up = easeOut(Math.min(1, ht / 170.0));        // щупальца вырастают
            double sink = fade;
            // при попадании — обвиваются вокруг цели
            double wrap = hit() ? easeOut(Math.min(1, ht / 340.0)) : 0;
            // The tentacle texture animates at 110 ms per frame; each tentacle's frame is offset
            // by its index.
            int fr = (int) (now / 110 % 8);
            class_243 axis = fl;
            for (int i = 0; i < 7; i++) {
                // Seven tentacles evenly spaced with a small wobble, plus an offset from the
                // target UUID's low bits, so the layout is stable per target.
                double th = i * Math.PI * 2 / 7 + 0.3 * Math.sin(i * 2.1) + (target.getLeastSignificantBits() % 7);
                // Root radius varies between 0.6 and 0.76 by index.
                double r0 = 0.6 + 0.16 * (i * 37 % 5) / 4;
                int dirS = i % 2 == 1 ? 1 : -1;
                // Wrapping tentacles are shorter (1.25–1.55) than lashing ones (1.7–2.05).
                double H = (hit() ? 1.25 + 0.3 * (i % 3) / 2 : 1.7 + 0.35 * (i % 3) / 2)
                        * up * (1 - sink);
                List<class_243> pts = new ArrayList<>(16);
                double px = Math.cos(th) * r0, pz = Math.sin(th) * r0, py = 0;
                // Each tentacle is 16 points from root (u=0) to tip (u=1).
                for (int k = 0; k < 16; k++) {
                    double u = k / 15.0, x, z, y;
                    if (hit()) {
                        // On a hit each tentacle coils around the target, alternating direction,
                        // with up to 2.8 rad of twist as wrap grows.
                        double ang = th + dirS * u * (0.5 + 2.3 * wrap)
                                + 0.08 * Math.sin(now / 260.0 + i + u * 4) * wrap;
                        double body = 0.33 + 0.05 * Math.sin(u * 9 + now / 300.0 + i);
                        // As wrap grows the radius moves from the root circle toward a body radius
                        // of about 0.33; before that it flares outward toward the tip.
                        double rad = r0 + (body - r0) * Math.min(1, u * 1.6) * wrap + (1 - wrap) * 0.25 * u;
                        x = Math.cos(ang) * rad;
                        z = Math.sin(ang) * rad;
                        y = H * u;
                    } else {                      // промах — щупальце хлещет и загибается к центру
                        // On a miss each tentacle is walked step by step: it starts nearly
                        // upright, then bends over the centre past 45% of its length while its tip
                        // lashes.
                        double lash = Math.sin(ht / 60.0 + i * 1.7) * 0.5 * u * (1 - sink);
                        double phi = (0.25 + lash) * u + 2.4 * Math.pow(Math.max(0, (u - 0.45) / 0.55), 2);
                        if (k > 0) {
                            double st = H / 15.0;
                            double rx = -Math.cos(th), rz = -Math.sin(th);
                            px += Math.sin(phi) * rx * st;
                            pz += Math.sin(phi) * rz * st;
                            py += Math.cos(phi) * st;
                        }
                        x = px; y = py; z = pz;
                    }
                    pts.add(new class_243(fl.field_1352 + x, fl.field_1351 + y - 0.05, fl.field_1350 + z));
                }
                FxDraw.tube(c, c.cut(TENTACLE), pts, 0.13 * (1 - sink * 0.4), 0.025,
                        6, axis, (fr + i) % 8, 8, 1f);
            }

            // пока держит — дым и свечение
            if (hit() && rel == 0) {
                // While holding, about 7 smoke puffs a second drift up from the pool, with a
                // pulsing glow.
                if (chance(7))
                    { Part q = part(PK.SMOKE, fl.method_1031(rnd(1.2), 0.1, rnd(1.2)), 800, 0.32);
                      q.v = new class_243(0, 0.35, 0); q.drag = 1; }
                floorGlow(c, fl.method_1031(0, 0.5, 0), 3.0, 0.32 + 0.08 * Math.sin(now / 200.0));
            }
            return true;
        }
    }

    // ── аура защиты: лента и осколки на орбите ──────────────────────────
    static final class Ward {
        /**
         * t0 is when the band starts rising, 380 ms after creation; the first 380 ms are for the
         * thread from the mage.
         */
        final UUID who, by; final long t0, born; long drop, flash;
        /**
         * orbit keeps the last drawn shard positions so they can fall from there when the ward
         * drops.
         */
        class_243 hitDir; boolean tetherHit, shed; final double seed = RNG.nextDouble() * 6;
        final class_243[] orbit = new class_243[6];     // текущие позиции осколков
        Ward(UUID who, UUID by, long now) { this.who = who; this.by = by; born = now; t0 = now + 380; }
        /** Удар в щит: вспышка и осколки собираются стенкой к атакующему. */
        void hit(UUID attacker, long now) {
            // Records the flash and the direction toward the attacker, or +x if either player is
            // missing, and sends a burst and a small non-bursting Barrier that way.
            flash = now;
            class_1657 w = player(who), a = player(attacker);
            hitDir = w != null && a != null
                    ? new class_243(a.method_23317() - w.method_23317(), 0, a.method_23321() - w.method_23321())
                    : new class_243(1, 0, 0);
            hitDir = hitDir.method_1027() < 1e-4 ? new class_243(1, 0, 0) : hitDir.method_1029();
            if (w != null) {
                class_243 cc = w.method_19538().method_1031(0, 1.2, 0).method_1019(hitDir.method_1021(0.75));
                burst(cc, 8, 4, 0, 12);
                part(PK.RING, cc, 320, 1.4);
                add(new Barrier(who, attacker, now, 1.05, 0.75));
            }
        }

        boolean render(FxDraw.Ctx c, long now, float td) {
            class_1657 p = player(who);
            // If the protected player is missing, a standing ward waits; a dropping ward ends 600
            // ms after its drop.
            if (p == null) return drop == 0 || now - drop < 600;
            // Dropping takes 520 ms; the band fades with it and shards are no longer drawn.
            double dropK = drop > 0 ? class_3532.method_15350((now - drop) / 520.0, 0, 1) : 0;
            if (dropK >= 1) return false;
            class_243 f = feet(p, td);
            // щит снят — осколки падают на пол
            if (drop > 0 && !shed) { shed = true;
                // When the drop begins, the six shards fall once from their last positions to the
                // feet level and bounce.
                for (class_243 s : orbit) if (s != null) {
                    Part q = part(PK.SHARD, s, 900, 0.17);
                    q.v = new class_243(rnd(2), 0.5, rnd(2)); q.grav = 14;
                    q.floor = f.field_1351; q.bounce = 0.3; }
            }
            // In the player's own first-person view nothing is drawn, but the ward stays alive.
            if (firstPerson(p)) return true;
            // нить от мага к цели в начале
            long tt = now - (t0 - 380);
            // tt counts from creation. The thread runs for 610 ms and only when another, loaded
            // player cast it.
            class_1657 m = player(by);
            // The thread's head reaches the target at 380 ms and its tail follows from 228 ms,
            // along an arc up to 0.9 high.
            if (m != null && tt < 380 + 230 && m != p) {
                class_243 a = palm(m, false, td, c), b = chest(p, td);
                double head = Math.min(1, tt / 380.0);
                double tail = Math.max(0, tt / 380.0 - 0.6);
                List<class_243> pts = new ArrayList<>();
                for (int i = 0; i <= 18; i++) {
                    double w = head - (head - tail) * i / 18;
                    pts.add(a.method_35590(b, w).method_1031(0, Math.sin(w * Math.PI) * 0.9, 0));
                }
                FxDraw.ribbon(c, c.trans(TRAIL), pts, u -> 0.14 * (1 - u * 0.6),
                        (int) (now / 70 % 4), 4, 1, 2, 1f);
                floorGlow(c, pts.get(0), 3.2, 0.6);
                // When the thread arrives a ring shows at the target's chest, once.
                if (tt >= 380 && !tetherHit) { tetherHit = true;
                    part(PK.RING, b, 300, 1.6); }
            }
            // Until t0 only the thread is drawn.
            if (now < t0) return true;
            double up = easeOut(class_3532.method_15350((now - t0) / 420.0, 0, 1));
            // A hit flashes the band's second row for about 180 ms; the glow boost lasts 360 ms.
            float fl = flash > 0 ? (float) Math.max(0, 1 - (now - flash) / 360.0) : 0;
            float a = (float) Math.min(up, 1 - dropK);
            FxDraw.band(c, c.trans(WARDBAND), f.method_1031(0, 0.12 + 0.82 * up, 0),
                    0.72, 0.26, now * 0.0007 + seed,
                    (int) (now / 570 % 8), 8, fl > 0.5 ? 1 : 0, 2, a);

            // g — насколько осколки стянуты в стенку после удара
            double g = flash > 0 && now - flash < 520
                    ? Math.sin(class_3532.method_15350((now - flash) / 520.0, 0, 1) * Math.PI) : 0;
            // Six shards orbit at radius 0.9, alternating direction, stacked from 0.35 to 1.45
            // above the feet as the band rises.
            for (int i = 0; i < 6; i++) {
                double an = now * 0.0012 * (i % 2 == 1 ? 1 : -1) + i * Math.PI * 2 / 6 + seed;
                double R = 0.9;
                double x = f.field_1352 + Math.cos(an) * R;
                double z = f.field_1350 + Math.sin(an) * R;
                double y = f.field_1351 + (0.35 + 0.22 * i + 0.06 * Math.sin(now / 380.0 + i)) * up;
                // During a hit's 520 ms pulse the shards move into a 3×2 wall 0.75 toward the
                // attacker: columns 0.28 apart, rows at 0.89 and 1.21 height.
                if (g > 0 && hitDir != null) {        // стенка 3×2 перед целью
                    int col = i % 3 - 1;
                    double row = Math.floor(i / 3.0) - 0.5;
                    class_243 sd = new class_243(-hitDir.field_1350, 0, hitDir.field_1352);
                    double tx = f.field_1352 + hitDir.field_1352 * 0.75 + sd.field_1352 * col * 0.28;
                    double tz = f.field_1350 + hitDir.field_1350 * 0.75 + sd.field_1350 * col * 0.28;
                    double ty = f.field_1351 + 1.05 + row * 0.32;
                    x += (tx - x) * g; y += (ty - y) * g; z += (tz - z) * g;
                }
                // While dropping, positions are neither stored nor drawn; the shed shards are
                // particles by then.
                if (drop == 0) {
                    orbit[i] = new class_243(x, y, z);
                    FxDraw.bb(c, c.cut(SHARD), orbit[i], 0.17 + 0.08 * g, 0, 4, 0, 1, 1f);
                }
            }
            if (drop == 0) floorGlow(c, f.method_1031(0, 1.0, 0), 2.8, 0.3 + 1.2 * fl);
            return true;
        }
    }

    /** Поддержка: тёплая нить искр от мага к цели и руны у цели. */
    static final class Support implements Fx {
        /**
         * Starts at t0, the spell's landing time from ward(), and lasts 1.3 s.
         */
        final UUID actor, target; final long t0;
        boolean hit; long cancel;
        Support(UUID a, UUID t, long t0) { actor = a; target = t; this.t0 = t0; }
        @Override public void cancel(UUID a, long now) { if (a.equals(actor) && cancel == 0) cancel = now; }

        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            // Any cancel drops it at once, with no fade.
            if (cancel > 0) return false;
            if (now < t0) return t0 - now < 20_000;
            long tt = now - t0;
            if (tt > 1300) return false;
            class_1657 p = player(target), m = player(actor);
            if (p == null) return false;
            class_243 b = chest(p, td);
            boolean self = m == null || m == p;
            // Eleven glowing sparks along the arc show the thread: the head is brighter and
            // larger, and each later one is smaller and fainter.
            if (!self && tt < 380 + 230) {            // нить к цели
                class_243 a = palm(m, false, td, c);
                double head = Math.min(1, tt / 380.0),
                        tail = Math.max(0, tt / 380.0 - 0.6);
                for (int i = 0; i <= 10; i++) {
                    double w = head - (head - tail) * i / 10;
                    class_243 q = a.method_35590(b, w).method_1031(0, Math.sin(w * Math.PI) * 0.9, 0);
                    float[] col = i == 0 ? WARM_HI : WARM;
                    FxDraw.bb(c, c.glow(SPARK_W), q, (i == 0 ? 0.3 : 0.2) * (1 - i / 14.0),
                            i % 2, 4, 0, 1, col[0], col[1], col[2], 1f - i / 12f);
                    if (i == 0) warmGlow(c, q, 3.2, 0.6);
                }
            }
            // The arrival moment: at once for self-support, 380 ms in when a thread is drawn.
            long ht = tt - (self ? 0 : 380);
            if (ht >= 0 && ht < 600) warmGlow(c, b, 3.0, 0.7 * (1 - ht / 600.0));
            // Seven rising warm glyphs and a spark spray, once, when the support lands.
            if (!hit && ht >= 0) {                    // нить дошла — руны и искры
                hit = true;
                class_243 f = feet(p, td);
                for (int i = 0; i < 7; i++) {
                    double an = i * Math.PI * 2 / 7 + rnd(0.4);
                    Part q = part(PK.GLYPH, f.method_1031(Math.cos(an) * 0.6, 0.3 + RNG.nextDouble() * 0.6,
                            Math.sin(an) * 0.6), 750, 0.2);
                    q.v = new class_243(0, 1.1, 0); q.frame = RNG.nextInt(26); q.warm = true;
                }
                sparks(b, class_243.field_1353, PAL_WARM, 10);
            }
            return true;
        }
    }

    /** Барьер перед защитником, обращённый к атакующему. */
    static final class Barrier implements Fx {
        /**
         * def is the defender, att the attacker, off how far in front of the chest it stands.
         */
        final UUID def, att; final long t0; final double size, off; boolean burst;
        Barrier(UUID def, UUID att, long t0, double size, double off) {
            this.def = def; this.att = att; this.t0 = t0; this.size = size; this.off = off;
        }

        @Override public boolean render(FxDraw.Ctx c, long now, float td) {
            if (now < t0) return t0 - now < 20_000;
            // Plays its 10 frames over 760 ms, then ends.
            double u = (now - t0) / 760.0;
            if (u >= 1) return false;
            class_1657 d = player(def), a = player(att);
            if (d == null) return false;
            // Faces the attacker, or +z if the attacker is missing or stands at the same spot.
            class_243 dir = a == null ? new class_243(0, 0, 1)
                    : new class_243(a.method_23317() - d.method_23317(), 0, a.method_23321() - d.method_23321());
            dir = dir.method_1027() < 1e-4 ? new class_243(0, 0, 1) : dir.method_1029();
            class_243 cc = chest(d, td).method_1019(dir.method_1021(off));
            // Only barriers larger than 1.2 add a one-time burst and floor flash.
            if (!burst && size > 1.2) {
                burst = true;
                burst(cc, 12, 4.5, 3, 10);
                flash(cc, 1.6);
            }
            int fr = (int) Math.min(9, u * 10);
            FxDraw.facing(c, c.cut(BARRIER), cc, dir, size, fr, 10, 1f);
            return true;
        }
    }

    // ── стойка при прицеливании заклинания своим игроком ────────────────
    static final class Stance {
        /**
         * When the current aim began; reset to 0 when aiming stops so the next aim grows in again.
         */
        static long since;
        /**
         * Drives the early-out in render: while aiming, the frame is drawn even with no other
         * effects.
         */
        static boolean on() { return SpellAim.aimKind() >= 0; }

        static void render(FxDraw.Ctx c, long now, float td) {
            int kind = SpellAim.aimKind();
            class_310 mc = class_310.method_1551();
            if (kind < 0 || mc.field_1724 == null) { since = 0; return; }
            if (since == 0) since = now;
            class_1657 p = mc.field_1724;
            boolean fp = firstPerson(p);
            // Hand effects grow in over 350 ms with a cubic ease.
            double rise = easeOut(Math.min(1, (now - since) / 350.0));
            double k = fp ? 0.3 : 1.0;
            // Palms are computed each frame, near the camera in first person.
            class_243 rh = palm(p, false, td, c), lh = palm(p, true, td, c), mid = rh.method_35590(lh, 0.5);
            switch (kind) {
                case FightState.SK_CONTROL, FightState.SK_MASS_CONTROL -> {
                    // лужа тьмы у ног, капли с ладоней
                    if (!fp) FxDraw.decal(c, c.trans(POOL), feet(p, td).method_1031(0, 0.035, 0),
                            1.5 * (0.6 + 0.4 * rise), (int) (now / 125 % 8), 8, 0, 1, (float)(0.85 * rise));
                    // In first person only the right hand drips and smokes.
                    for (class_243 h : fp ? new class_243[]{rh} : new class_243[]{rh, lh}) {
                        // About 11 drips per second fall to feet level and vanish without smoke.
                        if (chance(11))
                            { Part q = part(PK.DRIP, h.method_1031(rnd(0.1 * k), 0, rnd(0.1 * k)), 1100, 0.08 * k);
                              q.v = new class_243(0, -0.3, 0); q.grav = 12; q.floor = floorY(p, td);
                              q.die = VANISH; }
                        if (chance(12))
                            { Part q = part(PK.SMOKE, h, 600, 0.24 * k);
                              q.v = new class_243(rnd(0.3) * k, -0.3 * k, rnd(0.3) * k); q.drag = 1.5; }
                    }
                    floorGlow(c, mid, 2.8, 0.25 * rise);
                }
                // The three defensive kinds share the glyph ring; only support uses the warm
                // colours.
                case FightState.SK_MASS_DEFENSE, FightState.SK_MAGIC_DEFENSE, FightState.SK_SUPPORT -> {
                    // руны вокруг ладоней
                    boolean warm = kind == FightState.SK_SUPPORT;
                    // Six glyphs circle the hands in alternating directions.
                    for (int i = 0; i < 6; i++) {
                        class_243 h = i % 2 == 1 ? rh : lh;
                        double an = now / 380.0 * (i % 2 == 1 ? 1 : -1) + i * Math.PI * 2 / 6, R = 0.32 * k;
                        glyph(c, h.method_1031(Math.cos(an) * R, Math.sin(an * 1.5) * R * 0.4, Math.sin(an) * R),
                                0.17 * k * rise, (i * 5 + 2) % 26, i * 0.41, warm, 0.9f, now);
                    }
                    if (warm) warmGlow(c, mid, 3.2, 0.35 * rise);
                    else floorGlow(c, mid, 3.2, 0.35 * rise);
                }
                // Any other aim kind shows a small orb over the right palm, gathering motes, and
                // smoke from the hands.
                default -> {
                    // орб над правой ладонью и дым с ладоней
                    FxDraw.bb(c, c.cut(ORB), rh, (fp ? 0.09 : 0.36) * rise,
                            (int) (now / 90 % 8), 8, 0, 3, 1f);
                    // About 36 gathers per second; in first person k=0.3, so they are motes only.
                    if (chance(36)) gather(rh, 0.45 * k, k);
                    for (class_243 h : fp ? new class_243[]{rh} : new class_243[]{rh, lh})
                        if (chance(21)) { Part q = part(PK.SMOKE, h.method_1031(rnd(0.12 * k), 0, rnd(0.12 * k)), 560, 0.26 * k);
                            q.v = new class_243(rnd(0.25) * k, (0.5 + RNG.nextDouble() * 0.4) * k, rnd(0.25) * k); q.drag = 1.2;
                        }
                    floorGlow(c, rh, 3.2, 0.45 * rise);
                }
            }
        }
    }

    /**
     * Cubic ease-out on a clamped input: 0.5 gives 0.875.
     */
    static double easeOut(double u) { u = class_3532.method_15350(u, 0, 1); return 1 - Math.pow(1 - u, 3); }
    /**
     * Smoothstep for inputs in 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625; callers clamp first.
     */
    static double smooth(double t) { return t * t * (3 - 2 * t); }
}
