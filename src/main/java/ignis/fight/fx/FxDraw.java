package ignis.fight.fx;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;

import org.joml.Matrix4f;

/**
 * Primitivas de desenho dos efeitos de combate. Os pontos chegam em
 * coordenadas do mundo e são convertidos pro espaço de câmera via {@link Ctx#rel}.
 */
public final class FxDraw {

    /** Brilho total (luz de bloco e de céu no máximo). */
    public static final int FULL = 0xF000F0;

    private FxDraw() {}

    // ---------------- contexto ----------------

    /**
     * Estado de uma passada de desenho: consumer + matrix entry + câmera
     * e as bases right/up da câmera.
     */
    public static final class Ctx {
        public final class_4597 cons;
        public final class_4587.class_4665 e;
        public final class_243 cam, right, up;

        Ctx(class_4597 cons, class_4587.class_4665 e, class_243 cam,
                class_243 right, class_243 up) {
            this.cons = cons;
            this.e = e;
            this.cam = cam;
            this.right = right;
            this.up = up;
        }

        /** Buffer cutout. */
        public class_4588 cut(class_2960 t) {
            return cons.getBuffer(class_1921.method_23578(t));
        }

        /** Buffer translúcido. */
        public class_4588 trans(class_2960 t) {
            return cons.getBuffer(class_1921.method_23580(t));
        }

        /** Buffer do layer de brilho; com shaderpack ativo as cores passam pelo ganho. */
        public class_4588 glow(class_2960 t) {
            class_4588 vc = cons.getBuffer(GLOW.apply(t));
            float k = glowGain();
            // Gains of 0.99 and above skip the wrapper. For example, with 0.53 a red of 255 is
            // written as round(135.15) = 135.
            return k >= 0.99f ? vc : new Gain(vc, k);
        }

        /** ponto do mundo → espaço de câmera. */
        public class_243 rel(class_243 w) {
            return w.method_1020(cam);
        }
    }

    // ─── Iris: ganho de cor do layer de brilho por shaderpack, reavaliado a cada 2 s.

    private static float gain = 1f;
    private static long gainAt;

    /** Ganho de cor pro pack em uso. 1 fora do Iris, sem pack ativo ou com pack desconhecido. */
    static float glowGain() {
        long now = System.currentTimeMillis();
        // The result is cached for 2000 ms. gainAt starts at 0, so the first call always
        // evaluates.
        if (now - gainAt < 2000) return gain;
        gainAt = now;
        // The gain is reset before probing, so any failure below, or a pack that matches no name,
        // leaves it at 1.
        gain = 1f;
        try {
            // Iris is reached only through reflection, so this class loads without it. When Iris
            // is absent, the Throwable is swallowed and the gain stays 1.
            Object api = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
                .getMethod("getInstance").invoke(null);
            if (!(boolean) api.getClass().getMethod("isShaderPackInUse").invoke(api)) return gain;
            // Locale.ROOT makes the lowercasing independent of the user's locale. Pack names are
            // matched by substring and the first match wins, so a name containing both "bsl" and
            // "photon" gets 0.53.
            String pack = String.valueOf(
                Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getCurrentPackName").invoke(null)).toLowerCase(Locale.ROOT);
            if (pack.contains("bsl")) gain = 0.53f;
            else if (pack.contains("photon")) gain = 0.6f;
            else if (pack.contains("complementary") || pack.contains("spooklementary")) gain = 0.76f;
        } catch (Throwable ignored) {}
        return gain;
    }

    /**
     * Only the RGB channels are scaled; alpha passes through unchanged. Every method returns this,
     * so later calls in a chain stay on the wrapper and their colors are scaled too.
     */
    private record Gain(class_4588 vc, float k) implements class_4588 {
        @Override public class_4588 method_22912(float x, float y, float z) { vc.method_22912(x, y, z); return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) {
            vc.method_1336(Math.round(r * k), Math.round(g * k), Math.round(b * k), a);
            return this;
        }
        @Override public class_4588 method_22913(float u, float v) { vc.method_22913(u, v); return this; }
        @Override public class_4588 method_60796(int u, int v) { vc.method_60796(u, v); return this; }
        @Override public class_4588 method_22921(int u, int v) { vc.method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { vc.method_22914(x, y, z); return this; }
    }

    /** Um RenderType de brilho por textura, guardado em cache. */
    private static final Function<class_2960, class_1921> GLOW =
        class_156.method_34866(Layers::glow);

    private abstract static class Layers extends class_1921 {
        /**
         * Extending the class gives access to its protected static members. The private
         * constructor is never called.
         */
        private Layers() {super("votivefight_none", class_290.field_1592,
            class_293.class_5596.field_27382, 256, false, false, () -> {}, () -> {});}

        static class_1921 glow(class_2960 t) {
            return class_1921.method_24049("votivefight_glow", class_290.field_1580,
                class_293.class_5596.field_27382, 1536, false, true,
                class_1921.class_4688.method_23598()
                    .method_34578(class_1921.field_29414)
                    .method_34577(new class_4668.class_4683(t, false, false))
                    .method_23615(class_1921.field_21367)
                    .method_23616(class_1921.field_21350)
                    .method_23617(false));
        }
    }

    static Ctx ctx(class_4597 cons, class_4587.class_4665 e,
                   class_243 cam, class_243 right, class_243 up) {
        return new Ctx(cons, e, cam, right, up);
    }

    // ---------------- vértices ----------------

    /** Um vértice com brilho total; posição já em espaço de câmera. */
    public static void vert(class_4588 vc, class_4587.class_4665 e,
                            double x, double y, double z,
                            float u, float v, float r, float g, float b, float a,
                            float nx, float ny, float nz) {
        vert(vc, e, x, y, z, u, v, r, g, b, a, nx, ny, nz, FULL);
    }

    /** Mesmo vértice com light próprio (packed). */
    public static void vert(class_4588 vc, class_4587.class_4665 e,
                            double x, double y, double z,
                            float u, float v, float r, float g, float b, float a,
                            float nx, float ny, float nz, int light) {
        Matrix4f m = e.method_23761();
        // Coordinates are cast to float here, so callers pass camera-relative positions. Large
        // world coordinates would lose precision in the cast.
        vc.method_22918(m, (float) x, (float) y, (float) z)
            .method_22915(r, g, b, a)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(light)
            .method_60831(e, nx, ny, nz);
    }

    /** Quad pelos 4 cantos, em branco e brilho total. */
    public static void quad(class_4588 vc, class_4587.class_4665 e,
                            class_243 p1, class_243 p2, class_243 p3, class_243 p4,
                            float u0, float v0, float u1, float v1, float a) {
        quad(vc, e, p1, p2, p3, p4, u0, v0, u1, v1, 1f, 1f, 1f, a, FULL);
    }

    /** Quad com cor e light próprios; a normal sai do produto vetorial das arestas. */
    public static void quad(class_4588 vc, class_4587.class_4665 e,
                            class_243 p1, class_243 p2, class_243 p3, class_243 p4,
                            float u0, float v0, float u1, float v1,
                            float r, float g, float b, float a, int light) {
        // The normal is the cross product of edges p1→p2 and p1→p3, so its direction follows the
        // corner order. A degenerate quad (squared length under 1e-12) falls back to +Y before
        // normalizing.
        class_243 n = p2.method_1020(p1).method_1036(p3.method_1020(p1));
        if (n.method_1027() < 1e-12) n = new class_243(0, 1, 0);
        n = n.method_1029();
        // Corners p1..p4 get UV (u0,v0), (u1,v0), (u1,v1), (u0,v1) in that order.
        vert(vc, e, p1.field_1352, p1.field_1351, p1.field_1350, u0, v0, r, g, b, a,
            (float) n.field_1352, (float) n.field_1351, (float) n.field_1350, light);
        vert(vc, e, p2.field_1352, p2.field_1351, p2.field_1350, u1, v0, r, g, b, a,
            (float) n.field_1352, (float) n.field_1351, (float) n.field_1350, light);
        vert(vc, e, p3.field_1352, p3.field_1351, p3.field_1350, u1, v1, r, g, b, a,
            (float) n.field_1352, (float) n.field_1351, (float) n.field_1350, light);
        vert(vc, e, p4.field_1352, p4.field_1351, p4.field_1350, u0, v1, r, g, b, a,
            (float) n.field_1352, (float) n.field_1351, (float) n.field_1350, light);
    }

    // ---------------- atlases ----------------

    /** UV (u0,v0,u1,v1) do frame na linha dada, dentro de um grid frames×rows. */
    static float[] uv(int frame, int frames, int row, int rows) {
        // frames and rows must be positive. For example, frame 2 of 4 in row 0 of 1 gives (0.5, 0,
        // 0.75, 1).
        return new float[]{(float) frame / frames, (float) row / rows,
            (float) (frame + 1) / frames, (float) (row + 1) / rows};
    }

    // ---------------- billboards e marcas ----------------

    /** Billboard de frente pra câmera, montado com as bases right/up do contexto. */
    public static void bb(Ctx c, class_4588 vc, class_243 p, double size,
                          int frame, int frames, int row, int rows, float a) {
        bb(c, vc, p, size, frame, frames, row, rows, 1f, 1f, 1f, a);
    }

    public static void bb(Ctx c, class_4588 vc, class_243 p, double size,
                          int frame, int frames, int row, int rows,
                          float r, float g, float b, float a) {
        class_243 q = c.rel(p);
        class_243 R = c.right.method_1021(size * 0.5);
        class_243 U = c.up.method_1021(size * 0.5);
        float[] t = uv(frame, frames, row, rows);
        // Corners go top-left, top-right, bottom-right, bottom-left along right/up. size is the
        // full side length, so each half-axis is size/2.
        quad(vc, c.e, q.method_1020(R).method_1019(U), q.method_1019(R).method_1019(U),
            q.method_1019(R).method_1020(U), q.method_1020(R).method_1020(U),
            t[0], t[1], t[2], t[3], r, g, b, a, FULL);
    }

    /** Marca no chão: plano XZ, dupla face. */
    public static void decal(Ctx c, class_4588 vc, class_243 p, double size,
                             int frame, int frames, int row, int rows, float a) {
        decal(c, vc, p, size, frame, frames, row, rows, 1f, 1f, 1f, a);
    }

    public static void decal(Ctx c, class_4588 vc, class_243 p, double size,
                             int frame, int frames, int row, int rows,
                             float r, float g, float b, float a) {
        class_243 q = c.rel(p);
        double h = size * 0.5;
        float[] t = uv(frame, frames, row, rows);
        class_243 p1 = q.method_1031(-h, 0, -h), p2 = q.method_1031(h, 0, -h),
            p3 = q.method_1031(h, 0, h), p4 = q.method_1031(-h, 0, h);
        quad(vc, c.e, p1, p2, p3, p4, t[0], t[1], t[2], t[3], r, g, b, a, FULL);
        // The back face lists the corners in reverse with v0 and v1 swapped, so every corner keeps
        // the same UV as on the front.
        quad(vc, c.e, p4, p3, p2, p1, t[0], t[3], t[2], t[1], r, g, b, a, FULL);
    }

    /**
     * Selo no plano XZ revelado em leque: cunhas do centro até a borda, só até
     * a fração {@code reveal} (0..1) da volta completa.
     */
    public static void sigil(Ctx c, class_4588 vc, class_243 p, double size,
                             double reveal, int frame, int frames, int row, int rows,
                             float a) {
        class_243 q = c.rel(p);
        double R = size * 0.5;
        float[] t = uv(frame, frames, row, rows);
        // There are 48 wedges of 7.5° each, and the wedge that crosses the limit is cut at lim.
        // reveal 0 draws nothing; reveal 1 or more draws the full disc.
        int n = 48;
        double lim = reveal * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n;
            double a1 = Math.min(lim, (i + 1) * Math.PI * 2 / n);
            if (a0 >= lim) break;
            class_243 e0 = edge(q, R, a0), e1 = edge(q, R, a1);
            float[] uv0 = uvOf(t, a0, R, size), uv1 = uvOf(t, a1, R, size);
            float[] uc = {(t[0] + t[2]) / 2f, (t[1] + t[3]) / 2f};
            // cada cunha nas duas ordens de winding: dupla face
            for (int side = 0; side < 2; side++) {
                class_243 A = side == 0 ? e0 : e1, B = side == 0 ? e1 : e0;
                float[] ua = side == 0 ? uv0 : uv1, ub = side == 0 ? uv1 : uv0;
                vert(vc, c.e, q.field_1352, q.field_1351, q.field_1350, uc[0], uc[1], 1, 1, 1, a, 0f, 1f, 0f);
                vert(vc, c.e, A.field_1352, A.field_1351, A.field_1350, ua[0], ua[1], 1, 1, 1, a, 0f, 1f, 0f);
                vert(vc, c.e, B.field_1352, B.field_1351, B.field_1350, ub[0], ub[1], 1, 1, 1, a, 0f, 1f, 0f);
                // B is emitted twice so each triangle fills a four-vertex quad.
                vert(vc, c.e, B.field_1352, B.field_1351, B.field_1350, ub[0], ub[1], 1, 1, 1, a, 0f, 1f, 0f);
            }
        }
    }

    private static class_243 edge(class_243 q, double R, double ang) {
        // Angle 0 points toward -Z, and growing angles turn toward +X.
        return q.method_1031(Math.sin(ang) * R, 0, -Math.cos(ang) * R);
    }

    /** UV do ponto da borda no ângulo dado, mapeado dentro do frame {@code t}. */
    private static float[] uvOf(float[] t, double ang, double R, double size) {
        // R / size is 0.5, so ux and vy stay within 0..1. Angle 0 maps to the top middle of the
        // frame, π/2 to the right middle, and the center vertex to the frame center.
        double ux = 0.5 + Math.sin(ang) * R / size, vy = 0.5 - Math.cos(ang) * R / size;
        return new float[]{(float) (t[0] + (t[2] - t[0]) * ux), (float) (t[1] + (t[3] - t[1]) * vy)};
    }

    // ---------------- fitas e tubos ----------------

    /**
     * Fita ao longo dos pontos, alargada de lado em relação à vista.
     * {@code w} dá a largura pela posição relativa (0..1) no path. Dupla face.
     */
    public static void ribbon(Ctx c, class_4588 vc, List<class_243> pts,
                              DoubleUnaryOperator w, int frame, int frames, int row, int rows, float a) {
        int n = pts.size();
        if (n < 2) return;
        float[] t = uv(frame, frames, row, rows);
        class_243[] L = new class_243[n], Rr = new class_243[n];
        for (int i = 0; i < n; i++) {
            class_243 p = c.rel(pts.get(i));
            class_243 prev = c.rel(pts.get(Math.max(0, i - 1)));
            class_243 next = c.rel(pts.get(Math.min(n - 1, i + 1)));
            // At the ends, prev or next is the point itself, so the tangent there is one-sided. It
            // points from next toward prev.
            class_243 tg = prev.method_1020(next); // tangente no espaço de câmera
            if (tg.method_1027() < 1e-10) tg = new class_243(1, 0, 0);
            // In camera space, p is also the direction from the camera to the point, which is why
            // crossing it with the tangent gives the sideways axis.
            class_243 side = tg.method_1036(p).method_1029(); // perpendicular à vista e à trajetória
            // w receives 0 at the first point and 1 at the last. Half the returned width goes to
            // each side.
            double ww = w.applyAsDouble(i / (double) (n - 1)) * 0.5;
            L[i] = p.method_1019(side.method_1021(ww));
            Rr[i] = p.method_1020(side.method_1021(ww));
        }
        for (int i = 0; i < n - 1; i++) {
            // U spans the frame across the whole ribbon, one slice per segment.
            float u0 = t[0] + (t[2] - t[0]) * i / (n - 1);
            float u1 = t[0] + (t[2] - t[0]) * (i + 1) / (n - 1);
            quad(vc, c.e, L[i], L[i + 1], Rr[i + 1], Rr[i], u0, t[1], u1, t[3], a);
            // The back face uses reversed order with v swapped, so each corner keeps its front UV.
            quad(vc, c.e, Rr[i], Rr[i + 1], L[i + 1], L[i], u0, t[3], u1, t[1], a);
        }
    }

    /**
     * Tubo de {@code sides} lados seguindo o path, com raio indo de {@code r0}
     * no início a {@code r1} no fim. O quadro de cada anel se orienta pelo {@code axis}.
     */
    public static void tube(Ctx c, class_4588 vc, List<class_243> pts,
                            double r0, double r1, int sides, class_243 axis,
                            int frame, int frames, float a) {
        int n = pts.size();
        if (n < 2) return;
        float[] t = uv(frame, frames, 0, 1);
        // Each ring has sides + 1 entries. The last one repeats the first position with v = 1, so
        // the texture closes the seam without wrapping.
        class_243[][] ring = new class_243[n][sides + 1];
        class_243[][] nor = new class_243[n][sides + 1];
        for (int i = 0; i < n; i++) {
            class_243 p = pts.get(i);
            class_243 prev = pts.get(Math.max(0, i - 1)), next = pts.get(Math.min(n - 1, i + 1));
            // Unlike ribbon, the tube frame is built in world space. Points are made
            // camera-relative only when the ring positions are stored.
            class_243 tg = next.method_1020(prev);
            tg = tg.method_1027() < 1e-10 ? new class_243(0, 1, 0) : tg.method_1029();
            // quadro estável: ref horizontal rumo ao axis, projetada no plano ⟂ tg
            class_243 ref = new class_243(axis.field_1352 - p.field_1352, 0, axis.field_1350 - p.field_1350);
            if (ref.method_1027() < 1e-6) ref = new class_243(1, 0, 0);
            // This removes ref's component along tg, so N is perpendicular to the tangent. B = tg
            // × N then completes the frame.
            class_243 N = ref.method_1020(tg.method_1021(tg.method_1026(ref))).method_1029();
            class_243 B = tg.method_1036(N);
            double u = i / (double) (n - 1);
            // u=0 gives r0 and u=1 gives r1. The 1.35 exponent bends the curve; for example, at
            // u=0.5 the radius is r1 + 0.392·(r0 - r1).
            double rad = r1 + (r0 - r1) * Math.pow(1 - u, 1.35);
            for (int j = 0; j <= sides; j++) {
                double an = j * Math.PI * 2 / sides;
                class_243 d = N.method_1021(Math.cos(an)).method_1019(B.method_1021(Math.sin(an)));
                nor[i][j] = d;
                ring[i][j] = c.rel(p.method_1019(d.method_1021(rad)));
            }
        }
        for (int i = 0; i < n - 1; i++) {
            float u0 = t[0] + (t[2] - t[0]) * i / (n - 1);
            float u1 = t[0] + (t[2] - t[0]) * (i + 1) / (n - 1);
            for (int j = 0; j < sides; j++) {
                float v0 = j / (float) sides, v1 = (j + 1) / (float) sides;
                class_243 a0 = ring[i][j], a1 = ring[i + 1][j], b1 = ring[i + 1][j + 1], b0 = ring[i][j + 1];
                // Each quad gets one flat normal, the normalized mean of its two edge directions.
                // The tube has no back face.
                class_243 nn = nor[i][j].method_1019(nor[i][j + 1]).method_1029();
                vert(vc, c.e, a0.field_1352, a0.field_1351, a0.field_1350, u0, v0, 1, 1, 1, a, (float) nn.field_1352, (float) nn.field_1351, (float) nn.field_1350);
                vert(vc, c.e, a1.field_1352, a1.field_1351, a1.field_1350, u1, v0, 1, 1, 1, a, (float) nn.field_1352, (float) nn.field_1351, (float) nn.field_1350);
                vert(vc, c.e, b1.field_1352, b1.field_1351, b1.field_1350, u1, v1, 1, 1, 1, a, (float) nn.field_1352, (float) nn.field_1351, (float) nn.field_1350);
                vert(vc, c.e, b0.field_1352, b0.field_1351, b0.field_1350, u0, v1, 1, 1, 1, a, (float) nn.field_1352, (float) nn.field_1351, (float) nn.field_1350);
            }
        }
    }

    // ---------------- anéis ----------------

    /** Anel vertical de altura {@code h} e raio {@code r} em volta do centro,
     *  girado por {@code rot}, dupla face. */
    public static void band(Ctx c, class_4588 vc, class_243 center, double r, double h,
                            double rot, int frame, int frames, int row, int rows, float a) {
        float[] t = uv(frame, frames, row, rows);
        int n = 40;          // segmentos do anel
        class_243 q = c.rel(center);
        for (int i = 0; i < n; i++) {
            double a0 = rot + i * Math.PI * 2 / n, a1 = rot + (i + 1) * Math.PI * 2 / n;
            // The band is centered vertically on center, reaching h/2 below and h/2 above. rot
            // shifts the starting angle.
            class_243 b0 = q.method_1031(Math.cos(a0) * r, -h / 2, Math.sin(a0) * r);
            class_243 b1 = q.method_1031(Math.cos(a1) * r, -h / 2, Math.sin(a1) * r);
            class_243 t0 = b0.method_1031(0, h, 0), t1 = b1.method_1031(0, h, 0);
            float u0 = t[0] + (t[2] - t[0]) * i / n, u1 = t[0] + (t[2] - t[0]) * (i + 1) / n;
            quad(vc, c.e, t0, t1, b1, b0, u0, t[1], u1, t[3], a);
            quad(vc, c.e, t1, t0, b0, b1, u1, t[1], u0, t[3], a); // verso
        }
    }

    // ---------------- parede orientada ----------------

    /**
     * Quad vertical voltado pra {@code dir}, dupla face.
     */
    public static void facing(Ctx c, class_4588 vc, class_243 center, class_243 dir,
                              double size, int frame, int frames, float a) {
        class_243 q = c.rel(center);
        class_243 d = dir.method_1029(), up = new class_243(0, 1, 0);
        // The side axis is horizontal. A vertical dir makes the cross product vanish, so +X is
        // used instead.
        class_243 s = d.method_1036(up);
        if (s.method_1027() < 1e-6) s = new class_243(1, 0, 0);
        s = s.method_1029().method_1021(size * 0.5);
        class_243 U = up.method_1021(size * 0.5);
        float[] t = uv(frame, frames, 0, 1);
        quad(vc, c.e, q.method_1020(s).method_1019(U), q.method_1019(s).method_1019(U),
            q.method_1019(s).method_1020(U), q.method_1020(s).method_1020(U), t[0], t[1], t[2], t[3], a);
        // The back face gives each corner the same UV as the front, so the image is not flipped
        // between the two sides.
        quad(vc, c.e, q.method_1019(s).method_1019(U), q.method_1020(s).method_1019(U),
            q.method_1020(s).method_1020(U), q.method_1019(s).method_1020(U), t[2], t[1], t[0], t[3], a);
    }
}
