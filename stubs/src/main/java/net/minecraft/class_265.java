// Stand-in for Minecraft's VoxelShape.
package net.minecraft;

import java.util.List;

public class class_265 {
    /** The stand-in's shapes: boxes in block-local coordinates (0..1). */
    static final class_265 EMPTY = new class_265(List.of());
    static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private final List<class_238> boxes;

    class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    /** isEmpty. */
    public boolean method_1110() { return boxes.isEmpty(); }

    /** getBoundingBoxes. */
    public List<class_238> method_1090() { return boxes; }

    /** getMax(axis). */
    public double method_1105(class_2350.class_2351 axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes)
            m = Math.max(m, axis == class_2350.class_2351.field_11048 ? b.field_1320
                    : axis == class_2350.class_2351.field_11052 ? b.field_1325 : b.field_1324);
        return m;
    }

    /** raycast(start, end, pos): the nearest entry into this shape placed at pos; null when missed. */
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
        if (boxes.isEmpty()) return null;
        class_243 d = end.method_1020(start);
        if (d.method_1027() < 1.0E-7) return null;
        class_243 probe = start.method_1019(d.method_1021(0.001));
        for (class_238 b : boxes) {
            // When the probe point is inside a box, the hit is placed at start. Minecraft's
            // VoxelShape places it at the probe point itself, 0.001 of the way along the segment.
            if (b.method_996(pos).method_1006(probe))
                return new class_3965(start, facing(d.field_1352, d.field_1351, d.field_1350, true), pos);
        }
        double[] t = {1.0};
        class_2350 side = null;
        for (class_238 b : boxes) {
            class_2350 s = b.method_996(pos).enter(start, end, t);
            if (s != null) side = s;
        }
        if (side == null) return null;
        return new class_3965(start.method_35590(end, t[0]), side, pos);
    }

    /** The direction nearest to the vector (or its opposite). */
    static class_2350 facing(double x, double y, double z, boolean opposite) {
        class_2350 best = class_2350.field_11043;
        double bd = -Double.MAX_VALUE;
        for (class_2350 dir : class_2350.values()) {
            double dot = x * dir.dx + y * dir.dy + z * dir.dz;
            if (opposite) dot = -dot;
            if (dot > bd) {
                bd = dot;
                best = dir;
            }
        }
        return best;
    }
}
