/*
 * Computes a per-frame camera pose during a fight. update asks goal for a target: goal either
 * follows one fighter through followGoal or frames both duel participants from the side through
 * duelGoal. step then eases the shared static pivot, yaw, pitch and dist toward that target, and
 * clip keeps the result out of blocks. When no goal comes back while overriding, the same easing
 * runs toward the player's own view, and control is released only once pose and angles nearly
 * match. Mouse look and scroll reach orbit and zoom only while following, and ownUntilTurnChange,
 * followTurn and peek change whom the camera watches.
 */
package ignis.fight;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_437;

/**
 * Камера боя: следит за ходящим бойцом или держит в кадре обоих участников дуэли,
 * плавно подтягиваясь к цели и возвращаясь к обычному виду, когда следить не нужно.
 */
public final class FightCamera {
    /**
     * Goal kinds; kind 0 is the return-to-own-view goal built in update, and lastKind 0 also means
     * not following.
     */
    private static final int G_FOLLOW = 1;
    private static final int G_DUEL = 2;
    /**
     * Set from the first frame a goal appears until the return glide converges; while set, update
     * returns a pose instead of null.
     */
    private static boolean overriding;
    private static int lastKind;
    /**
     * The camera sits at pivot minus the direction built from pitch and yaw scaled by dist, so
     * these four fields are eased together in step.
     */
    private static class_243 pivot;
    private static float yaw;
    private static float pitch;
    private static float dist;
    /**
     * Follow yaw, seeded once per session in followGoal or duelGoal and shifted by orbit outside
     * duels.
     */
    private static float orbitYaw;

    private FightCamera() {}

    public record Pose(class_243 pos, float yaw, float pitch) {}

    /** Куда тянется камера: точка обзора, углы, дистанция и вид (0 — возврат, следование, дуэль). */
    private record Goal(class_243 pivot, float yaw, float pitch, float dist, int kind) {}

    /**
     * Follow pitch, kept within -10..80 by orbit.
     */
    private static float orbitPitch = 24.0F;
    /**
     * Follow distance set by scrolling, kept within 2.5..10.
     */
    private static float userDist = 4.6F;
    /**
     * Cleared whenever update finds no goal, so the next follow or duel session seeds orbitYaw
     * again.
     */
    private static boolean orbitInit;
    /**
     * The last Duel object framed; a different object resets duelOffset and picks duelSide again.
     */
    private static Object duelKey;
    private static int duelSide = 1;
    private static float duelOffset;
    /**
     * Nanosecond time of the previous update; 0 marks the first frame, which uses a 0.016 s step.
     */
    private static long lastNanos;
    /**
     * Actor whose turn the player took the camera back for; watching resumes once the active uuid
     * differs.
     */
    private static UUID ownWhile;
    private static UUID peek;
    private static long peekUntil;
    /**
     * Lets goal follow the active entry of a nearby fight when no fight of ours has started;
     * cleared when nearby data is gone.
     */
    public static boolean spectate;

    public static boolean isOverriding() {
        return overriding;
    }

    /** Своё тело рисуем, только если камера дальше трёх блоков от глаз игрока. */
    public static boolean showOwnBody(class_243 camPos) {
        class_310 mc = class_310.method_1551();
        // Squared distance, so 9.0 means three blocks; with no player the body is drawn.
        return mc.field_1724 == null || camPos.method_1025(mc.field_1724.method_33571()) > 9.0;
    }

    public static boolean isFollowing() {
        return overriding && lastKind != 0;
    }

    public static boolean foreignScreen(class_310 mc) {
        class_437 s = mc.field_1755;
        // Any open screen other than the two fight screens counts as foreign.
        return s != null && !(s instanceof FightTacticalScreen) && !(s instanceof FightWatchScreen);
    }

    public static boolean btpQuiet() {
        class_310 mc = class_310.method_1551();
        return foreignScreen(mc) || FightTactical.active() || isFollowing();
    }

    public static boolean freecam(class_310 mc) {
        return mc.field_1724 != null && mc.method_1560() != mc.field_1724;
    }

    /** Следить ли за ходящим: бой идёт, ход не мой и я не попросил свою камеру на этот ход. */
    public static boolean wantsWatch() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1687 != null && !freecam(mc)) {
            FightState.State s = FightState.state;
            // Watching needs a started fight past its initial phase, following enabled in config
            // and tactical mode off.
            if (s != null && s.started() && s.phase != FightState.PH_INIT && FightConfig.follow && !FightTactical.active()) {
                FightState.Entry act = s.active();
                if (act != null && !act.uuid().equals(mc.field_1724.method_5667())) {
                    // Watch only when someone else acts and the player has not claimed the camera
                    // for this same actor.
                    return !act.uuid().equals(ownWhile);
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /** Вернуть себе камеру до смены хода. */
    public static void ownUntilTurnChange() {
        FightState.State s = FightState.state;
        FightState.Entry act = s == null ? null : s.active();
        // With no state or actor ownWhile becomes null, which suppresses nothing.
        ownWhile = act == null ? null : act.uuid();
    }

    /** Ненадолго показать другого игрока. */
    public static void peek(UUID u) {
        peek = u;
        // Wall-clock 2.5 s; goal checks it against currentTimeMillis.
        peekUntil = System.currentTimeMillis() + 2500L;
    }

    public static void orbit(double dx, double dy) {
        // In a duel horizontal motion shifts duelOffset, so the side view stays tied to the
        // fighters' line. Vertical motion always changes orbitPitch, which duelGoal ignores
        // because duel pitch is fixed at 16.
        float ddx = (float) dx * 0.6F;
        float ddy = (float) dy * 0.6F;
        if (lastKind == G_DUEL) {
            duelOffset += ddx;
        } else {
            orbitYaw += ddx;
        }
        orbitPitch = class_3532.method_15363(orbitPitch + ddy, -10.0F, 80.0F);
    }

    public static boolean zoom(double vertical) {
        if (isFollowing() && vertical != 0.0) {
            // Positive scroll shortens the distance: one notch of 1.0 moves 0.6 blocks, e.g. 4.6
            // to 4.0. Returning true tells the caller the scroll was consumed.
            userDist = class_3532.method_15363(userDist - (float) vertical * 0.6F, 2.5F, 10.0F);
            return true;
        }
        return false;
    }

    public static boolean consumeLook(double dx, double dy) {
        if (!isFollowing()) {
            return false;
        }
        // Combined with orbit's 0.6, a 10-unit look move turns 1.5 degrees.
        orbit(dx * 0.25, dy * 0.25);
        return true;
    }

    public static boolean consumeScroll(double vertical) {
        return zoom(vertical);
    }

    public static void followTurn() {
        ownWhile = null;
    }

    /**
     * Поза камеры на этот кадр или null, если камера обычная. Когда следить больше не нужно,
     * камера плавно возвращается к виду игрока и только потом отпускается.
     */
    public static Pose update(class_1922 area, class_243 vPos, float vYaw, float vPitch, float td) {
        class_310 mc = class_310.method_1551();
        // Tactical mode drops the override at once, with no glide back.
        if (FightTactical.active()) {
            overriding = false;
            lastKind = 0;
            return null;
        }
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a long pause gives one bounded step; e.g. 33 ms
        // gives 0.033.
        float dt = lastNanos == 0L ? 0.016F : Math.min(0.1F, (now - lastNanos) / 1E09F);
        lastNanos = now;
        Goal g = mc.field_1724 != null && mc.field_1687 != null && !freecam(mc) ? goal(mc, td) : null;
        if (g == null) {
            lastKind = 0;
            orbitInit = false;
            if (!overriding) {
                return null;
            }
            // The pivot goes dist ahead of the player's view along its look direction, so the
            // camera formula with the player's angles lands exactly on vPos.
            Goal back = new Goal(vPos.method_1019(class_243.method_1030(vPitch, vYaw).method_1021(dist)), vYaw, vPitch,
                    dist, 0);
            // Speed 9 makes the return faster than follow (4.5) or duel (3.5).
            step(back, dt, 9.0F);
            class_243 pos = pivot.method_1020(class_243.method_1030(pitch, yaw).method_1021(dist));
            // Release within about 0.055 blocks (squared 0.003) and 0.6 degrees of the own view;
            // until then the glide pose is returned without clipping.
            if (pos.method_1025(vPos) < 0.003 && Math.abs(class_3532.method_15393(yaw - vYaw)) < 0.6F
                    && Math.abs(pitch - vPitch) < 0.6F) {
                overriding = false;
                return null;
            }
            return new Pose(pos, yaw, pitch);
        }
        // The first override frame starts from the player's current view, so the glide begins
        // without a jump.
        if (!overriding) {
            overriding = true;
            dist = g.dist();
            yaw = vYaw;
            pitch = vPitch;
            pivot = vPos.method_1019(class_243.method_1030(vPitch, vYaw).method_1021(dist));
        }
        lastKind = g.kind();
        step(g, dt, g.kind() == G_DUEL ? 3.5F : 4.5F);
        class_243 want = pivot.method_1020(class_243.method_1030(pitch, yaw).method_1021(dist));
        // Only the position is clipped; pivot and angles stay as eased.
        return new Pose(clip(area, mc, pivot, want), yaw, pitch);
    }

    /** Следующий кадр делает максимальный шаг сглаживания. */
    static void snap() {
        // Backdating by 5 s makes the next dt hit the 0.1 s cap.
        lastNanos = System.nanoTime() - 5000000000L;
    }

    /** Экспоненциальное сглаживание к цели, не зависящее от частоты кадров. */
    private static void step(Goal g, float dt, float speed) {
        // At 60 fps with speed 4.5, k is about 0.072. Two half-steps give the same result as one
        // full step, which makes the easing independent of frame rate.
        float k = 1.0F - (float) Math.exp(-dt * speed);
        pivot = pivot.method_35590(g.pivot(), k);
        // The yaw difference is wrapped first, so a move from 170 to -170 turns 20 degrees through
        // 180.
        yaw += class_3532.method_15393(g.yaw() - yaw) * k;
        pitch += (g.pitch() - pitch) * k;
        dist += (g.dist() - dist) * k;
    }

    /** Не пускает камеру в блоки: при попадании отступает от стены назад к точке обзора. */
    private static class_243 clip(class_1922 area, class_310 mc, class_243 from, class_243 to) {
        // A ray is cast from the pivot to the wanted position, with the player passed as the
        // context entity.
        class_3965 hit = area.method_17742(new class_3959(from, to, class_3959.class_3960.field_23142,
                class_3959.class_242.field_1348, mc.field_1724));
        if (hit.method_17783() == class_239.class_240.field_1333) {
            return to;
        }
        class_243 back = from.method_1020(hit.method_17784());
        double len = back.method_1033();
        // On a hit the camera steps back toward the pivot by min(0.25, len): a wall 3 blocks out
        // gives a point 0.25 in front of it, while a wall 0.1 away puts the camera on the pivot.
        return len < 0.0001 ? hit.method_17784()
                : hit.method_17784().method_1019(back.method_1021(Math.min(0.25, len) / len));
    }

    private static Goal goal(class_310 mc, float td) {
        UUID me = mc.field_1724.method_5667();
        FightState.State s = FightState.state;
        long now = System.currentTimeMillis();
        // Order within a started fight: an active peek, then a recent duel, then the active
        // fighter.
        if (s != null && s.started()) {
            if (!wantsWatch()) {
                return null;
            }
            if (peek != null && now < peekUntil) {
                class_1297 p = player(mc, peek);
                if (p != null) {
                    return followGoal(mc, p, td);
                }
            }
            FightState.Entry act = s.active();
            FightState.Duel d = FightState.duel;
            // A duel is framed for up to 15 s after it starts; after its result it stays 1.4 s
            // more, and resultAt 0 means no result yet.
            if (d != null && now - d.at < 15000L && (d.resultAt == 0L || now - d.resultAt < 1400L)) {
                class_1297 a = player(mc, d.a);
                class_1297 b = d.b == null ? null : player(mc, d.b);
                if (a != null && b != null) {
                    return duelGoal(d, a, b, td);
                }
                // If only the first duelist is loaded, follow that one instead.
                if (a != null) {
                    return followGoal(mc, a, td);
                }
            }
            class_1297 t = player(mc, act.uuid());
            // wantsWatch returned true only with a non-null active entry, so act is set here.
            return t == null ? null : followGoal(mc, t, td);
        }
        // Outside a started fight any turn claim is dropped.
        ownWhile = null;
        FightState.Nearby nb = FightState.nearby;
        if (spectate && nb != null && (s == null || !s.started())) {
            FightState.NearEntry act = nb.active();
            class_1297 t = act == null ? null : player(mc, act.uuid());
            return t != null && !act.uuid().equals(me) ? followGoal(mc, t, td) : null;
        }
        if (nb == null) {
            // spectate switches itself off once nearby data disappears.
            spectate = false;
        }
        return null;
    }

    private static Goal followGoal(class_310 mc, class_1297 t, float td) {
        if (!orbitInit) {
            orbitInit = true;
            double dx = t.method_23317() - mc.field_1724.method_23317();
            double dz = t.method_23321() - mc.field_1724.method_23321();
            // Seeds the orbit 65 degrees off the player-to-target bearing, using the same formula
            // duelGoal uses for the line yaw.
            orbitYaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) + 65.0F;
            orbitPitch = 24.0F;
        }
        // Looks at 0.8 of the target's height above its position interpolated with td.
        class_243 p = t.method_30950(td).method_1031(0.0, t.method_17682() * 0.8, 0.0);
        return new Goal(p, orbitYaw, orbitPitch, userDist, G_FOLLOW);
    }

    /** Вид сбоку на линию между бойцами; сторона выбирается ближайшая к текущему повороту. */
    private static Goal duelGoal(FightState.Duel d, class_1297 a, class_1297 b, float td) {
        class_243 pa = a.method_30950(td);
        class_243 pb = b.method_30950(td);
        // Pivot is the fighters' midpoint, raised by 0.75 of the taller one's height.
        class_243 mid = pa.method_1019(pb).method_1021(0.5)
                .method_1031(0.0, Math.max(a.method_17682(), b.method_17682()) * 0.75, 0.0);
        double dx = pb.field_1352 - pa.field_1352;
        double dz = pb.field_1350 - pa.field_1350;
        double len = Math.sqrt(dx * dx + dz * dz);
        float lineYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        if (duelKey != d) {
            duelKey = d;
            duelOffset = 0.0F;
            // On a new duel, take the perpendicular side that needs the smaller turn: lineYaw 0
            // with yaw 80 gives plus 10 and minus 170, so side 1.
            float plus = Math.abs(class_3532.method_15393(lineYaw + 90.0F - yaw));
            float minus = Math.abs(class_3532.method_15393(lineYaw - 90.0F - yaw));
            duelSide = plus <= minus ? 1 : -1;
        }
        float camYaw = lineYaw + 90 * duelSide + duelOffset;
        // Distance grows with separation: 4 blocks apart gives 4*0.85+3.2 = 6.6, kept within
        // 4..14.
        float duelDist = (float) class_3532.method_15350(len * 0.85 + 3.2, 4.0, 14.0);
        if (!orbitInit) {
            orbitInit = true;
            // Seeded so a later switch to following continues from the duel angle.
            orbitYaw = camYaw;
        }
        return new Goal(mid, camYaw, 16.0F, duelDist, G_DUEL);
    }

    private static class_1657 player(class_310 mc, UUID u) {
        if (u != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(u);
            // Null when the world has no such player or method_31481 reports true.
            return p != null && !p.method_31481() ? p : null;
        }
        return null;
    }
}
