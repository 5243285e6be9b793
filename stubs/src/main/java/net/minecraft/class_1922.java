// Stand-in for Minecraft's BlockView.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_1922 {
    /** getBlockState. */
    class_2680 method_8320(class_2338 pos);

    /** getFluidState. */
    class_3610 method_8316(class_2338 pos);

    /** raycast(context): the first block or fluid hit, or a MISS result at the end point. */
    default class_3965 method_17742(class_3959 context) {
        return method_17744(context.start, context.end, context, (c, pos) -> {
            class_2680 bs = method_8320(pos);
            class_3965 b = method_17745(c.start, c.end, pos, c.method_17748(bs, this, pos), bs);
            class_3965 f = c.method_17749(method_8316(pos), this, pos).method_1092(c.start, c.end, pos);
            double db = b == null ? Double.MAX_VALUE : c.start.method_1025(b.method_17784());
            double df = f == null ? Double.MAX_VALUE : c.start.method_1025(f.method_17784());
            return db <= df ? b : f;
        }, c -> {
            class_243 back = c.start.method_1020(c.end);
            return class_3965.method_17778(c.end, class_265.facing(back.field_1352, back.field_1351, back.field_1350, false),
                    class_2338.method_49638(c.end));
        });
    }

    /** raycastBlock. */
    default class_3965 method_17745(class_243 start, class_243 end, class_2338 pos, class_265 shape, class_2680 state) {
        // Minecraft also casts against the state's raycast shape and takes that hit's side when it
        // is nearer; this stub returns the collision-shape hit as it is.
        return shape.method_1092(start, end, pos);
    }

    /**
     * raycast(start, end, context, blockHit, miss): walks every block the segment passes, in order,
     * and returns the first non-null blockHit answer, else miss.
     */
    static <T, C> T method_17744(class_243 start, class_243 end, C context,
            BiFunction<C, class_2338, T> blockHit, Function<C, T> miss) {
        if (start.equals(end)) return miss.apply(context);
        // Pull the ends a hair inwards so a point on a block face falls in the right block.
        double ex = end.field_1352 + (start.field_1352 - end.field_1352) * 1.0E-7;
        double ey = end.field_1351 + (start.field_1351 - end.field_1351) * 1.0E-7;
        double ez = end.field_1350 + (start.field_1350 - end.field_1350) * 1.0E-7;
        double sx = start.field_1352 + (end.field_1352 - start.field_1352) * -1.0E-7;
        double sy = start.field_1351 + (end.field_1351 - start.field_1351) * -1.0E-7;
        double sz = start.field_1350 + (end.field_1350 - start.field_1350) * -1.0E-7;
        int x = class_3532.method_15357(sx), y = class_3532.method_15357(sy), z = class_3532.method_15357(sz);
        T hit = blockHit.apply(context, new class_2338(x, y, z));
        if (hit != null) return hit;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tdx = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tdy = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tdz = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tx = tdx * (stepX > 0 ? 1.0 - frac(sx) : frac(sx));
        double ty = tdy * (stepY > 0 ? 1.0 - frac(sy) : frac(sy));
        double tz = tdz * (stepZ > 0 ? 1.0 - frac(sz) : frac(sz));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) { x += stepX; tx += tdx; }
                else { z += stepZ; tz += tdz; }
            } else if (ty < tz) { y += stepY; ty += tdy; }
            else { z += stepZ; tz += tdz; }
            hit = blockHit.apply(context, new class_2338(x, y, z));
            if (hit != null) return hit;
        }
        return miss.apply(context);
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
