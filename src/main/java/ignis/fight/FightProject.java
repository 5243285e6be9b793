/*
 * Maps between world and screen using the matrices of the last rendered world frame. init stores
 * them at the end of each world render, along with their product and its inverse and the camera
 * position. It also adds the tactical overlays after entities and the tactical action listener.
 * toUi projects a world point into UI coordinates, and ray turns a UI point into a world ray. Both
 * return null until the first frame has been stored.
 */
package ignis.fight;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Соответствие мир ↔ экран по матрицам последнего отрисованного кадра
 * (сохраняются в {@code WorldRenderEvents.END}).
 */
final class FightProject {

    private FightProject() {
    }

    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PV = new Matrix4f();
    private static final Matrix4f INV = new Matrix4f();
    private static class_243 cam = class_243.field_1353;
    private static boolean ready;

    /** Подписывается на события отрисовки мира и на действия боя. */
    static void init() {
        WorldRenderEvents.END.register(ctx -> {
            PROJ.set(ctx.projectionMatrix());
            VIEW.set(ctx.positionMatrix());
            // PV is projection times view. INV is its inverse, used by ray to go from screen back
            // to world.
            PROJ.mul(VIEW, PV);
            PV.invert(INV);
            cam = ctx.camera().method_19326();
            ready = true;
        });
        // Мировые оверлеи — после отрисовки сущностей.
        WorldRenderEvents.AFTER_ENTITIES.register(FightTacticalHud::ribbons);
        WorldRenderEvents.AFTER_ENTITIES.register(FightThrowArea::world);
        FightFx.onAction.add(FightTactical::onAction);
    }

    static class_243 camera() {
        return cam;
    }

    /** Мировая точка → координаты UI; null — за камерой или до первого кадра. */
    static float[] toUi(class_243 p) {
        if (!ready) return null;
        class_310 mc = class_310.method_1551();

        // The point is taken relative to the camera before the view matrix is applied, and ray
        // adds cam back.
        Vector4f v = new Vector4f(
                (float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351),
                (float) (p.field_1350 - cam.field_1350), 1f);
        PV.transform(v);
        // A w at or below 0.05 means the point is behind the camera or almost on its plane, so
        // there is no screen position.
        if (v.w <= 0.05f) return null;

        float nx = v.x / v.w, ny = v.y / v.w;
        float pix = FightUi.pixels(mc);
        // NDC -1..1 becomes window pixels, so nx 0 lands at half the width. y is flipped because
        // screen y grows downward, and the result is then divided by the UI pixel scale.
        float sx = (nx + 1f) / 2f * mc.method_22683().method_4489();
        float sy = (1f - ny) / 2f * mc.method_22683().method_4506();
        return new float[]{sx / pix, sy / pix};
    }

    /** Экранная точка → луч {@code {origin, dir}} в мировых координатах; null — до первого кадра. */
    static class_243[] ray(double ux, double uy) {
        if (!ready) return null;
        class_310 mc = class_310.method_1551();
        float pix = FightUi.pixels(mc);
        // The inverse of toUi's mapping: UI units to window pixels, then to NDC.
        float nx = (float) (ux * pix / mc.method_22683().method_4489() * 2.0 - 1.0);
        float ny = (float) (1.0 - uy * pix / mc.method_22683().method_4506() * 2.0);

        // Points on the near (z -1) and far (z 1) planes. Once unprojected and divided by w, they
        // give the ray's origin and its direction.
        Vector4f a = new Vector4f(nx, ny, -1f, 1f);
        Vector4f b = new Vector4f(nx, ny, 1f, 1f);
        INV.transform(a);
        INV.transform(b);
        a.div(a.w);
        b.div(b.w);

        class_243 from = cam.method_1031(a.x, a.y, a.z);
        class_243 to = cam.method_1031(b.x, b.y, b.z);
        // The direction is normalised, pointing from the near point toward the far one.
        return new class_243[]{from, to.method_1020(from).method_1029()};
    }
}
