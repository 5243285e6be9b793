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

    /** getPositionTexProgram: there are no shaders here. */
    public static class_5944 method_34542() {
        return null;
    }
}
