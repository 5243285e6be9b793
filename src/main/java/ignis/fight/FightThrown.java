/*
 * Each tick it finds the ItemDisplays within 48 blocks of the player whose glow colour is GLOW and
 * pairs each with the nearest Interaction just below it. It then resizes that Interaction's box to
 * the visible item model. Boxes are cached per Interaction id and recomputed only when position,
 * transformation or item change. The ids paired this tick become zones, which is tests, and a
 * missing world or player, or reset, clears both.
 */
package ignis.fight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1087;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4590;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_804;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Метаемый предмет: для помеченного свечением ItemDisplay находим Interaction под ним и подгоняем
 * его коробку под видимую модель предмета.
 */
final class FightThrown {
    private FightThrown() {}

    /** Цвет свечения, которым помечены наши дисплеи. */
    static final int GLOW = 0x0FA17E;

    /** Последний расчёт коробки: по какой позиции, трансформации и предмету. */
    private record Fit(class_243 at, class_4590 tr, class_1799 stack, class_238 box) {}

    /**
     * Keyed by the Interaction's entity id.
     */
    private static final Map<Integer, Fit> fits = new HashMap<>();
    /**
     * Replaced by a new set each tick rather than edited in place.
     */
    private static Set<Integer> zones = Set.of();
    /**
     * Degrees to radians, roughly π / 180.
     */
    private static final float DEG = 0.017453292f;

    static boolean is(class_1297 e) {
        return e instanceof class_8150 && zones.contains(e.method_5628());
    }

    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            fits.clear();
            zones = Set.of();
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (class_8113.class_8122 d : mc.field_1687.method_8390(class_8113.class_8122.class,
                mc.field_1724.method_5829().method_1014(48.0), FightThrown::marked)) {
            class_8150 hb = zone(mc, d);
            // Displays without a paired Interaction or without item data are skipped and drop out
            // of zones.
            if (hb == null || d.method_49782() == null)
                continue;
            seen.add(hb.method_5628());
            // The transformation is sampled at progress 1.0, its end state.
            class_4590 tr = d.method_49777().comp_1328().method_48888(1.0F);
            class_1799 st = d.method_49782().comp_1322();
            // Коробку пересчитываем только при смене позиции, трансформации или предмета.
            Fit f = fits.get(hb.method_5628());
            // A squared distance over 1e-4 means the Interaction moved more than 0.01 block.
            if (f == null || f.at().method_1025(hb.method_19538()) > 1e-4 || !f.tr().equals(tr)
                    || !class_1799.method_7973(f.stack(), st)) {
                class_238 b = fit(mc, hb, d, tr, st);
                // An empty item gives null, so nothing is cached and the box stays as it is.
                if (b == null)
                    continue;
                f = new Fit(hb.method_19538(), tr, st.method_7972(), b);
                fits.put(hb.method_5628(), f);
            }
            // The box is written only when it differs, so an unchanged fit costs no update.
            if (!f.box().equals(hb.method_5829()))
                hb.method_5857(f.box());
        }
        // Cache entries for Interactions not paired this tick are dropped.
        fits.keySet().retainAll(seen);
        zones = seen;
    }

    static void reset() {
        fits.clear();
        zones = Set.of();
    }

    private static boolean marked(class_8113.class_8122 d) {
        class_8113.class_8229 rs = d.method_49777();
        return rs != null && (rs.comp_1333() & 0xffffff) == GLOW;
    }

    /** Ближайший Interaction чуть ниже дисплея. */
    private static class_8150 zone(class_310 mc, class_8113.class_8122 d) {
        // The nearest Interaction within 0.05 block of a point 0.03 below the display wins,
        // searched in a ±0.4 box; if none is that close the result is null.
        class_243 at = d.method_19538().method_1023(0.0, 0.03, 0.0);
        class_8150 best = null;
        double bestD = 0.05;
        for (class_8150 e : mc.field_1687.method_8390(class_8150.class,
                new class_238(at, at).method_1014(0.4), x -> true)) {
            double dd = e.method_19538().method_1022(at);
            if (dd < bestD) {
                bestD = dd;
                best = e;
            }
        }
        return best;
    }

    private static class_238 fit(class_310 mc, class_8150 hb, class_8113.class_8122 d, class_4590 tr, class_1799 st) {
        if (st.method_7960())
            return null;
        class_1087 model = mc.method_1480().method_4019(st, mc.field_1687, null, d.method_5628());
        // Without a usable model the Interaction keeps its current box.
        if (model == null || model.method_4713())
            return hb.method_5829();
        // Позиция дисплея → его трансформация → трансформ модели FIXED → центрирование куба модели.
        Matrix4f m = new Matrix4f().translation((float)d.method_23317(), (float)d.method_23318(), (float)d.method_23321());
        m.mul(tr.method_22936());
        m.rotateY((float)Math.PI);
        class_804 t = model.method_4709().method_3503(class_811.field_4319);
        m.translate(t.field_4286.x(), t.field_4286.y(), t.field_4286.z());
        m.rotate(new Quaternionf().rotationXYZ(t.field_4287.x() * DEG, t.field_4287.y() * DEG, t.field_4287.z() * DEG));
        m.scale(t.field_4285.x(), t.field_4285.y(), t.field_4285.z());
        // Moves the model's unit cube so its centre sits at the origin before the transforms above
        // apply.
        m.translate(-0.5f, -0.5f, -0.5f);
        // Плоские северные/южные грани во весь квадрат не учитываем — если есть другие квады.
        List<float[]> all = new ArrayList<>();
        List<float[]> edges = new ArrayList<>();
        // A fixed seed keeps the chosen quads the same on every fit.
        class_5819 rnd = class_5819.method_43049(42L);
        // Quads with no cull side plus those for each of the six directions.
        List<class_777> quads = new ArrayList<>(model.method_4707(null, null, rnd));
        for (class_2350 dir : class_2350.values())
            quads.addAll(model.method_4707(null, dir, rnd));
        for (class_777 q : quads) {
            int[] v = q.method_3357();
            // Each quad has four vertices of stride ints, the first three being x, y and z float
            // bits.
            int stride = v.length / 4;
            float x0 = 1e9f;
            float x1 = -1e9f;
            float y0 = 1e9f;
            float y1 = -1e9f;
            List<float[]> pts = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                float x = Float.intBitsToFloat(v[i * stride]);
                float y = Float.intBitsToFloat(v[i * stride + 1]);
                float z = Float.intBitsToFloat(v[i * stride + 2]);
                pts.add(new float[] { x, y, z });
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
            }
            all.addAll(pts);
            // A north or south quad covering the whole 0 to 1 square (0.001 tolerance) is left out
            // of edges.
            boolean face = (q.method_3358() == class_2350.field_11043 || q.method_3358() == class_2350.field_11035)
                    && x0 <= 0.001f && x1 >= 0.999f && y0 <= 0.001f && y1 >= 0.999f;
            if (!face)
                edges.addAll(pts);
        }
        // Full-square faces are used only when they are all there is.
        List<float[]> use = edges.isEmpty() ? all : edges;
        if (use.isEmpty())
            return hb.method_5829();
        double ax = 1e9;
        double ay = 1e9;
        double az = 1e9;
        double bx = -1e9;
        double by = -1e9;
        double bz = -1e9;
        Vector3f p = new Vector3f();
        for (float[] q : use) {
            m.transformPosition(q[0], q[1], q[2], p);
            ax = Math.min(ax, p.x);
            ay = Math.min(ay, p.y);
            az = Math.min(az, p.z);
            bx = Math.max(bx, p.x);
            by = Math.max(by, p.y);
            bz = Math.max(bz, p.z);
        }
        // 0.03 of padding on every side.
        class_238 b = new class_238(ax, ay, az, bx, by, bz).method_1014(0.03);
        // Минимальные размеры коробки: 0.1 по высоте, 0.2 по X и Z.
        if (b.method_17940() < 0.1)
            b = b.method_35578(b.field_1322 + 0.1);
        // X is widened evenly: a width of 0.12 grows by 0.04 each side to 0.2, and Z likewise
        // below.
        if (b.method_17939() < 0.2)
            b = b.method_1009((0.2 - b.method_17939()) / 2, 0, 0);
        if (b.method_17941() < 0.2)
            b = b.method_1009(0, 0, (0.2 - b.method_17941()) / 2);
        return b;
    }
}
