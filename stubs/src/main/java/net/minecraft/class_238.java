// Stand-in for Minecraft's Box.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    /** expand(value) on every side. */
    public class_238 method_1014(double v) {
        return new class_238(field_1323 - v, field_1322 - v, field_1321 - v, field_1320 + v, field_1325 + v, field_1324 + v);
    }

    /** expand(x, y, z): grown by x, y, z on each side. */
    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    /** withMaxY. */
    public class_238 method_35578(double maxY) {
        return new class_238(field_1323, field_1322, field_1321, field_1320, maxY, field_1324);
    }

    /** offset(BlockPos). */
    public class_238 method_996(class_2338 p) {
        return new class_238(field_1323 + p.method_10263(), field_1322 + p.method_10264(), field_1321 + p.method_10260(),
                field_1320 + p.method_10263(), field_1325 + p.method_10264(), field_1324 + p.method_10260());
    }

    /** union. */
    public class_238 method_991(class_238 o) {
        return new class_238(Math.min(field_1323, o.field_1323), Math.min(field_1322, o.field_1322),
                Math.min(field_1321, o.field_1321), Math.max(field_1320, o.field_1320),
                Math.max(field_1325, o.field_1325), Math.max(field_1324, o.field_1324));
    }

    /** intersects. */
    public boolean method_994(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325
                && field_1325 > o.field_1322 && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }

    /** contains(Vec3d): min inclusive, max exclusive. */
    public boolean method_1006(class_243 v) {
        return v.field_1352 >= field_1323 && v.field_1352 < field_1320 && v.field_1351 >= field_1322
                && v.field_1351 < field_1325 && v.field_1350 >= field_1321 && v.field_1350 < field_1324;
    }

    /** getCenter. */
    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    public double method_17939() { return field_1320 - field_1323; }

    public double method_17940() { return field_1325 - field_1322; }

    public double method_17941() { return field_1324 - field_1321; }

    /** raycast(from, to): where the segment enters the box; empty when it misses or starts inside. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] t = {1.0};
        class_2350 side = enter(from, to, t);
        if (side == null) return Optional.empty();
        return Optional.of(from.method_35590(to, t[0]));
    }

    /**
     * The face through which the segment from-to first enters this box, with t[0] lowered to
     * the fraction of the segment at that point; null (t untouched) when no face is crossed
     * before t[0].
     */
    class_2350 enter(class_243 from, class_243 to, double[] t) {
        double dx = to.field_1352 - from.field_1352;
        double dy = to.field_1351 - from.field_1351;
        double dz = to.field_1350 - from.field_1350;
        class_2350 side = null;
        if (dx > 1.0E-7) side = face(t, side, dx, dy, dz, field_1323 - from.field_1352, from.field_1351, from.field_1350, field_1322, field_1325, field_1321, field_1324, class_2350.field_11039);
        else if (dx < -1.0E-7) side = face(t, side, dx, dy, dz, field_1320 - from.field_1352, from.field_1351, from.field_1350, field_1322, field_1325, field_1321, field_1324, class_2350.field_11034);
        if (dy > 1.0E-7) side = face(t, side, dy, dz, dx, field_1322 - from.field_1351, from.field_1350, from.field_1352, field_1321, field_1324, field_1323, field_1320, class_2350.field_11033);
        else if (dy < -1.0E-7) side = face(t, side, dy, dz, dx, field_1325 - from.field_1351, from.field_1350, from.field_1352, field_1321, field_1324, field_1323, field_1320, class_2350.field_11036);
        if (dz > 1.0E-7) side = face(t, side, dz, dx, dy, field_1321 - from.field_1350, from.field_1352, from.field_1351, field_1323, field_1320, field_1322, field_1325, class_2350.field_11043);
        else if (dz < -1.0E-7) side = face(t, side, dz, dx, dy, field_1324 - from.field_1350, from.field_1352, from.field_1351, field_1323, field_1320, field_1322, field_1325, class_2350.field_11035);
        return side;
    }

    /** One face plane: d along its normal axis, (da, db) along the two others, dist = plane - start. */
    private static class_2350 face(double[] t, class_2350 cur, double d, double da, double db, double dist,
            double a0, double b0, double aMin, double aMax, double bMin, double bMax, class_2350 side) {
        double k = dist / d;
        // Here a start lying on a face, or up to 1.0E-7 behind it, counts as entering at fraction
        // 0. Minecraft's Box takes a face only at a strictly positive fraction, so a segment
        // starting exactly on a face gives a hit here but not there.
        if (k <= 0.0 && k > -1.0E-7) k = 0.0;
        if (k < 0.0 || k >= t[0]) return cur;
        double a = a0 + k * da;
        double b = b0 + k * db;
        if (aMin - 1.0E-7 < a && a < aMax + 1.0E-7 && bMin - 1.0E-7 < b && b < bMax + 1.0E-7) {
            t[0] = k;
            return side;
        }
        return cur;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof class_238 b && Double.compare(b.field_1323, field_1323) == 0
                && Double.compare(b.field_1322, field_1322) == 0 && Double.compare(b.field_1321, field_1321) == 0
                && Double.compare(b.field_1320, field_1320) == 0 && Double.compare(b.field_1325, field_1325) == 0
                && Double.compare(b.field_1324, field_1324) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(field_1323);
        h = 31 * h + Double.hashCode(field_1322);
        h = 31 * h + Double.hashCode(field_1321);
        h = 31 * h + Double.hashCode(field_1320);
        h = 31 * h + Double.hashCode(field_1325);
        return 31 * h + Double.hashCode(field_1324);
    }
}
