/*
 * Runs a client-side top-down tactical view for a turn-based fight, covering camera placement,
 * cursor picking, pathing, auto-walking and jumps. Each tick, tick() switches the view with the
 * fight state and the end-of-fight hold, then updates adjacency, occlusion, the roof cut and head
 * turning. camera() builds the pose each frame from a smoothed look point that follows the active
 * fighter, the user's WASD/Q/E input or a framing of the latest clash. hover() ray-casts the
 * cursor into at most one of a fighter (or its mount), a thrown item or a ground cell, and plans
 * an A* path there on the player's own planning turn. click() turns that choice into an attack,
 * pickup, walk or jump, and drive() overrides movement input so a queued Walk steers the player
 * along the path. All of this shares static fields, so the values hover() leaves behind are what
 * click() and look() act on.
 */
package ignis.fight;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_744;
import net.minecraft.class_8150;
import org.lwjgl.glfw.GLFW;

/**
 * Тактический вид сверху на время боя: камера, наведение курсором, ходьба и прыжки.
 */
public final class FightTactical {
    /**
     * Only static state and functions live here, so the class is never instantiated.
     */
    private FightTactical() {}

    /**
     * This is the user's on/off switch for the view. active() also requires a started fight or the
     * end hold, so a true value alone does not mean the camera is in use.
     */
    static boolean on;
    /**
     * Set on the first tick of a fight and cleared when no fight runs. It makes the start logic
     * (portrait, auto-enable window, log line) run once per fight.
     */
    private static boolean started;

    // камера: цель и сглаженное положение
    static double fx, fz, x, z;
    static double fy, y;
    private static double ux, uz, uy; // точка обзора, которую двигает игрок или цель
    private static class_1657 floorOf; // чей пол у нас
    private static double floorY; // нижняя высота опоры цели
    private static long shotMuteAt; // перестрелки до этого момента камера не снимает
    /**
     * dist is the zoom target, kept within 6..28 by zoom(). yaw persists between frames and is
     * changed by Q/E, rotate() and toggle().
     */
    static float yaw = 0, dist = 14f;
    /**
     * The pitch is fixed. Only yaw and distance vary, so the view always looks down at the same
     * angle.
     */
    static final float PITCH = 53f;
    /**
     * When false, camera() re-centres the view point on its target every frame. Once WASD or
     * ownCamera(true) sets it, the view point stays where the user left it until onTurn() or
     * toggle() clears it.
     */
    private static boolean userMoved;
    /**
     * Zero means no frame has been timed yet, and camera() then assumes a 0.016 s step for its
     * first frame.
     */
    private static long lastNanos;

    /** Курсор в окне (-1 — мыши нет). */
    static double mx = -1, my = -1;

    /**
     * hover() resets this and the three fields below on every call and leaves at most one of
     * actor, item or ground set, because an item clears the other two and an actor clears the
     * ground.
     */
    static class_1657 hoverActor; // боец под курсором (по BB)
    static boolean hoverMount; // попали в коня, а не в седока: та же цель, другое тело
    static class_1297 hoverItem; // ЛКМ по предмету = дойти и подобрать
    static class_243 hoverGround; // точка на земле под курсором
    /**
     * Stays null unless it is the player's own planning turn with no jump mode or spell aim.
     * click() walks along it after trimToRing().
     */
    static List<class_243> path; // плановый путь до цели под курсором
    /**
     * The goal cell (or item id), the player's block position and the round, joined. The expensive
     * A* search runs again only when this string changes.
     */
    private static String pathKey;
    /**
     * While set, a left click on ground jumps instead of walking. It is cleared by toggle(),
     * onTurn(), a right click and after each jump.
     */
    static boolean jumpMode;
    private static FightState.End endSeen; // конец боя, который уже показали

    /**
     * With faceUntil, this keeps the target that face() set. look() keeps turning toward it, body
     * included, until the deadline passes.
     */
    private static class_243 faceAt;
    private static long faceUntil;

    /**
     * The radius trackAdj() uses to count a fighter as adjacent, compared against the distance
     * between entity positions.
     */
    static final double ADJ = 2.0;
    /**
     * attack() strikes without moving when the eye-to-hitbox reach is at most MELEE - 0.1, which
     * is 1.9.
     */
    static final double MELEE = 2.0;

    /** Камера следует за активным бойцом, пока игрок её не сдвинул. */
    public static boolean following() {
        return on && !userMoved;
    }

    /**
     * Lets other code claim or release the camera, with the same effect as WASD movement.
     */
    static void ownCamera(boolean own) {
        userMoved = own;
    }

    /**
     * This is the gate used by camera(), drive(), hover() and click(). It needs the switch on, a
     * player, no free camera, and either a started fight or endHold().
     */
    public static boolean active() {
        class_310 mc = class_310.method_1551();
        if (!on || mc.field_1724 == null || FightCamera.freecam(mc))
            return false;
        FightState.State s = FightState.state;
        // && binds tighter than ||, so the end hold applies even when no state exists.
        return s != null && s.started() || endHold();
    }

    /** Держать вид после конца боя: пока открыта панель итогов или секунду после нового конца. */
    static boolean endHold() {
        FightState.End e = FightState.lastEnd;
        if (FightEndPanel.isOpen()) {
            // Показали — запомнили, чтобы этот конец больше не держал вид
            FightTactical.endSeen = e;
            return true;
        }
        // For example, an end recorded at time T still holds the view at T+400 ms but not at
        // T+1000 ms, and never after its panel has been shown.
        return e != null && e != FightTactical.endSeen
                && System.currentTimeMillis() - e.at() < 1000;
    }

    /**
     * Flips the view and resets walking and jumping either way. Turning on seeds every camera
     * point from the player, and turning off hands the camera yaw back to the player.
     */
    static void toggle() {
        class_310 mc = class_310.method_1551();
        // Ручное решение — автовключение больше не нужно
        autoUntil = 0;
        on = !on;
        FightFx.LOG.info("[votivefight] вид сверху: {} (экран {}, камера {})", on ? "вкл" : "выкл",
                screenName(mc), cameraName(mc));
        jumpMode = false;
        walk = null;
        if (on && mc.field_1724 != null) {
            ux = x = fx = mc.field_1724.method_23317();
            uz = z = fz = mc.field_1724.method_23321();
            uy = y = fy = mc.field_1724.method_23318();
            floorOf = null;
            yaw = mc.field_1724.method_36454();
            userMoved = false;
            // Setting the shown distance straight to dist stops the first frame from animating a
            // zoom.
            shownDist = dist;
        } else if (mc.field_1724 != null) {
            // Выходим: развернуть игрока по направлению камеры
            mc.field_1724.method_36456(yaw);
        }
        FightSounds.now("tick", 1.3f, 0.25f);
        // Forced, so the roof cut appears or disappears right away instead of waiting for the 400
        // ms throttle.
        updateCut(true);
    }

    /** Смена хода: камера снова следует за бойцом, ходьба и прыжок сбрасываются. */
    static void onTurn(UUID who) {
        // The new turn returns the camera to follow mode and drops any walk or jump planned in the
        // previous turn.
        userMoved = false;
        walk = null;
        jumpMode = false;
    }

    /**
     * Runs the per-tick bookkeeping. With no fight it clears fight data and either keeps the view
     * for the end hold or switches it off. In a fight it handles start, auto-enable, adjacency,
     * walk pausing, the cut, occlusion, culling and head turning.
     */
    static void tick(class_310 mc) {
        FightState.State s = FightState.state;
        boolean fight = s != null && s.started() && mc.field_1724 != null;
        // Fight data is cleared before the hold check, so the end screen shows no adjacency,
        // occlusion or face target.
        if (!fight) {
            adj.clear();
            adjKey = null;
            faceAt = null;
            occluded.clear();
            started = false;
            autoUntil = 0;
            camWarned = false;
            // During the end hold the view stays on but the player must not keep walking, and the
            // cut keeps its throttled update.
            if (on && mc.field_1724 != null && endHold()) {
                walk = null;
                jumpMode = false;
                updateCut(false);
                return;
            }
            // Once the hold is over the view turns off and the cut is removed at once with a
            // forced update.
            if (on) {
                on = false;
                walk = null;
                updateCut(true);
            }
            floorOf = null;
            return;
        }
        long now = System.currentTimeMillis();
        if (!started) {
            started = true;
            // camFrameAt is set here so the missing-camera warning below measures from the fight
            // start and not from an old frame.
            camFrameAt = now; // отсчёт «кадры пошли» с начала боя
            if (!s.watcher()) FightPortrait.send();
            // Opens a six-second window in which the view is switched on automatically when the
            // config asks for it. Zero means no window.
            autoUntil = FightConfig.tacticalStart ? now + 6000 : 0;
            FightFx.LOG.info(
                    "[votivefight] старт боя: вид сверху {}, экран {}, камера {}, вид {}, в очереди {}",
                    on, screenName(mc), cameraName(mc), mc.field_1690.method_31044(), !s.watcher());
        }
        // While the window is open and the view is off, each tick tries to switch it on. Free
        // camera and spectators are skipped, so the window can run out with the view still off,
        // which triggers the warning.
        if (autoUntil > 0) {
            if (!on && now <= autoUntil) {
                // Свободную камеру не трогаем, зрителю вид не включаем
                if (!FightCamera.freecam(mc) && !s.watcher())
                    toggle();
            } else {
                if (!on) {
                    FightFx.LOG.warn(
                            "[votivefight] вид сверху на старте не включился: камера {}, в очереди {}",
                            cameraName(mc), !s.watcher());
                }
                // Also reached on the first tick after the view came on, which closes the window
                // quietly.
                autoUntil = 0;
            }
        }
        // Adjacency is tracked even while the view is off, since adj is a package-level set.
        trackAdj(mc, s);
        if (!on) {
            occluded.clear();
            return;
        }
        // camera() refreshes camFrameAt on every frame it produces, so 1.5 s without an update
        // while the tactical screen is open means the pose is not being used. camWarned limits
        // this to one warning per fight.
        if (active() && (mc.field_1755 instanceof FightTacticalScreen)
                && now - camFrameAt > 1500 && !camWarned) {
            camWarned = true;
            FightFx.LOG.warn(
                    "[votivefight] вид сверху включён, но камера боя не ставится {} мс: камера {}, вид {}",
                    now - camFrameAt, cameraName(mc),
                    mc.field_1690.method_31044());
        }
        Walk cur = walk;
        if (cur != null) {
            FightState.Entry act = s.active();
            // A walk belongs to the player's own turn. Once the active entry is someone else, the
            // walk is dropped and its then action never runs.
            if (act == null || !act.uuid().equals(mc.field_1724.method_5667())) {
                walk = null; // ход ушёл — идти больше некуда
            } else {
                // Вне фазы планирования или в паузе ходьба стоит
                cur.paused = s.phase != FightState.PH_TURN || s.paused();
            }
        }
        updateCut(false);
        // Occlusion is only needed while the camera is really in use, and otherwise the set is
        // emptied so no one is drawn as hidden.
        if (active())
            findOccluded(mc, s);
        else
            occluded.clear();
        keepVisible(mc, s);
        look(mc, s);
    }

    /**
     * Куда смотрит голова игрока: при наведении — на то, что под курсором,
     * в чужой ход — на активного бойца.
     */
    private static void look(class_310 mc, FightState.State s) {
        // Decides the head direction in priority order: an active face() hold, then nothing while
        // walking or in jump mode, then the cursor while aiming, then the active fighter in
        // someone else's turn. Pausing stops all of it.
        if (!active() || mc.field_1724 == null || s.paused()) return;
        if (faceAt != null) {
            if (System.currentTimeMillis() < faceUntil) {
                turnTo(mc, faceAt, 0.6f, true);
                return;
            }
            faceAt = null;
        }
        if (walk != null || jumpMode) return;
        // Aiming covers the player's own planning turn and a reaction phase in which the player
        // may react.
        boolean aiming = (s.myTurn() && s.phase == FightState.PH_TURN) || (s.phase == FightState.PH_REACT && s.canReact());
        if (aiming) {
            if (!FightCamera.foreignScreen(mc)) lookAtCursor(mc);
            return;
        }
        FightState.Entry act = s.active();
        // With no active fighter, or the player active outside aiming, there is no one to watch.
        if (act == null || act.uuid().equals(mc.field_1724.method_5667())) return;
        // Лежащий, сбитый или подконтрольный игрок головой не крутит
        FightState.Entry mine = s.find(mc.field_1724.method_5667());
        if (mine != null && (mine.down() || mine.prone() || mine.controlled())) return;
        class_1657 t = mc.field_1687.method_18470(act.uuid());
        // The small fraction 0.15 gives a slow follow, and only the head turns.
        if (t != null) turnTo(mc, t.method_33571(), 0.15f, false);
    }

    /** Повернуть голову к тому, что под курсором. */
    private static void lookAtCursor(class_310 mc) {
        // No cursor, or a cursor over the HUD, leaves the head still.
        if (mx < 0 || FightHud.overHud(mx, my)) return;
        // Targets in priority order: the hovered fighter's eye point, the item position, or 0.9
        // above the ground point so the head does not aim at the floor.
        class_243 at = hoverActor != null ? hoverActor.method_33571()
                : hoverItem != null ? hoverItem.method_19538()
                : hoverGround != null ? hoverGround.method_1031(0, 0.9, 0) : null;
        // The player never turns toward themselves when hovering their own body during a friendly
        // spell.
        if (at != null && hoverActor != mc.field_1724) turnTo(mc, at, 0.35f, false);
    }

    /**
     * Eases yaw and pitch a fraction k toward the direction from the player's eye to at, so
     * repeated calls converge. For example, yaw 10° toward a wanted 50° with k 0.35 gives 24°. The
     * body turns too only when body is set.
     */
    private static void turnTo(class_310 mc, class_243 at, float k, boolean body) {
        class_243 eye = mc.field_1724.method_33571();
        double dx = at.field_1352 - eye.field_1352;
        double dy = at.field_1351 - eye.field_1351;
        double dz = at.field_1350 - eye.field_1350;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Цель почти над головой — не дёргаем
        if (dh < 0.4) return;
        // atan2(-dx, dz) gives 0° for a target along +z and 90° for one along -x.
        float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The pitch is negated so a higher target gives a negative pitch, then clamped to -35..40
        // so the head never tilts fully up or down.
        float wantPitch = class_3532.method_15363(
                (float) -Math.toDegrees(Math.atan2(dy, dh)), -35, 40);
        float yaw = mc.field_1724.method_36454();
        float pitch = mc.field_1724.method_36455();
        float ny = yaw + class_3532.method_15393(wantYaw - yaw) * k;
        float np = pitch + (wantPitch - pitch) * k;
        // Changes under 0.3° in both axes are skipped, which keeps an already-aligned head from
        // jittering every tick.
        if (Math.abs(class_3532.method_15393(ny - yaw)) < 0.3f
                && Math.abs(np - pitch) < 0.3f) return;
        mc.field_1724.method_36456(ny);
        mc.field_1724.method_5847(ny); // голова
        mc.field_1724.method_36457(np);
        if (body) mc.field_1724.method_5636(ny); // тело — только при действии
    }

    /** Повернуть тело и голову к точке и держать так 0.6 с. */
    static void face(class_243 at) {
        // Sets a 600 ms hold that look() keeps applying with k 0.6, so the turn completes over
        // several ticks and is not undone by cursor tracking.
        class_310 mc = class_310.method_1551();
        if (at == null || !active() || mc.field_1724 == null) return;
        faceAt = at;
        faceUntil = System.currentTimeMillis() + 600;
        turnTo(mc, at, 0.5f, true);
    }

    /** Повернуть тело к центру целей. */
    static void face(List<UUID> targets) {
        // Averages the loaded targets other than the player, using 0.6 of each one's height for y.
        // For example, targets at x 0 and x 4 give x 2. If no target counts, nothing turns.
        class_310 mc = class_310.method_1551();
        if (targets == null || mc.field_1687 == null || mc.field_1724 == null) return;
        double cx = 0, cy = 0, cz = 0;
        int n = 0;
        for (UUID u : targets) {
            // Ключ коня — к его седоку
            class_1657 p = mc.field_1687.method_18470(FightMounts.who(u));
            if (p == null || p == mc.field_1724) continue;
            cx += p.method_23317();
            cy += p.method_23318() + p.method_17682() * 0.6;
            cz += p.method_23321();
            n++;
        }
        if (n > 0) face(new class_243(cx / n, cy / n, cz / n));
    }

    /** Своё действие — повернуться к целям. */
    static void onAction(FightFx.Action action) {
        class_310 mc = class_310.method_1551();
        // Only the player's own actions with at least one target turn the player.
        if (mc.field_1724 != null && action.actor().equals(mc.field_1724.method_5667())
                && !action.targets().isEmpty())
            face(action.targets());
    }

    // --- соседи в пределах досягаемости в свой ход ---

    static final Set<UUID> adj = new HashSet<>();
    /**
     * Set only by the ring seed below. While it is null, the per-tick update after the seed is
     * skipped, so adj stays empty.
     */
    private static String adjKey;

    /**
     * Keeps adj in step with positions during the player's turn. With a ring, a new round or start
     * point re-seeds from the ring centre, and then every tick adds fighters within ADJ of the
     * player's current position and removes the ones farther away or down.
     */
    private static void trackAdj(class_310 mc, FightState.State s) {
        var act = s.active();
        UUID me = mc.field_1724.method_5667();
        if (act == null || !act.uuid().equals(me)) {
            adj.clear();
            adjKey = null;
            return;
        }
        if (s.ring) {
            // Новый раунд или новая точка старта — список соседей собираем заново от центра кольца
            String key = s.round + "|" + s.sx + "|" + s.sy + "|" + s.sz;
            if (!key.equals(adjKey)) {
                adjKey = key;
                adj.clear();
                class_243 st = new class_243(s.sx, s.sy, s.sz);
                for (FightState.Entry e : s.entries) {
                    if (e.uuid().equals(me) || e.down()) continue;
                    class_1657 pe = mc.field_1687.method_18470(e.uuid());
                    // The seed measures from the ring start, not from the player. A fighter near
                    // the start is listed even if the player has already stepped away.
                    if (pe != null && pe.method_19538().method_1022(st) <= ADJ) adj.add(e.uuid());
                }
            }
        }
        if (adjKey == null) return;
        class_243 at = mc.field_1724.method_19538();
        for (FightState.Entry e : s.entries) {
            if (e.uuid().equals(me)) continue;
            if (e.down()) { adj.remove(e.uuid()); continue; }
            class_1657 pe = mc.field_1687.method_18470(e.uuid());
            // A fighter whose entity is not loaded keeps whatever membership it already had.
            if (pe == null) continue;
            double d = pe.method_19538().method_1022(at);
            if (d <= ADJ) adj.add(e.uuid());
            else if (d > ADJ) adj.remove(e.uuid());
        }
    }

    /** Не даёт EntityCulling прятать участников боя. */
    private static void keepVisible(class_310 mc, FightState.State s) {
        if (mc.field_1687 == null) return;
        if (!cullLooked) {
            cullLooked = true;
            try {
                // The lookup is by name so the code loads and runs even when that library is
                // absent. Throwable is caught so that any failure just disables the feature.
                cullable = Class.forName("dev.tr7zw.entityculling.versionless.access.Cullable");
                cullTimeout = cullable.getMethod("setTimeout");
            } catch (Throwable t) {
                cullable = null;
            }
        }
        if (cullable == null) return;
        for (UUID u : FightState.fxPeople()) {
            class_1657 p = mc.field_1687.method_18470(u);
            if (p == null || !cullable.isInstance(p)) continue;
            try {
                cullTimeout.invoke(p);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Makes the reflective lookup run once per session, whether it succeeded or not.
     */
    private static boolean cullLooked;
    private static Method cullTimeout;
    private static Class<?> cullable;

    /**
     * Ensures one missing-camera warning per fight. It is reset whenever no fight runs.
     */
    private static boolean camWarned;
    /**
     * Deadline in epoch milliseconds for auto-enabling the view. Zero means no pending
     * auto-enable.
     */
    private static long autoUntil;
    /**
     * Time of the last pose that camera() produced, or of the fight start before the first pose.
     */
    private static long camFrameAt;

    /**
     * Log helper that gives the open screen's simple class name, or "нет" when there is none.
     */
    private static String screenName(class_310 mc) {
        return mc.field_1755 == null ? "нет" : mc.field_1755.getClass().getSimpleName();
    }

    /**
     * Log helper that says whether the camera entity is the player, another entity class or
     * missing.
     */
    private static String cameraName(class_310 mc) {
        class_1297 c = mc.method_1560();
        return c == null ? "нет" : c == mc.field_1724 ? "игрок" : c.getClass().getName();
    }

    /** Поза камеры вида сверху на этот кадр; null — вид не активен. */
    public static FightCamera.Pose camera(float td) {
        if (!active()) return null;
        class_310 mc = class_310.method_1551();
        camFrameAt = System.currentTimeMillis();
        long now = System.nanoTime();
        // The frame step is capped at 0.1 s, so a stall does not make the smoothing or WASD speed
        // leap.
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        FightState.State s = FightState.state;
        FightState.Entry act = s == null ? null : s.active();
        class_1657 t = act == null || mc.field_1687 == null ? null
                : mc.field_1687.method_18470(act.uuid());
        // Falls back to the player when there is no active fighter or its entity is not loaded.
        if (t == null) t = mc.field_1724;
        class_243 tp = t.method_30950(td);
        // Высота пола: в прыжке держим нижнюю точку, на земле или ниже — обновляем
        if (t != floorOf) {
            floorOf = t;
            floorY = tp.field_1351;
        } else if (t.method_24828() || tp.field_1351 < floorY) {
            floorY = tp.field_1351;
        }
        // Пока игрок не трогал камеру, точка обзора следует за целью
        if (!userMoved) {
            ux = tp.field_1352;
            uz = tp.field_1350;
            uy = floorY;
        }
        // WASD — двигать точку обзора; Q/E — поворот
        long win = mc.method_22683().method_4490();
        // Keys move the view only when no screen is open or one of the two fight screens is, so
        // typing in other screens does not pan it.
        boolean keys = mc.field_1755 == null || mc.field_1755 instanceof FightTacticalScreen
                || mc.field_1755 instanceof FightWatchScreen;
        // Pan speed scales with zoom. At dist 14 it is 12 blocks per second, and at 28 it is 24,
        // so a 0.05 s frame moves 1.2 blocks.
        double sp = 12f * dt * (dist / 14f);
        double fyaw = Math.toRadians(yaw);
        // At yaw 0 the forward vector is (0, +1) on x/z and the right vector is (-1, 0). Both
        // rotate with yaw so WASD follows the screen.
        double fwx = -Math.sin(fyaw), fwz = Math.cos(fyaw);  // вперёд
        double rtx = -Math.cos(fyaw), rtz = -Math.sin(fyaw); // вправо
        boolean wasd = false;
        if (keys) {
            // Each of the four bindings is read through key(), so a binding mapped to a non-key
            // input never pans.
            if (key(win, mc.field_1690.field_1894)) { ux += fwx * sp; uz += fwz * sp; wasd = true; }
            if (key(win, mc.field_1690.field_1881)) { ux -= fwx * sp; uz -= fwz * sp; wasd = true; }
            if (key(win, mc.field_1690.field_1849)) { ux += rtx * sp; uz += rtz * sp; wasd = true; }
            if (key(win, mc.field_1690.field_1913)) { ux -= rtx * sp; uz -= rtz * sp; wasd = true; }
            // Q and E are read as raw keys and turn at 92° per second.
            if (class_3675.method_15987(win, GLFW.GLFW_KEY_Q)) yaw -= 92f * dt;
            if (class_3675.method_15987(win, GLFW.GLFW_KEY_E)) yaw += 92f * dt;
        }
        // Any pan claims the camera and stamps shotMuteAt, so clashes up to this moment no longer
        // take the view.
        if (wasd) {
            userMoved = true;
            shotMuteAt = System.currentTimeMillis();
        }
        // Сдвинутая игроком точка ложится на ближайший пол
        if (userMoved) uy = groundNear(mc, ux, uy, uz);
        // An active clash shot overrides the focus but leaves ux/uz/uy untouched, so the view
        // returns to them when the shot expires.
        Shot shot = shot(mc, td);
        if (shot != null) {
            fx = shot.x;
            fz = shot.z;
            fy = shot.y;
        } else {
            fx = ux;
            fz = uz;
            fy = uy;
        }
        // k = 1 - e^(-4·dt) covers the same share of the gap per second at any frame rate. At 60
        // fps k is about 0.064. Height eases faster (rate 6) and distance slower (rate 3).
        double k = 1 - Math.exp(-dt * 4);
        x += (fx - x) * k;
        z += (fz - z) * k;
        y += (fy - y) * (1 - Math.exp(-dt * 6));
        // A shot can only pull the camera back, never closer than the user's zoom.
        float want = shot != null ? Math.max(dist, shot.dist) : dist;
        shownDist += (want - shownDist) * (1 - Math.exp(-dt * 3));
        class_243 look = new class_243(x, y + 0.6, z);
        class_243 dir = class_243.method_1030(PITCH, yaw);
        class_243 pos = look.method_1020(dir.method_1021(shownDist));
        return new FightCamera.Pose(pos, yaw, PITCH);
    }

    /** Гасит тошноту, пока камера боя активна. */
    static void calmNausea(class_310 mc) {
        // Clears the two fields whenever this view or FightCamera drives the camera.
        if (mc.field_1724 != null && (active() || FightCamera.isOverriding())) {
            mc.field_1724.field_44911 = 0f;
            mc.field_1724.field_44912 = 0f;
        }
    }

    /**
     * The distance actually used for the pose, eased toward dist or a shot's distance. toggle()
     * snaps it to dist.
     */
    private static float shownDist = 14f;

    /** Кадр на перестрелку: между атакующим и его целями, с отдалением по разбросу. */
    private record Shot(double x, double y, double z, float dist) {}

    /** Сколько держать кадр после результата обмена. */
    private static final long SHOT_HOLD = 1600;

    /**
     * Frames the latest clash within SHOT_HOLD. Every qualifying clash by the same attacker adds
     * its loaded defender (or a mount's rider), the focus is set 60% of the way from attacker to
     * their centre, and the distance grows with how spread out they are. It returns null when
     * nothing qualifies.
     */
    private static Shot shot(class_310 mc, float td) {
        long now = System.currentTimeMillis();
        FightRolls.Clash last = FightRolls.latest(now, SHOT_HOLD);
        // Камеру сдвинули руками после этого обмена — его не снимаем
        if (last == null || last.at <= shotMuteAt) return null;
        class_1657 att = mc.field_1687.method_18470(last.att);
        if (att == null) return null;
        List<class_243> ts = new ArrayList<>();
        for (FightRolls.Clash c : FightRolls.clashes) {
            if (!last.att.equals(c.att) || c.def == null || !c.rolled()) continue;
            // A clash counts if it is not old or quiet, came after the last pan, and is either
            // unresolved and at most 12 s old or resolved within SHOT_HOLD.
            if (!c.old && !c.quiet && c.at > shotMuteAt
                    && (c.resultAt == 0 ? now - c.at <= 12000 : now - c.resultAt <= SHOT_HOLD)) {
                class_1657 d = mc.field_1687.method_18470(FightMounts.who(c.def));
                if (d != null && d != att) ts.add(d.method_30950(td));
            }
        }
        if (ts.isEmpty()) return null;
        class_243 ap = att.method_30950(td);
        double cx = 0, cy = 0, cz = 0;
        for (class_243 v : ts) { cx += v.field_1352; cy += v.field_1351; cz += v.field_1350; }
        cx /= ts.size(); cy /= ts.size(); cz /= ts.size();
        // For example, an attacker at x 0 and defenders centred at x 10 give a focus x of 6, which
        // keeps both sides in frame.
        double px = ap.field_1352 + (cx - ap.field_1352) * 0.6;
        double py = ap.field_1351 + (cy - ap.field_1351) * 0.6;
        double pz = ap.field_1350 + (cz - ap.field_1350) * 0.6;
        // Spread is the largest horizontal distance from the focus to the attacker or any
        // defender. It starts with the attacker's distance.
        double spread = Math.hypot(ap.field_1352 - px, ap.field_1350 - pz);
        for (class_243 v : ts) {
            spread = Math.max(spread, Math.hypot(v.field_1352 - px, v.field_1350 - pz));
        }
        // Distance = spread·1.6 + 7, capped at 24. A spread of 6 gives 16.6, and one of 11 or more
        // gives 24.
        return new Shot(px, py, pz, (float) Math.min(24, spread * 1.6 + 7));
    }

    /**
     * A binding counts only when its bound key is of type class_307.field_1668 and that key is
     * held down in the window, so bindings mapped elsewhere are ignored.
     */
    private static boolean key(long win, class_304 kb) {
        class_3675.class_306 k = KeyBindingHelper.getBoundKeyOf(kb);
        return k.method_1442() == class_3675.class_307.field_1668
                && class_3675.method_15987(win, k.method_1444());
    }

    /** Высота ближайшего пола над или под точкой; не нашли — прежняя высота. */
    private static double groundNear(class_310 mc, double px, double py, double pz) {
        class_2338.class_2339 m = new class_2338.class_2339();
        int bx = class_3532.method_15357(px);
        int bz = class_3532.method_15357(pz);
        int by = class_3532.method_15357(py);
        // По очереди вверх и вниз, с растущим расстоянием
        for (int d = 0; d < 8; d++) {
            for (int sgn : new int[]{1, -1}) {
                int yy = by + sgn * d;
                m.method_10103(bx, yy, bz);
                // For example, from by = 64 with the first standable cell at 62, the search stops
                // at d = 2 going down and returns 62 plus that cell's floor offset.
                if (standable(mc.field_1687, m)) return yy + floorOffset(mc.field_1687, m);
            }
        }
        return py;
    }

    /**
     * Each step scales the distance by 0.9 to zoom in or 1.1 to zoom out, within 6..28. For
     * example, 14 becomes 12.6 or 15.4.
     */
    static void zoom(double v) {
        dist = class_3532.method_15363(dist * (v > 0 ? 0.9f : 1.1f), 6f, 28f);
    }

    static void rotate(double dx) {
        // Mouse drag rotates the view at 0.35° per unit of dx.
        yaw += (float) dx * 0.35f;
    }

    /** Бойцы, закрытые от камеры блоками. */
    static final Set<UUID> occluded = new HashSet<>();
    private static long occludedAt;
    /**
     * Maximum depth by which a fighter may sit behind the hit block and still be picked by the
     * cursor.
     */
    private static final double THROUGH = 6.0;

    /**
     * Resolves what the cursor points at. It casts a 90-block ray, picks the nearest fighter or
     * mount box, drops it for a much nearer block, prefers a nearer thrown item, and then
     * refreshes the planned path when the cache key changes.
     */
    static void hover(class_310 mc, FightState.State s) {
        hoverActor = null;
        hoverMount = false;
        hoverItem = null;
        hoverGround = null;
        if (!active()) {
            occluded.clear();
            path = null;
            return;
        }
        // Over the HUD or with no cursor, the path is cleared, so a click there cannot walk.
        if (mx < 0 || FightHud.overHud(mx, my)) {
            path = null;
            return;
        }

        class_243[] r = FightProject.ray(mx, my);
        if (r == null) return;
        class_243 from = r[0];
        class_243 to = from.method_1019(r[1].method_1021(90));
        double best = Double.MAX_VALUE;
        UUID me = mc.field_1724.method_5667();
        // A non-hostile spell lets the player target themselves. Otherwise the player's own entry
        // is skipped.
        boolean self = SpellAim.active() && !SpellAim.spell.hostile();
        for (FightState.Entry e : s.entries) {
            if (e.uuid().equals(me) && !self) continue;
            if (e.down()) continue;
            class_1657 p = mc.field_1687.method_18470(e.uuid());
            if (p == null) continue;
            // Boxes are grown by 0.2 so slim bodies are easier to click. The nearest hit along the
            // ray wins.
            Optional<class_243> h = p.method_5829().method_1014(0.2).method_992(from, to);
            if (h.isPresent() && h.get().method_1022(from) < best) {
                best = h.get().method_1022(from);
                hoverActor = p;
                hoverMount = false;
            }
            // Конь — та же цель, другое тело
            class_238 mb = !e.mounted() || e.uuid().equals(me) ? null
                    : !SpellAim.active()
                    || SpellAim.mountsOk() || SpellAim.unseatAim()
                    ? FightMounts.box(e.uuid()) : null;
            Optional<class_243> hm = mb == null ? Optional.empty() : mb.method_992(from, to);
            // A mount must be at least 0.05 nearer than the best hit so far to win, so near ties
            // go to the rider.
            if (hm.isPresent() && hm.get().method_1022(from) < best - 0.05) {
                best = hm.get().method_1022(from);
                hoverActor = p;
                hoverMount = true;
            }
        }
        // Блоки под курсором, с учётом срезанной крыши и жидкостей
        class_3965 bh = raycastCut(mc, from, to, class_3959.class_3960.field_17558, true);
        // Copied right away because lastFluid is shared static state that the next raycastCut()
        // call resets.
        boolean fluid = lastFluid;
        // Only a hit of type field_1332 gives a block distance. Any other result counts as no
        // block.
        double bd = bh != null && bh.method_17783() == class_239.class_240.field_1332
                ? bh.method_17784().method_1022(from) : Double.MAX_VALUE;
        // Верх блока на уровне собственных ног игрока
        boolean ownFloor = bd < Double.MAX_VALUE && bh.method_17780() == class_2350.field_11036
                && Math.abs(bh.method_17784().field_1351 - mc.field_1724.method_23318()) < 0.6;
        // Боец далеко за стеной или за своим полом — курсор на блоке, а не на нём
        if (hoverActor != null && bd < best && (best - bd > THROUGH || ownFloor)) hoverActor = null;
        if (hoverActor == null && bd < Double.MAX_VALUE) {
            best = bd;
            // По жидкости не ходим
            hoverGround = fluid ? null : floorAt(mc, bh);
        }
        // Брошенные предметы рядом
        if (!SpellAim.active() && !jumpMode) {
            // Only entities accepted by FightThrown::is within 40 blocks of the player are tested,
            // and only when not aiming a spell or in jump mode. Each one must beat the current
            // best distance.
            for (class_8150 e : mc.field_1687.method_8390(
                    class_8150.class, mc.field_1724.method_5829().method_1014(40),
                    FightThrown::is)) {
                Optional<class_243> h = e.method_5829().method_1014(0.04).method_992(from, to);
                if (h.isPresent() && h.get().method_1022(from) < best) {
                    best = h.get().method_1022(from);
                    hoverItem = e;
                }
            }
        }
        if (hoverItem != null) { hoverActor = null; hoverGround = null; }
        if (hoverActor != null) hoverGround = null;
        // Путь строим только в свой ход, в фазе планирования
        boolean plan = s.myTurn() && s.phase == FightState.PH_TURN && !jumpMode && !SpellAim.active();
        if (hoverItem != null && plan) {
            // The key includes the item's entity id, so hovering a different item recomputes even
            // from the same spot.
            String key = "item" + hoverItem.method_5628() + "|"
                    + mc.field_1724.method_24515() + "|" + s.round;
            if (!key.equals(pathKey)) {
                pathKey = key;
                // Уже в досягаемости — путь не нужен
                path = reachDist(mc.field_1724, hoverItem) <= 2.9 ? null : approachItem(mc, s, hoverItem);
            }
        } else if (hoverGround != null && plan) {
            class_2338 goal = class_2338.method_49638(hoverGround);
            String key = goal + "|" + mc.field_1724.method_24515() + "|" + s.round;
            if (!key.equals(pathKey)) {
                pathKey = key;
                // planPath() may return null, and click() then reports why no walk starts.
                path = planPath(mc, s, goal);
            }
        } else {
            path = null;
            pathKey = null;
        }
    }

    /**
     * Луч по миру без срезанных блоков. С fluids ловит и жидкость; попадание в неё
     * отмечается в lastFluid.
     */
    private static class_3965 raycastCut(class_310 mc, class_243 from,
            class_243 to, class_3959.class_3960 type, boolean fluids) {
        // Reset first, so the flag describes only this cast.
        lastFluid = false;
        class_3959 ctx = new class_3959(from, to, type,
                fluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348,
                mc.field_1724);
        return class_1922.method_17744(from, to, ctx, (rctx, pos) -> {
            if (cut(pos.method_10263(), pos.method_10264(), pos.method_10260())) return null;
            class_2680 st = mc.field_1687.method_8320(pos);
            class_265 sh = rctx.method_17748(st, mc.field_1687, pos);
            class_3965 bh = mc.field_1687.method_17745(from, to, pos, sh, st);
            if (!fluids) return bh;
            class_3610 fs = mc.field_1687.method_8316(pos);
            // An empty fluid state leaves the plain block hit.
            if (fs.method_15769()) return bh;
            class_3965 fh = rctx.method_17749(fs, mc.field_1687, pos).method_1092(from, to, pos);
            if (fh != null && (bh == null
                    || !(from.method_1025(bh.method_17784()) <= from.method_1025(fh.method_17784())))) {
                lastFluid = true;
                return fh;
            }
            return bh;
        }, ctx2 -> null);
    }

    /**
     * Set only by the latest raycastCut() call with fluids when a fluid surface won.
     */
    private static boolean lastFluid;

    /** Раз в 100 мс: кто из бойцов закрыт блоками от камеры. */
    private static void findOccluded(class_310 mc, FightState.State s) {
        long now = System.currentTimeMillis();
        if (now - occludedAt < 100) return;
        occludedAt = now;
        occluded.clear();
        class_243 cam = FightProject.camera();
        // If the camera is more than 64 blocks from the player (compared as squares against 4096),
        // the set stays empty.
        if (cam.method_1025(mc.field_1724.method_19538()) > 64.0 * 64.0) return;
        UUID me = mc.field_1724.method_5667();
        for (FightState.Entry e : s.entries) {
            if (e.down() || (e.uuid().equals(me) && !e.active())) continue;
            class_1657 p = mc.field_1687.method_18470(e.uuid());
            if (p == null) continue;
            // Закрыт, если не видно ни глаз, ни середины тела
            if (blocked(mc, cam, p.method_33571())
                    && blocked(mc, cam, p.method_19538().method_1031(0, p.method_17682() * 0.5, 0)))
                occluded.add(e.uuid());
        }
    }

    /**
     * Uses the field_23142 shape type without fluids, so water does not hide a fighter. Cut blocks
     * are skipped here too.
     */
    private static boolean blocked(class_310 mc, class_243 from, class_243 to) {
        class_3965 h = raycastCut(mc, from, to, class_3959.class_3960.field_23142, false);
        return h != null && h.method_17783() == class_239.class_240.field_1332;
    }

    /** Куда встать, если курсор попал в блок. */
    private static class_243 floorAt(class_310 mc, class_3965 bh) {
        class_2338 top = bh.method_17777().method_10084();
        // The shortcut applies only when the face's axis passes method_10179 and the cell above
        // the hit block is standable.
        if (bh.method_17780().method_10166().method_10179() && standable(mc.field_1687, top))
            return new class_243(top.method_10263() + 0.5, top.method_10264() + floorOffset(mc.field_1687, top), top.method_10260() + 0.5);
        class_2338 p = bh.method_17780() == class_2350.field_11036
                ? bh.method_17777().method_10084() : bh.method_17777().method_10093(bh.method_17780());
        class_2338.class_2339 m = p.method_25503();
        // Боковая грань: спускаемся до пола, не ниже четырёх блоков
        for (int i = 0; i < 4; i++, m.method_10100(0, -1, 0)) {
            if (standable(mc.field_1687, m))
                return new class_243(m.method_10263() + 0.5, m.method_10264() + floorOffset(mc.field_1687, m), m.method_10260() + 0.5);
        }
        return null;
    }

    /** Можно ли стоять в клетке: есть пол, нет жидкости, тело не упирается в блоки. */
    static boolean standable(class_1922 w, class_2338 p) {
        double f = floorOffset(w, p);
        if (Double.isNaN(f)) return false;
        if (!w.method_8316(p).method_15769() || !w.method_8316(p.method_10084()).method_15769()) return false;
        // The body starts at the floor height, so on a floor 0.5 high it spans y+0.51 to y+2.29
        // and reaches into the second cell above.
        class_238 body = new class_238(p.method_10263() + 0.2, p.method_10264() + f + 0.01, p.method_10260() + 0.2,
                p.method_10263() + 0.8, p.method_10264() + f + 1.79, p.method_10260() + 0.8);
        for (class_2338 q : class_2338.method_10097(p, p.method_10086(2))) {
            class_265 s = w.method_8320(q).method_26220(w, q);
            if (!s.method_1110() && s.method_1090().stream().anyMatch(b -> b.method_996(q).method_994(body))) return false;
        }
        return true;
    }

    /** Высота пола относительно низа клетки; NaN — стоять не на чем. */
    static double floorOffset(class_1922 w, class_2338 p) {
        class_265 in = w.method_8320(p).method_26220(w, p);
        if (!in.method_1110()) {
            double top = in.method_1105(class_2350.class_2351.field_11052);
            return top <= 0.55 ? top : Double.NaN; // низкий блок в клетке — пол, высокий — нет
        }
        class_2338 d = p.method_10074();
        class_265 below = w.method_8320(d).method_26220(w, d);
        if (below.method_1110()) return Double.NaN;
        double top = below.method_1105(class_2350.class_2351.field_11052);
        if (top > 1.001) return Double.NaN;
        return top >= 0.45 ? top - 1.0 : Double.NaN; // слишком низкий блок снизу — не пол
    }

    // --- Поиск пути по клиентскому миру ---

    private record Node(class_2338 p, double fy, double g, double f, Node prev) {}

    /**
     * Height changes tried for each neighbour, in order: level, one up, then one to three down.
     * Only the first standable one is considered.
     */
    private static final int[] DY = {0, 1, -1, -2, -3};

    /**
     * Searches only within the movement ring.
     */
    static List<class_243> findPath(class_310 mc, FightState.State s,
            class_243 start, class_2338 goal) {
        return findPath(mc, s, start, goal, true);
    }

    /** Путь к клетке; в кольце не нашёлся — пробуем с запасом за кольцом. */
    static List<class_243> planPath(class_310 mc, FightState.State s,
            class_2338 goal) {
        List<class_243> p = findPath(mc, s, mc.field_1724.method_19538(), goal, true);
        return p == null && s.ring ? findPath(mc, s, mc.field_1724.method_19538(), goal, false) : p;
    }

    /** A* по клеткам, где можно стоять; null — не дойти. */
    static List<class_243> findPath(class_310 mc, FightState.State s,
            class_243 start, class_2338 goal, boolean inRing) {
        class_1922 w = mc.field_1687;
        Map<Long, Boolean> memo = new HashMap<>();
        // Keyed by the long from method_10063, so each cell is tested once per search.
        Predicate<class_2338> stand =
                p -> memo.computeIfAbsent(p.method_10063(), k -> standable(w, p));
        List<class_2338> occ = occupied(mc, s);
        // The start cell is taken 0.1 above the feet. If it is not standable, the cell above is
        // used instead.
        class_2338 sp = class_2338.method_49637(start.field_1352, start.field_1351 + 0.1, start.field_1350);
        if (!stand.test(sp)) sp = sp.method_10084();
        // For example, moveMax 6 gives a radius of 5.9 inside the ring or 14 outside it.
        double lim = inRing ? s.moveMax - 0.1 : s.moveMax + 8f;
        if (s.ring) {
            double gx = goal.method_10263() + 0.5 - s.sx;
            double gz = goal.method_10260() + 0.5 - s.sz;
            // A goal outside the circle fails at once, before any search.
            if (gx * gx + gz * gz > lim * lim) return null;
        }
        if (!stand.test(goal) || taken(occ, goal)) return null;
        double f0 = floorOffset(w, sp);
        double sy = Double.isNaN(f0) ? start.field_1351 : sp.method_10264() + f0;
        Map<class_2338, Double> best = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f(), b.f()));
        open.add(new Node(sp, sy, 0, h(sp, goal), null));
        best.put(sp, 0.0);
        Node found = null;
        int iter = 0;
        // Expansions are capped at 6000, so a far or enclosed goal returns null without stalling
        // the frame.
        while (!open.isEmpty() && iter++ < 6000) {
            Node n = open.poll();
            if (n.p().equals(goal)) {
                found = n;
                break;
            }
            // Skips queue entries that a cheaper route to the same cell has superseded.
            if (n.g() > best.getOrDefault(n.p(), Double.MAX_VALUE) + 1e-6) continue;
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    if (s.ring) {
                        double rx = n.p().method_10263() + dx + 0.5 - s.sx;
                        double rz = n.p().method_10260() + dz + 0.5 - s.sz;
                        // Neighbours whose centre falls outside the circle are never entered.
                        if (rx * rx + rz * rz > lim * lim) continue;
                    }
                    boolean diag = dx != 0 && dz != 0;
                    // Берём первую по порядку DY высоту, где можно стоять
                    for (int dy : DY) {
                        class_2338 q = n.p().method_10069(dx, dy, dz);
                        if (!stand.test(q)) continue;
                        double fq = q.method_10264() + floorOffset(w, q);
                        double rise = fq - n.fy();
                        // A rise above 1.25 is too high to step or jump, and occupied cells are
                        // refused.
                        if (!(rise > 1.25) && !taken(occ, q)) {
                            if (diag) {
                                // По диагонали — только если оба угла свободны
                                int hy = Math.max(0, dy);
                                class_2338 c1 = n.p().method_10069(dx, hy, 0);
                                class_2338 c2 = n.p().method_10069(0, hy, dz);
                                // A failed corner check breaks out of the DY loop, so the
                                // direction is dropped at every height and not only this one.
                                if (!passable(w, c1) || !passable(w, c2) || taken(occ, c1) || taken(occ, c2)) break;
                            }
                            // Подъём — нужен простор над головой
                            if (rise > 0.6 && !passable(w, n.p().method_10086(2))) break;
                            // For example, a straight level step costs 1.0, a diagonal step down 2
                            // costs 1.4142 + 0.2, and any climb above 0.6 adds 2.5, so level
                            // detours are preferred.
                            double cost = (diag ? 1.4142 : 1.0)
                                    + (rise > 0.6 ? 2.5 : rise < -0.05 ? 0.1 * -rise : 0.0);
                            double g = n.g() + cost;
                            if (g < best.getOrDefault(q, Double.MAX_VALUE)) {
                                best.put(q, g);
                                open.add(new Node(q, fq, g, g + h(q, goal), n));
                            }
                        }
                        // Whether or not q was accepted, the first standable height ends the
                        // search for this direction.
                        break;
                    }
                }
        }
        if (found == null) return null;
        List<class_243> pts = new ArrayList<>();
        for (Node n = found; n != null; n = n.prev()) {
            // Each point is the cell centre at the stored floor height, added in front, so the
            // list runs from start to goal.
            pts.add(0, new class_243(n.p().method_10263() + 0.5, n.fy(), n.p().method_10260() + 0.5));
        }
        // The first point becomes the exact start position, so the walk starts from where the
        // player stands.
        pts.set(0, start);
        return pts;
    }

    /** Клетки, где стоят другие бойцы. */
    private static List<class_2338> occupied(class_310 mc, FightState.State s) {
        List<class_2338> out = new ArrayList<>();
        UUID me = mc.field_1724.method_5667();
        for (FightState.Entry e : s.entries) {
            if (e.uuid().equals(me)) continue;
            class_1657 p = mc.field_1687.method_18470(e.uuid());
            if (p != null)
                out.add(class_2338.method_49637(p.method_23317(), p.method_23318() + 0.1, p.method_23321()));
        }
        return out;
    }

    /**
     * A fighter blocks its own column from one cell below to one above. For example, a fighter at
     * 64 blocks 63, 64 and 65.
     */
    private static boolean taken(List<class_2338> occ, class_2338 q) {
        for (class_2338 o : occ) {
            if (o.method_10263() == q.method_10263() && o.method_10260() == q.method_10260()
                    && Math.abs(o.method_10264() - q.method_10264()) <= 1) return true;
        }
        return false;
    }

    /**
     * A corner cell can be passed if it has no collision shape or can itself be stood in.
     */
    private static boolean passable(class_1922 w, class_2338 p) {
        return w.method_8320(p).method_26220(w, p).method_1110() || standable(w, p);
    }

    /**
     * The estimate is horizontal straight-line distance. Every step costs at least its horizontal
     * length, so the estimate never exceeds the real cost.
     */
    private static double h(class_2338 a, class_2338 b) {
        double dx = a.method_10263() - b.method_10263();
        double dz = a.method_10260() - b.method_10260();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Авто-ходьба по точкам пути; then — что сделать по приходу. */
    private static final class Walk {
        final List<class_243> pts;
        int i = 1;
        long lastProgress = System.currentTimeMillis();
        double lastDist = Double.MAX_VALUE;
        // обнуляется, если ходьба сорвалась
        Runnable then;
        // не фаза планирования или пауза — стоим
        boolean paused;

        Walk(List<class_243> pts, Runnable then) {
            this.pts = pts;
            this.then = then;
        }
    }

    /**
     * Only one walk exists at a time. walkTo() replaces it, and clearing it stops drive() from
     * steering.
     */
    private static Walk walk;

    static boolean walking() {
        return walk != null;
    }

    /**
     * With fewer than two points there is nowhere to go, so then runs right away. For example,
     * attacking after an empty path still happens.
     */
    static void walkTo(List<class_243> pts, Runnable then) {
        if (pts == null || pts.size() < 2) {
            if (then != null) then.run();
            return;
        }
        walk = new Walk(pts, then);
    }

    /** Управление игроком в виде сверху: ручной ввод гасится, авто-ходьба ведёт по пути. */
    public static void drive(class_744 input) {
        class_310 mc = class_310.method_1551();
        if (!active()) return;
        input.field_3905 = 0;
        input.field_3907 = 0;
        input.field_3906 = input.field_3908 = input.field_3909 = input.field_3910 = false;
        input.field_3904 = false;
        input.field_3903 = false;

        Walk cur = walk;
        if (cur == null || mc.field_1724 == null) return;
        // While paused, the progress time is refreshed, so the pause is not counted as being
        // stuck.
        if (cur.paused) { cur.lastProgress = System.currentTimeMillis(); return; }

        class_243 pos = mc.field_1724.method_19538();
        class_243 t = cur.pts.get(cur.i);
        double dx = t.field_1352 - pos.field_1352, dz = t.field_1350 - pos.field_1350;
        double dh = Math.sqrt(dx * dx + dz * dz);
        boolean last = cur.i == cur.pts.size() - 1;
        // Точка достигнута — к следующей; последняя — закончить и выполнить then
        if (dh < (last ? 0.18 : 0.35) && Math.abs(t.field_1351 - pos.field_1351) < 1.1) {
            cur.i++;
            if (cur.i >= cur.pts.size()) {
                // The walk is cleared before then runs, so then can start a new walk or attack
                // safely.
                var then = cur.then;
                walk = null;
                if (then != null) then.run();
                return;
            }
            t = cur.pts.get(cur.i);
            dx = t.field_1352 - pos.field_1352;
            dz = t.field_1350 - pos.field_1350;
            dh = Math.sqrt(dx * dx + dz * dz);
        }
        // Застряли: оставшийся путь полторы секунды не сокращается
        long now = System.currentTimeMillis();
        // The distance to the next point plus one per remaining segment. For example, five points
        // with i at 2 and 0.8 to go gives 2.8.
        double remain = dh + (cur.pts.size() - 1 - cur.i);
        // Only a drop of more than 0.05 counts as progress, so jittering in place still times out.
        if (remain < cur.lastDist - 0.05) {
            cur.lastDist = remain;
            cur.lastProgress = now;
        }
        if (now - cur.lastProgress > 1500) {
            walk = null;
            // Clearing then makes sure an aborted walk never fires its follow-up action.
            cur.then = null;
            FightHud.toast("Не дойти");
            return;
        }
        float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mc.field_1724.method_36456(want);
        mc.field_1724.method_5847(want);
        // У последней точки замедляемся
        input.field_3905 = last && dh < 0.6 ? (float) Math.max(0.3, dh / 0.6) : 1f;
        input.field_3910 = true;
        // Ступенька выше половины блока — запрыгнуть
        if (t.field_1351 - pos.field_1351 > 0.6 && dh < 1.3 && mc.field_1724.method_24828())
            input.field_3904 = true;
    }

    // --- Прыжок: парабола вдоль прямого курса (гравитация 0.08, сопротивление 0.98) ---

    /** Можно ли допрыгнуть: дальность, высота, кольцо и свободная траектория. */
    static boolean jumpOk(class_310 mc, FightState.State s, class_243 to) {
        class_243 from = mc.field_1724.method_19538();
        double d = Math.hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350);
        if (d > 3.5 || d < 0.8) return false;
        if (to.field_1351 - from.field_1351 > 1.05) return false;
        if (from.field_1351 - to.field_1351 > 3.0) return false;
        if (s.ring && fromStart(s, to) > s.moveMax + 0.05) return false;
        double top = jumpTop(d);
        // Проверяем тело в точках параболы
        for (int i = 1; i < 12; i++) {
            double u = i / 12.0;
            class_243 p = new class_243(
                    from.field_1352 + (to.field_1352 - from.field_1352) * u,
                    from.field_1351 + (to.field_1351 - from.field_1351) * u + 4 * top * u * (1 - u),
                    from.field_1350 + (to.field_1350 - from.field_1350) * u);
            class_238 b = new class_238(p.field_1352 - 0.3, p.field_1351 + 0.05,
                    p.field_1350 - 0.3, p.field_1352 + 0.3, p.field_1351 + 1.75, p.field_1350 + 0.3);
            if (!mc.field_1687.method_8587(mc.field_1724, b)) return false;
        }
        return true;
    }

    /**
     * For example, a 2-block jump peaks 0.84 above the line and a 3.5-block jump 1.02.
     */
    static double jumpTop(double d) {
        return 0.6 + d * 0.12;
    }

    /**
     * Launches the player toward to. It searches for a vertical speed whose simulated peak matches
     * the wanted height, counts the ticks until the fall passes the target height, and picks a
     * horizontal speed that covers the distance in that time under 0.91 friction per tick.
     */
    static void jump(class_310 mc, class_243 to) {
        class_243 from = mc.field_1724.method_19538();
        double d = Math.hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350);
        double dyT = to.field_1351 - from.field_1351;
        // When jumping uphill, the height gain is added to the peak so the arc clears the ledge.
        double top = jumpTop(d) + Math.max(0, dyT); // в гору — прыгаем выше уступа
        // Подбираем вертикальную скорость под нужную высоту вершины
        double vy = 0.3;
        // Each of the 30 rounds simulates the rise and moves vy by a quarter of the peak error.
        // From vy 0.3 the peak is about 0.70, so for a 0.84 target vy becomes about 0.335.
        for (int it = 0; it < 30; it++) {
            double v = vy, yy = 0, peak = 0;
            for (int t = 0; t < 60 && v > 0; t++) {
                yy += v;
                v = (v - 0.08) * 0.98;
                peak = Math.max(peak, yy);
            }
            vy += (top - peak) * 0.25;
        }
        // Сколько тиков до приземления на высоту цели
        double v = vy, yy = 0;
        int ticks = 0;
        for (; ticks < 80; ticks++) {
            yy += v;
            v = (v - 0.08) * 0.98;
            // Stops at the first tick that is falling and at or below the target height. An
            // unreachable height ends at 80 ticks.
            if (v < 0 && yy <= dyT) break;
        }
        // At least 4 ticks are used, which caps the horizontal speed for very short arcs.
        ticks = Math.max(4, ticks + 1);
        // Горизонтальная скорость с учётом трения 0.91 за тик
        double vh = d * (1 - 0.91) / (1 - Math.pow(0.91, ticks));
        // The velocity angle uses atan2(dz, dx), while the facing yaw uses the same atan2(-dx, dz)
        // form as turnTo().
        double ang = Math.atan2(to.field_1350 - from.field_1350, to.field_1352 - from.field_1352);
        mc.field_1724.method_18800(Math.cos(ang) * vh, vy, Math.sin(ang) * vh);
        mc.field_1724.method_36456((float) Math.toDegrees(Math.atan2(-(to.field_1352 - from.field_1352),
                to.field_1350 - from.field_1350)));
        jumpMode = false;
        FightSounds.now("whoosh", 1.2f, 0.25f);
    }

    /** Клики в виде сверху. true — клик поглощён. */
    static boolean click(class_310 mc, int button) {
        FightState.State s = FightState.state;
        if (!active() || s == null || !s.started()) return false;
        // Right click backs out one level: pass a reaction if one is pending, else close the throw
        // panel, leave spell aim, leave jump mode, or finally cancel the walk.
        if (button == 1) {
            if (s.canReact() && FightInput.passReaction()) return true;
            if (FightThrowPanel.open) FightThrowPanel.close();
            else if (SpellAim.active()) SpellAim.back();
            else if (jumpMode) jumpMode = false;
            else walk = null;
            return true;
        }
        if (button != 0) return false;
        if (s.canReact()) {
            // Only a click on the reaction subject sends the reaction. Any other click just shows
            // how to respond.
            if (hoverActor != null && hoverActor.method_5667().equals(s.reactSubject)) {
                FightNet.react(false);
            } else if (s.reactSubject != null) {
                // Клик мимо — подсказка, что делать
                String who = FightHud.name(s, s.reactSubject);
                String label;
                switch (s.reactKind) {
                    case FightState.RK_PROTECT -> label = "Заслонить — ЛКМ по " + who + " · ПКМ — не заслонять";
                    case FightState.RK_INTERCEPT -> label = "Помешать — ЛКМ по " + who + " · ПКМ — не мешать";
                    default -> label = "Ударить — ЛКМ по " + who + " · ПКМ — отпустить";
                }
                FightHud.toast(label);
            }
            return true;
        }
        // In the player's planning turn, the left click goes to the first match of: throw panel,
        // advantage pick, spell target, item, fighter, jump, then walk.
        if (s.myTurn() && s.phase == FightState.PH_TURN) {
            if (FightThrowPanel.open) {
                if (!FightThrowPanel.inside(mx, my)) FightThrowPanel.close();
                return true;
            }
            if (FightAdvantagePanel.picking) {
                if (hoverActor != null) FightAdvantagePanel.pick(hoverActor.method_5667());
                return true;
            }
            if (SpellAim.active()) {
                if (hoverActor != null) {
                    UUID u = hoverActor.method_5667();
                    // A mount click swaps in the mount's key when the spell allows mounts. The
                    // spell then decides whether the target may be toggled.
                    if (hoverMount && SpellAim.mountsOk())
                        u = FightMounts.key(u);
                    if (SpellAim.allowed(u)) SpellAim.toggle(u);
                }
                return true;
            }
            if (hoverItem != null) { pickUp(mc, s, hoverItem); return true; }
            if (hoverActor != null) {
                attack(mc, s, hoverActor, hoverMount);
                return true;
            }
            if (hoverGround != null && jumpMode) {
                if (jumpOk(mc, s, hoverGround)) jump(mc, hoverGround);
                return true;
            }
            if (path != null) {
                // A one-point path means the player is already on the goal cell, so the click does
                // nothing.
                if (path.size() < 2) return true;
                List<class_243> go = trimToRing(s, path);
                if (go != null) walkTo(go, null);
                else FightHud.toast("Не хватает хода");
            } else if (hoverGround != null) {
                // The message tells apart a goal beyond the widened search radius from one that
                // cannot be reached for other reasons.
                FightHud.toast(s.ring && fromStart(s, hoverGround) > s.moveMax + 8
                        ? "Слишком далеко" : "Не дойти");
            }
            return true;
        }
        return true;
    }

    /** Цель ещё в бою и не лежит. */
    private static boolean stillTarget(UUID u) {
        FightState.State s = FightState.state;
        FightState.Entry e = s == null ? null : s.find(u);
        return e != null && !e.down();
    }

    /**
     * The aim point is 0.6 of the entity's height above its feet.
     */
    private static class_243 chest(class_1297 t) {
        return t.method_19538().method_1031(0, t.method_17682() * 0.6, 0);
    }

    /**
     * Attacks without moving when magic or a ranged weapon covers the distance, or when reach is
     * at most 1.9. Otherwise it walks to an adjacent cell and attacks on arrival. With no path, it
     * still attacks from up to 3.0 reach.
     */
    private static void attack(class_310 mc, FightState.State s, class_1657 t, boolean mount) {
        UUID u = t.method_5667();
        class_243 aim = mount ? FightMounts.body(t, 1f) : null;
        // A missing mount body means the rider is targeted instead. onMount is a final copy for
        // the lambdas.
        if (aim == null) mount = false;
        boolean onMount = mount;
        // Досягаемость и точка взгляда — до коня или до седока
        Supplier<Double> reachNow = () -> onMount
                ? reachTo(mc.field_1724, FightMounts.box(u))
                : reachDist(mc.field_1724, t);
        Supplier<class_243> lookAt = () -> {
            class_243 m = onMount ? FightMounts.body(t, 1f) : null;
            return m != null ? m : chest(t);
        };
        double reach = reachNow.get();
        double dist = mc.field_1724.method_5739(t);
        boolean magic = s.magicOn();
        // Magic uses the special range and otherwise only a ranged weapon counts, each with 0.05
        // slack. For example, range 8 accepts 8.03.
        boolean far = magic ? dist <= s.special + 0.05 : s.rangedWeapon() && dist <= s.ranged + 0.05;
        if (far || reach <= MELEE - 0.1) { face(lookAt.get()); FightNet.attack(u, false, mount); return; }
        List<class_243> p = approach(mc, s, t);
        // Пути нет, но цель почти в досягаемости — бьём с места
        if (p == null && reach <= 3.0) { face(lookAt.get()); FightNet.attack(u, false, mount); return; }
        if (p == null) { FightHud.toast("Не дойти"); return; }
        walkTo(p, () -> {
            if (!stillTarget(u)) return;
            // Reach is checked again after the walk with 3.05 slack, since the target may have
            // moved meanwhile.
            if (reachNow.get() > 3.05) FightHud.toast("Не дотянуться");
            else { face(lookAt.get()); FightNet.attack(u, false, onMount); }
        });
    }

    /** Расстояние от глаз до ближайшей точки коробки. */
    static double reachTo(class_1657 me, class_238 b) {
        if (b == null) return Double.MAX_VALUE;
        class_243 e = me.method_33571();
        double x = class_3532.method_15350(e.field_1352, b.field_1323, b.field_1320);
        double y = class_3532.method_15350(e.field_1351, b.field_1322, b.field_1325);
        double z = class_3532.method_15350(e.field_1350, b.field_1321, b.field_1324);
        return e.method_1022(new class_243(x, y, z));
    }

    /** Подойти к бойцу и, если дотягиваемся, выполнить then. */
    static void approachThen(class_310 mc, FightState.State s, class_1657 t, Runnable then) {
        List<class_243> p = approach(mc, s, t);
        if (p == null) {
            FightHud.toast("Не дойти");
            return;
        }
        walkTo(p, () -> {
            if (!stillTarget(t.method_5667())) return;
            if (reachDist(mc.field_1724, t) > 3.05) FightHud.toast("Не дотянуться");
            else { face(chest(t)); then.run(); }
        });
    }

    /** Подобрать предмет: рядом — сразу, иначе подойти. */
    private static void pickUp(class_310 mc, FightState.State s, class_1297 it) {
        if (reachDist(mc.field_1724, it) <= 2.9) {
            use(mc, it);
            return;
        }
        List<class_243> p = approachItem(mc, s, it);
        if (p == null) {
            FightHud.toast("Не дойти");
            return;
        }
        walkTo(p, () -> {
            // Пока шли, предмет могли забрать
            if (!it.method_5805()) return;
            if (reachDist(mc.field_1724, it) <= 3.0) use(mc, it);
            else FightHud.toast("Не дотянуться");
        });
    }

    /**
     * Does nothing without an interaction handler or a player, or if the item is gone. Otherwise
     * it calls the handler's method_2905, then method_6104 with the same hand.
     */
    private static void use(class_310 mc, class_1297 it) {
        if (mc.field_1761 == null || mc.field_1724 == null || !it.method_5805()) return;
        mc.field_1761.method_2905(mc.field_1724, it, class_1268.field_5808);
        mc.field_1724.method_6104(class_1268.field_5808);
    }

    /** Кратчайший путь к любой клетке, откуда предмет в досягаемости. */
    private static List<class_243> approachItem(class_310 mc, FightState.State s, class_1297 it) {
        class_2338 c = it.method_24515();
        class_238 b = it.method_5829();
        List<class_243> best = null;
        double bestLen = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = -1; dy <= 1; dy++) {
                    class_2338 q = c.method_10069(dx, dy, dz);
                    class_243 eye = new class_243(q.method_10263() + 0.5, q.method_10264() + 1.62, q.method_10260() + 0.5);
                    class_243 near = new class_243(
                            class_3532.method_15350(eye.field_1352, b.field_1323, b.field_1320),
                            class_3532.method_15350(eye.field_1351, b.field_1322, b.field_1325),
                            class_3532.method_15350(eye.field_1350, b.field_1321, b.field_1324));
                    if (eye.method_1022(near) > 2.7) continue;
                    class_243 qc = new class_243(q.method_10263() + 0.5, q.method_10264(), q.method_10260() + 0.5);
                    if (s.ring && fromStart(s, qc) > s.moveMax - 0.1) continue;
                    List<class_243> p = findPath(mc, s, mc.field_1724.method_19538(), q);
                    if (p == null) continue;
                    double len = 0;
                    for (int i = 1; i < p.size(); i++) len += p.get(i).method_1022(p.get(i - 1));
                    if (len < bestLen) { bestLen = len; best = p; }
                }
        return best;
    }

    /** Расстояние от глаз до ближайшей точки хитбокса цели. */
    static double reachDist(class_1657 a, class_1297 t) {
        class_243 eye = a.method_33571();
        class_238 b = t.method_5829();
        double cx = class_3532.method_15350(eye.field_1352, b.field_1323, b.field_1320);
        double cy = class_3532.method_15350(eye.field_1351, b.field_1322, b.field_1325);
        double cz = class_3532.method_15350(eye.field_1350, b.field_1321, b.field_1324);
        return eye.method_1022(new class_243(cx, cy, cz));
    }

    /**
     * Looks for standing cells on the square ring at distance 1, then 2, around the target. A cell
     * qualifies when the point 1.62 above it is within 2.6 of the target's body centre (0.9 up).
     * The first ring that yields any path returns the shortest path in that ring.
     */
    private static List<class_243> approach(class_310 mc, FightState.State s, class_1657 t) {
        class_2338 c = t.method_24515();
        List<class_243> best = null;
        double bestLen = Double.MAX_VALUE;
        // Кольца наружу: первое кольцо с путём и даёт ответ
        for (int ring = 1; ring <= 2 && best == null; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++)
                    for (int dy = -1; dy <= 1; dy++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        class_2338 q = c.method_10069(dx, dy, dz);
                        class_243 qc = new class_243(q.method_10263() + 0.5, q.method_10264(), q.method_10260() + 0.5);
                        if (qc.method_1031(0, 1.62, 0).method_1022(t.method_19538().method_1031(0, 0.9, 0)) > 2.6) continue;
                        if (s.ring && fromStart(s, qc) > s.moveMax - 0.1) continue;
                        List<class_243> p = findPath(mc, s, mc.field_1724.method_19538(), q);
                        if (p == null) continue;
                        double len = 0;
                        for (int i = 1; i < p.size(); i++) len += p.get(i).method_1022(p.get(i - 1));
                        if (len < bestLen) { bestLen = len; best = p; }
                    }
        return best;
    }

    /** Обрезать путь по границе кольца; null — внутри кольца идти некуда. */
    static List<class_243> trimToRing(FightState.State s, List<class_243> pts) {
        if (pts == null || pts.size() < 2) return null;
        if (!s.ring) return pts;
        double r = s.moveMax - 0.1;
        List<class_243> out = new ArrayList<>();
        out.add(pts.get(0));
        for (int i = 1; i < pts.size(); i++) {
            class_243 a = pts.get(i - 1), b = pts.get(i);
            if (fromStart(s, b) <= r) { out.add(b); continue; }
            if (fromStart(s, a) <= r) {
                // Отрезок выходит из кольца — встаём на границе
                double t = exitAt(s, a, b, r);
                // The crossing takes the height of the nearer end, a in the first half of the
                // segment and b otherwise, so it sits on a real floor height.
                class_243 c = new class_243(a.field_1352 + (b.field_1352 - a.field_1352) * t,
                        t < 0.5 ? a.field_1351 : b.field_1351, a.field_1350 + (b.field_1350 - a.field_1350) * t);
                if (Math.hypot(c.field_1352 - a.field_1352, c.field_1350 - a.field_1350) > 0.15) out.add(c);
            }
            break;
        }
        return out.size() >= 2 ? out : null;
    }

    /** Доля отрезка a→b, на которой он пересекает окружность радиуса r вокруг старта. */
    private static double exitAt(FightState.State s, class_243 a, class_243 b, double r) {
        double ax = a.field_1352 - s.sx, az = a.field_1350 - s.sz;
        double dx = b.field_1352 - a.field_1352, dz = b.field_1350 - a.field_1350;
        double qa = dx * dx + dz * dz;
        double qb = 2 * (ax * dx + az * dz);
        double qc = ax * ax + az * az - r * r;
        if (qa < 1e-9) return 0;
        double disc = qb * qb - 4 * qa * qc;
        if (disc < 0) return 0;
        double t = (-qb + Math.sqrt(disc)) / (2 * qa);
        return class_3532.method_15350(t, 0, 1);
    }

    /**
     * Horizontal distance from the ring start. It is 0 without a ring, so every ring limit passes.
     */
    static double fromStart(FightState.State s, class_243 p) {
        if (!s.ring) return 0;
        double dx = p.field_1352 - s.sx, dz = p.field_1350 - s.sz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- Срез крыши над боем: блоки выше cutY в круге вокруг центра не рисуются и не ловятся лучом ---

    public static volatile boolean CUT;
    private static volatile int cutY = Integer.MAX_VALUE;
    private static volatile int cutX, cutZ, cutR2;

    /**
     * True for blocks at or above cutY whose horizontal offset from the centre lies within the cut
     * circle. For example, with centre (100, 200), cutY 67 and radius 16, block (110, 70, 210)
     * gives 200 ≤ 256 and is cut.
     */
    public static boolean cut(int bx, int by, int bz) {
        if (!CUT || by < cutY) return false;
        int dx = bx - cutX;
        int dz = bz - cutZ;
        return dx * dx + dz * dz <= cutR2;
    }

    private static int cutRadius = 16;

    /** Включить, сдвинуть или снять срез крыши над активным бойцом; перестраивает затронутые чанки. */
    private static void updateCut(boolean force) {
        class_310 mc = class_310.method_1551();
        long now = System.currentTimeMillis();
        if (!force && now - lastCutCheck < 400) return;
        lastCutCheck = now;
        boolean want = false;
        int ny = Integer.MAX_VALUE, nx = cutX, nz = cutZ;
        FightState.State s = FightState.state;
        boolean fight = s != null && s.started();
        if (on && FightConfig.tacticalCut && (fight || endHold())
                && mc.field_1724 != null && mc.field_1687 != null) {
            // Над активным бойцом, иначе над игроком
            FightState.Entry act = fight ? s.active() : null;
            class_1657 t = act == null ? null
                    : mc.field_1687.method_18470(act.uuid());
            if (t == null) t = mc.field_1724;
            class_2338 f = t.method_24515();
            if (roofAbove(mc, f)) {
                want = true;
                ny = f.method_10264() + 3;
                nx = f.method_10263();
                nz = f.method_10260();
            }
        }
        // Центр ушёл дальше пяти блоков — переносим срез
        boolean moved = want && CUT && (Math.abs(nx - cutX) > 5 || Math.abs(nz - cutZ) > 5);
        // Returns early when the on/off state, height and centre need no change, which avoids
        // needless rebuilds.
        if (want == CUT && (!want || ny == cutY) && !(want && moved)) return;
        int ox = cutX, oz = cutZ, oy = cutY;
        boolean was = CUT;
        if (want) {
            // The centre is taken from the focus only when the cut is new, has drifted, or changes
            // height. Otherwise the old centre stays.
            if (!CUT || moved || ny != cutY) {
                cutX = nx;
                cutZ = nz;
            }
            cutY = ny;
            cutR2 = cutRadius * cutRadius;
        }
        CUT = want;
        // Перестроить старую область и новую
        if (was) rebuild(mc, ox, oz, Math.min(oy, want ? ny : oy));
        if (want) rebuild(mc, cutX, cutZ, cutY);
    }

    // Есть ли над клеткой крыша: твёрдый блок на 3–14 выше или любой не-воздух на 3–8 выше
    private static boolean roofAbove(class_310 mc, class_2338 f) {
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int dy = 3; dy <= 14; dy++) {
            m.method_10103(f.method_10263(), f.method_10264() + dy, f.method_10260());
            if (!mc.field_1687.method_8320(m).method_26220(mc.field_1687, m).method_1110()
                    || (!mc.field_1687.method_8320(m).method_26215() && dy <= 8))
                return true;
        }
        return false;
    }

    /**
     * Time of the last non-skipped check, used for the 400 ms throttle.
     */
    private static long lastCutCheck;

    /**
     * Asks field_1769 to redraw the square covered by the cut plus one block margin, from one
     * below fromY up to the lower of 40 above it and the world's method_31600 height.
     */
    private static void rebuild(class_310 mc, int cx, int cz, int fromY) {
        if (mc.field_1769 == null || mc.field_1687 == null) return;
        int top = Math.min(mc.field_1687.method_31600(), fromY + 40);
        mc.field_1769.method_18146(
                cx - cutRadius - 1, fromY - 1, cz - cutRadius - 1,
                cx + cutRadius + 1, top, cz + cutRadius + 1);
    }
}
