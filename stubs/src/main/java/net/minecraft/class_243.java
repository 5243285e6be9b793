// Stand-in for Minecraft's Vec3d.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);

    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** fromPolar(pitch, yaw): the look vector; yaw 0 faces +Z, positive pitch looks down. */
    public static class_243 method_1030(float pitch, float yaw) {
        // Sine and cosine come from Math here, whereas Minecraft's fromPolar reads them from
        // MathHelper's lookup table, so components can differ from the game's in the last float
        // digits.
        float f = (float) Math.cos(-yaw * 0.017453292f - (float) Math.PI);
        float g = (float) Math.sin(-yaw * 0.017453292f - (float) Math.PI);
        float h = (float) -Math.cos(-pitch * 0.017453292f);
        float i = (float) Math.sin(-pitch * 0.017453292f);
        return new class_243(g * h, i, f * h);
    }

    public class_243 method_1019(class_243 v) { return method_1031(v.field_1352, v.field_1351, v.field_1350); }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public class_243 method_1020(class_243 v) { return method_1031(-v.field_1352, -v.field_1351, -v.field_1350); }

    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); }

    public class_243 method_1021(double k) { return new class_243(field_1352 * k, field_1351 * k, field_1350 * k); }

    public class_243 method_1029() {
        double d = Math.sqrt(field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350);
        return d < 1.0E-4 ? field_1353 : new class_243(field_1352 / d, field_1351 / d, field_1350 / d);
    }

    public double method_1026(class_243 v) {
        return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350;
    }

    public class_243 method_1036(class_243 v) {
        return new class_243(field_1351 * v.field_1350 - field_1350 * v.field_1351,
                field_1350 * v.field_1352 - field_1352 * v.field_1350,
                field_1352 * v.field_1351 - field_1351 * v.field_1352);
    }

    public double method_1022(class_243 v) { return Math.sqrt(method_1025(v)); }

    public double method_1025(class_243 v) {
        double dx = v.field_1352 - field_1352, dy = v.field_1351 - field_1351, dz = v.field_1350 - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_1033() { return Math.sqrt(method_1027()); }

    public double method_1027() { return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350; }

    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(field_1352 + (to.field_1352 - field_1352) * delta,
                field_1351 + (to.field_1351 - field_1351) * delta,
                field_1350 + (to.field_1350 - field_1350) * delta);
    }

    /** rotateY(angle in radians), as Minecraft turns it. */
    public class_243 method_1024(float angle) {
        // Exact Math cosine and sine again, whereas Minecraft's rotateY uses MathHelper's table,
        // so rotated vectors may differ slightly from the game's.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new class_243(field_1352 * c + field_1350 * s, field_1351, field_1350 * c - field_1352 * s);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_243 v)) return false;
        return Double.compare(v.field_1352, field_1352) == 0 && Double.compare(v.field_1351, field_1351) == 0
                && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(field_1352);
        int h = (int) (a ^ a >>> 32);
        long b = Double.doubleToLongBits(field_1351);
        h = 31 * h + (int) (b ^ b >>> 32);
        long c = Double.doubleToLongBits(field_1350);
        return 31 * h + (int) (c ^ c >>> 32);
    }

    @Override
    public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
