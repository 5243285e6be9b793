// Stand-in for Minecraft's MathHelper.
package net.minecraft;

public class class_3532 {
    /** floor(double). */
    public static int method_15357(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** ceil(float). */
    public static int method_15386(float v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    public static double method_15350(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float method_15363(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int method_15340(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    /** wrapDegrees(float): into [-180, 180). */
    public static float method_15393(float deg) {
        float f = deg % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }

    /** lerpAngleDegrees(delta, start, end): along the shorter way round. */
    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }
}
