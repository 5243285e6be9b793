/*
 * Renders a player's model into an offscreen buffer and copies that buffer into the interface as a
 * tinted quad, falling back to the skin face when the player is not available. Snapshots are
 * cached in shots by player, pixel size and framing. They are redrawn after REDRAW_MS, on a change
 * of pose signature, or while the own player is being captured. renderToTexture temporarily
 * overrides the player's angles and the global projection and model-view state, and restores them
 * in finally. The static framebuffer field carries the buffer to blit, so blit must follow the
 * assignment in draw.
 */
package ignis.fight;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_6367;
import net.minecraft.class_7532;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Портреты бойцов: настоящая модель игрока, отрисованная в отдельный буфер
 * и выведенная в интерфейс.
 */
public final class FightHeads {
    /** Идёт отрисовка портрета. */
    public static boolean drawing;
    private FightHeads() {}

    /** Режим портрета: 1 — сглаженный, в повышенном разрешении. */
    static int mode = 1;

    /** Пикселей на блок при масштабе 1. */
    static final float PPB = 34.133335f;
    static final float HEAD = 1.640625f;
    static final float BUST = 1.4648438f;

    /**
     * Shared by renderToTexture, draw and blit. draw sets it to null before rendering, so after a
     * failure it is non-null only if renderToTexture had already chosen a buffer.
     */
    private static class_6367 framebuffer;

    /** Замер времени отрисовки портретов с последнего сброса. */
    static long statNanos, statCount;

    /**
     * Average is statNanos / 1e6 / statCount: 3 portraits taking 4,500,000 ns in total give 1.500
     * ms. Both counters return to zero on each call, and they only grow while FightDemo.ON is set.
     */
    static String statAndReset() {
        String r = statCount == 0 ? "—"
                : String.format(Locale.ROOT, "%.3f мс на портрет (%d шт.)",
                        statNanos / 1e6 / statCount, statCount);
        statCount = statNanos = 0;
        return r;
    }

    /**
     * Рисует портрет игрока; если модели нет — рисует его лицо со скина
     * и возвращает false.
     */
    static boolean draw(class_332 ctx, class_310 mc, UUID u,
                        int x, int y, int w, int h, float focus,
                        float r, float g, float b) {
        // Uses base 1 and full alpha.
        return draw(ctx, mc, u, x, y, w, h, focus, 1f, r, g, b, 1f);
    }

    /** Снятый портрет: буфер, время снимка и подпись позы. */
    private record Shot(class_6367 fb, long at, String pose) { }
    /**
     * Keyed by the string built in draw. Each Shot's buffer is released on eviction or in clear.
     */
    private static final Map<String, Shot> shots = new HashMap<>();
    static final long REDRAW_MS = 100;

    static boolean draw(class_332 ctx, class_310 mc, UUID u,
                        int x, int y, int w, int h, float focus, float base,
                        float r, float g, float b, float a) {
        // Without a world there is no player, which leads to the fallback.
        class_1657 player = mc.field_1687 == null ? null
                : mc.field_1687.method_18470(u);
        if (player == null || player.method_31481() || player.method_5767()
                || w <= 0 || h <= 0) {
            // The face is at most 16 pixels and 2 smaller than the shorter side: 24×20 gives 16,
            // and 12×12 gives 10.
            int size = Math.min(16, Math.min(w, h) - 2);
            ctx.method_51422(r, g, b, a);
            class_7532.method_52722(ctx, FightHud.skinOf(mc, u),
                    x + (w - size) / 2, y + (h - size) / 2, size);
            // Tint goes back to white so later drawing is not colored.
            ctx.method_51422(1, 1, 1, 1);
            return false;
        }

        ctx.method_51452();

        // In mode 1 the buffer has twice FightUi.pixels pixels per GUI pixel: with pixels 3, a
        // 40×40 slot becomes a 240×240 buffer.
        int res = mode == 1 ? FightUi.pixels(mc) * 2 : 1;

        FightPortrait.Pose pose = FightPortrait.of(u);

        // Снимок хранится по размеру и кадрированию, а перерисовывается по
        // времени, при смене позы или во время захвата своего игрока.
        String key = u + "|" + w * res + "x" + h * res + "|" + focus + "|" + base;
        // Any change in pose or snapKey makes sig differ and forces a redraw even before REDRAW_MS
        // has passed.
        String sig = pose + "|" + FightPortrait.snapKey(u);
        var shot = shots.get(key);
        long now = System.currentTimeMillis();
        // While capturing, the own player's portrait is redrawn on every call.
        boolean capture = FightPortrait.capturing && mc.field_1724 != null
                && mc.field_1724.method_5667().equals(u);
        if (shot == null || now - shot.at() >= REDRAW_MS
                || !shot.pose().equals(sig) || capture) {
            long t0 = System.nanoTime();
            // Потолок числа снимков: при переполнении сбрасываем все.
            if (shot == null && shots.size() >= 40) {
                shots.values().forEach(sh -> sh.fb().method_1238());
                shots.clear();
            }
            // An expired or outdated shot offers its buffer for reuse.
            class_6367 target = shot == null ? null : shot.fb();
            framebuffer = null;
            try {
                target = renderToTexture(mc, player, w * res, h * res,
                        focus + pose.lift(),
                        PPB * res * pose.zoom() * base, mode == 1, pose, target);
            } catch (Throwable t) {
                // Новый буфер, не попавший в снимок, освобождаем.
                if (framebuffer != null && framebuffer != target) framebuffer.method_1238();
                // The same call renderToTexture makes in its finally, repeated because an
                // exception before that try skips it. Nothing is drawn, and the method returns
                // false.
                mc.method_1522().method_1235(true);
                return false;
            }
            // The shot records the time this refresh started and the new signature.
            shots.put(key, shot = new Shot(target, now, sig));
            if (FightDemo.ON) {
                statNanos += System.nanoTime() - t0;
                statCount++;
            }
        }
        // blit reads this field, so cached and fresh shots take the same path.
        framebuffer = shot.fb();

        blit(ctx, x, y, w, h, r, g, b, a);
        return true;
    }

    /** Освобождает все снимки. */
    static void clear() {
        shots.values().forEach(sh -> sh.fb().method_1238());
        shots.clear();
    }

    private static class_6367 renderToTexture(class_310 mc, class_1657 p, int w, int h,
                                              float focus, float ppb, boolean smooth,
                                              FightPortrait.Pose pose, class_6367 reuse) {
        // Старый буфер берём, только если совпадает размер.
        framebuffer = reuse != null && reuse.field_1482 == w && reuse.field_1481 == h
                ? reuse
                : new class_6367(w, h, true, class_310.field_1703);
        // A reused buffer of the wrong size is released here and replaced by the new one.
        if (reuse != null && reuse != framebuffer) reuse.method_1238();
        framebuffer.method_58226(smooth ? 9729 : 9728);
        // Clearing with zero alpha leaves areas without the model transparent when blit blends
        // them.
        framebuffer.method_1236(0f, 0f, 0f, 0f);
        framebuffer.method_1230(class_310.field_1703);
        framebuffer.method_1235(true);

        // Saved so finally can put back the projection and its sorting.
        Matrix4f oldProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 oldSort = RenderSystem.getVertexSorting();

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // Puts the model at depth 11000, halfway between the near plane at 1000 and the far plane
        // at 21000 set below.
        modelView.translation(0f, 0f, -11000f);
        RenderSystem.applyModelViewMatrix();
        // Ortho from 0 to w and from h to 0 puts the origin top left with y pointing down, so w/2,
        // h/2 is the buffer center.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, w, h, 0, 1000, 21000),
                class_8251.field_43361);

        // Временно разворачиваем тело и голову по позе портрета; в finally
        // возвращаем прежние углы.
        float bodyYaw = p.field_6283, bodyYawO = p.field_6220;
        float yaw = p.method_36454(), yawO = p.field_5982;
        float pitch = p.method_36455(), pitchO = p.field_6004;
        float headYaw = p.field_6241, headYawO = p.field_6259;
        // face is 180 plus the pose turn. Current and previous values are both set, so any blend
        // between them yields the same angle.
        float face = 180f + pose.turn();
        p.field_6220 = p.field_6283 = face;
        p.method_36456(face);
        p.field_5982 = face;
        p.field_6259 = p.field_6241 = face;
        p.method_36457(pose.tilt());
        p.field_6004 = pose.tilt();

        Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cam = new Quaternionf();
        float scale = p.method_55693();
        class_332 pctx = new class_332(mc, mc.method_22940().method_23000());
        drawing = true;
        try {
            // ppb is divided by scale, while the vertical focus offset is multiplied by it.
            class_490.method_48472(pctx, w / 2f, h / 2f, ppb / scale,
                    new Vector3f(0f, focus * scale, 0f), rot, cam, p);
            pctx.method_51452();
        } finally {
            // Runs even if rendering throws: it clears drawing, restores every saved angle, pops
            // the model-view matrix and restores the projection.
            drawing = false;
            p.field_6283 = bodyYaw;
            p.field_6220 = bodyYawO;
            p.method_36456(yaw);
            p.field_5982 = yawO;
            p.method_36457(pitch);
            p.field_6004 = pitchO;
            p.field_6241 = headYaw;
            p.field_6259 = headYawO;

            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
            mc.method_1522().method_1235(true);
        }

        // May be a new buffer; draw stores it in the cache.
        return framebuffer;
    }

    private static void blit(class_332 ctx, int x, int y, int w, int h,
                             float r, float g, float b, float a) {
        // Uses whatever framebuffer holds, so draw must have set it first.
        RenderSystem.setShaderTexture(0, framebuffer.method_30277());
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(r, g, b, a);

        Matrix4f matrix = ctx.method_51448().method_23760().method_23761();
        class_287 buffer = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1585);
        // V перевёрнут: у буфера начало внизу.
        buffer.method_22918(matrix, x, y, 0).method_22913(0f, 1f);
        buffer.method_22918(matrix, x, y + h, 0).method_22913(0f, 0f);
        buffer.method_22918(matrix, x + w, y + h, 0).method_22913(1f, 0f);
        buffer.method_22918(matrix, x + w, y, 0).method_22913(1f, 1f);
        class_286.method_43433(buffer.method_60800());

        // Shader color and blending are reset so later interface drawing is unaffected.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
