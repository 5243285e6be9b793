// Stand-in for Minecraft's GameRenderer: owns the camera and gives the projection the world is drawn with.
package net.minecraft;

import org.joml.Matrix4f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();

    public class_757(class_310 client) {
        this.client = client;
    }

    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /** getFov(camera, tickDelta, changingFov): the default field of view, 70 degrees. */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return 70.0;
    }

    /** getBasicProjectionMatrix(fov): perspective over the framebuffer, near 0.05, far 768 blocks. */
    public Matrix4f method_22973(double fov) {
        class_1041 w = client.method_22683();
        return new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) w.method_4489() / (float) w.method_4506(), 0.05F, 768.0F);
    }

    /**
     * updateCrosshairTarget(tickDelta): what the camera entity looks at, as Minecraft finds it each tick: the
     * nearest entity whose box the look ray meets before the first block (a miss beyond the entity reach of
     * 3 blocks), else the block hit within the block reach (4.5), else a miss.
     */
    public void method_3190(float tickDelta) {
        class_1297 cam = client.field_1719;
        if (cam == null || client.field_1687 == null || client.field_1724 == null) return;
        class_243 eye = cam.method_5836(tickDelta);
        class_243 look = cam.method_5828(tickDelta);
        class_3965 block = client.field_1687.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(4.5)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, cam));
        double far = block.method_17783() == class_239.class_240.field_1333 ? 4.5 : block.method_17784().method_1022(eye);
        class_243 end = eye.method_1019(look.method_1021(far));
        class_3966 hit = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : client.field_1687.entities) {
            // Only what can be hit (canHit): living entities and interaction boxes, not displays.
            if (e == cam || e.method_31481() || !(e instanceof class_1309 || e instanceof class_8150)) continue;
            class_243 at = e.method_5829().method_1006(eye) ? eye : e.method_5829().method_992(eye, end).orElse(null);
            if (at != null && at.method_1022(eye) < best) {
                best = at.method_1022(eye);
                hit = new class_3966(e, at);
            }
        }
        if (hit == null) client.field_1765 = block;
        else client.field_1765 = best <= 3.0 ? hit : class_3965.method_17778(hit.method_17784(), class_2350.field_11043,
                class_2338.method_49638(hit.method_17784()));
    }

    /** getPositionTexProgram: there are no shaders here. */
    public static class_5944 method_34542() {
        return null;
    }
}
