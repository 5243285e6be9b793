package ignis.fight;

import ignis.fight.fx.FxDraw;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Зона, которую накроет брошенное зелье (или дыхание), — квадрат, уложенный
 * на пол вокруг цели: заливка в мире и граница, при сбое мира — каймой на HUD.
 */
final class FightThrowArea {

    /** Подъём заливки над полом. */
    private static final double FILL_LIFT = 0.025;
    /** Подъём полосы границы над полом. */
    private static final double RIM_LIFT = 0.045;
    /** На сколько полоса границы продлевается за углы. */
    private static final double RIM_EXT = 0.09;
    /** Непрозрачность заливки. */
    private static final float FILL_A = 0.32f;

    private static Area cur;
    private static long curAt;
    private static Shape shape;
    private static long worldAt;
    private static boolean broken;

    private FightThrowArea() {
    }

    /**
     * Куда именно упадёт и на кого попадёт.
     *
     * @param at центр зоны — позиция цели.
     */
    record Area(UUID target, int kind, double half, double up, class_243 at, List<UUID> hits, boolean self) {
    }

    /** Currently targeted area, or null. */
    static Area current() {
        // The area stays valid only for 250 ms after hud() last stored it. If the HUD stops
        // calling, world drawing and hit checks drop the area.
        return System.currentTimeMillis() - curAt < 250 ? cur : null;
    }

    /** True when the affected area will reach this entity. */
    static boolean hits(UUID id) {
        Area a = current();
        return a != null && a.hits().contains(id);
    }

    static void hud(class_332 ctx, class_310 mc, FightState.State st, long now) {
        Area a = compute(mc, st);
        // The HUD pass is the only place that recomputes the area. world(), hits() and hint() read
        // the copy stored here.
        cur = a;
        curAt = now;
        if (a == null) return;
        FightTacticalHud.white();
        // Пока мир рисует зону сам (или рисовал только что), на HUD её не дублируем.
        if (broken || now - worldAt >= 250) {
            // The rim goes on the HUD only after a world failure or when the world has not drawn
            // for 250 ms. This keeps the zone from being drawn twice.
            for (FightTacticalHud.Band b : shape(mc, a).rim()) {
                FightTacticalHud.flat(ctx, b);
            }
        }
    }

    private static Area compute(class_310 mc, FightState.State st) {
        // Дыхание рисуется той же зоной, что и зелье.
        boolean breath = SpellAim.spell != null && SpellAim.spell.kind() == FightState.SK_DRAGON_BREATH;
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        if (!st.v16 || !st.myTurn() || st.phase != FightState.PH_TURN) return null;
        if (!SpellAim.throwing() && !breath) return null;
        int k = breath ? FightState.TK_FIRE : kind(mc, st);
        if (k != FightState.TK_CLOUD && k != FightState.TK_FIRE) return null; // только зелья с площадью
        class_1657 tp = aimed(mc, st);
        if (tp == null || tp == mc.field_1724) return null;
        FightState.Entry te = st.find(tp.method_5667());
        if (te == null || te.down() || !SpellAim.inReach(tp.method_5667())) return null;

        // Breath has a fixed half-size of 4.5, which gives a 9×9 square and ±2 in height.
        double half = breath ? 4.5 : k == FightState.TK_FIRE ? st.potionAreaFire : st.potionArea;
        double up = breath ? 2.0 : st.areaHeight;
        class_243 at = tp.method_19538();
        UUID me = mc.field_1724.method_5667();
        List<UUID> hit = new ArrayList<>();
        // The target is always at index 0 of hits. hint() relies on this and lists names from
        // index 1.
        hit.add(tp.method_5667()); // цель задевается всегда
        for (FightState.Entry e : st.entries) {
            // The local player is left out here and reported through the self flag instead.
            if (e.down() || e.uuid().equals(me) || e.uuid().equals(tp.method_5667())) continue;
            class_1657 p = mc.field_1687.method_18470(e.uuid());
            if (p != null && inside(p.method_19538(), at, half, up)) hit.add(e.uuid());
        }
        return new Area(tp.method_5667(), k, half, up, at, hit, inside(mc.field_1724.method_19538(), at, half, up));
    }

    /** Попадает ли точка в коробку зоны: квадрат по X/Z и ±up по высоте. */
    private static boolean inside(class_243 p, class_243 center, double half, double up) {
        return Math.abs(p.field_1352 - center.field_1352) <= half
                && Math.abs(p.field_1350 - center.field_1350) <= half
                && Math.abs(p.field_1351 - center.field_1351) <= up;
    }

    /** Вид бросаемого зелья: 2 — туман, 3 — огонь, 0 — не зелье с площадью. */
    private static int kind(class_310 mc, FightState.State st) {
        // Вид берём у выбранного в панели зелья, иначе — у того, что в руке.
        FightThrowPanel.Choice c = FightThrowPanel.chosen;
        // A chosen panel entry of any kind other than 1 means no area, even if a potion is held.
        if (c != null && c.kind() != FightThrowPanel.SLOT) return 0;
        class_1799 s = c != null ? mc.field_1724.method_31548().method_5438(c.slot()) : mc.field_1724.method_6047();
        if (!s.method_31574(class_1802.field_8436) && !s.method_31574(class_1802.field_8150)) return 0;
        if (c != null) return st.slotKinds.getOrDefault(c.slot(), 0);
        return st.handKind;
    }

    /**
     * Чью площадь рисуем: в тактическом режиме — игрока с портрета под курсором
     * или актёра под прицелом, иначе — цель из пика мира.
     */
    private static class_1657 aimed(class_310 mc, FightState.State st) {
        if (FightTactical.active()) {
            UUID u = FightOutline.portraitHover;
            // A hovered portrait takes priority over the hovered actor.
            return u != null ? mc.field_1687.method_18470(u) : FightTactical.hoverActor;
        }
        FightInput.Pick p = FightInput.pick(mc, st, SpellAim.pickRange(st));
        return p == null ? null : p.target();
    }

    /** «Туман 6×6 — заденет …» для строки подсказки. null — зона не на этой цели. */
    static String[] hint(FightState.State st, UUID target) {
        Area a = current();
        if (a == null || target == null || !a.target().equals(target)) return null;
        // The side is the full width, half·2. For example, half 3 gives 6×6.
        String size = FightDraw.fmtBl(a.half() * 2) + "×" + FightDraw.fmtBl(a.half() * 2);
        boolean breath = SpellAim.spell != null && SpellAim.spell.kind() == FightState.SK_DRAGON_BREATH;
        String head = (breath ? "Дыхание " : a.kind() == FightState.TK_FIRE ? "Огонь " : "Туман ") + size;
        List<String> names = new ArrayList<>();
        for (int i = 1; i < a.hits().size(); i++) names.add(FightHud.name(st, a.hits().get(i)));
        // Up to four names are listed in full. Above that, the first three are shown plus a count,
        // so six names give "a, b, c и ещё 3".
        String by = names.isEmpty() ? "никого, кроме цели"
                : names.size() <= 4 ? String.join(", ", names)
                : String.join(", ", names.subList(0, 3)) + " и ещё " + (names.size() - 3);
        return new String[]{head,
                " — заденет: " + by + (a.self() ? " · и вас" : "")};
    }

    // -------- очертание по сетке блоков; строится раз на центр и кэшируется --------

    /**
     * @param cells {@code [x0, z0, x1, z1, высота пола]} — клетка квадрата,
     *              обрезанная по границе коробки.
     * @param rim   полосы границы (см. {@link FightTacticalHud#ribbon}).
     */
    private record Shape(String key, List<double[]> cells, List<FightTacticalHud.Band> rim) {
    }

    private static Shape shape(class_310 mc, Area a) {
        class_243 c = a.at();
        double half = a.half(), up = a.up();
        // ключ кэша — центр с шагом 1/20 блока и размеры зоны
        String key = Math.round(c.field_1352 * 20) + "," + Math.round(c.field_1351 * 20) + ","
                + Math.round(c.field_1350 * 20) + "," + half + "," + up;
        if (shape != null && shape.key().equals(key)) return shape;
        double x0 = c.field_1352 - half, x1 = c.field_1352 + half;
        double z0 = c.field_1350 - half, z1 = c.field_1350 + half;

        List<double[]> cells = new ArrayList<>();
        // Bounds start at the floor of the box edge and run while the block is below the far edge,
        // so partial blocks at both ends are included.
        for (int bx = class_3532.method_15357(x0); bx < x1; bx++) {
            for (int bz = class_3532.method_15357(z0); bz < z1; bz++) {
                double cx0 = Math.max(bx, x0), cx1 = Math.min(bx + 1, x1);
                double cz0 = Math.max(bz, z0), cz1 = Math.min(bz + 1, z1);
                // Slivers thinner than 0.01 block are dropped.
                if (cx1 - cx0 < 0.01 || cz1 - cz0 < 0.01) continue;
                double y = floor(mc, (cx0 + cx1) / 2, (cz0 + cz1) / 2, c.field_1351, up);
                // Cells with no floor within ±up get no fill.
                if (Double.isNaN(y)) continue;
                cells.add(new double[]{cx0, cz0, cx1, cz1, y});
            }
        }

        // Граница — четыре ребра от угла до угла.
        double[][] cn = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        List<FightTacticalHud.Band> rim = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            edge(mc, cn[i], cn[(i + 1) % 4], x0, x1, z0, z1, c.field_1351, up, rim);
        }
        Shape s = new Shape(key, cells, rim);
        shape = s;
        return s;
    }

    /**
     * Одно ребро — от угла до угла. Точки кладутся на найденный пол; на перепаде
     * высоты вставляется вертикальная ступенька, а где пола нет — лента рвётся.
     */
    private static void edge(class_310 mc, double[] p0, double[] p1, double x0, double x1,
                             double z0, double z1, double cy, double up, List<FightTacticalHud.Band> out) {
        double dx = p1[0] - p0[0];
        double dz = p1[1] - p0[1];
        double len = Math.hypot(dx, dz);
        double ux = dx / len, uz = dz / len;
        // Points are sampled about every 0.25 block. An edge 6 blocks long gives n = 24, which is
        // 25 samples.
        int n = Math.max(1, (int) Math.ceil(len / 0.25));
        List<class_243> cur = new ArrayList<>(n + 8);
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // пол ищем чуть внутри коробки, а не в блоке за её краем
            double x = p0[0] + dx * t;
            double z = p0[1] + dz * t;
            // The floor is sampled 0.02 inside the box, so an edge on a block line does not read
            // the block beyond it.
            double y = floor(mc, class_3532.method_15350(x, x0 + 0.02, x1 - 0.02),
                    class_3532.method_15350(z, z0 + 0.02, z1 - 0.02), cy, up);
            if (Double.isNaN(y)) {
                // пола нет — текущий кусок ленты заканчивается
                if (cur.size() >= 2) out.add(rimBand(cur));
                cur = new ArrayList<>(n + 8);
                continue;
            }
            // The end points are pushed outward after the floor lookup. They keep the height found
            // inside, and the overlap closes the corners.
            double ext = i == 0 ? -RIM_EXT : (i == n ? RIM_EXT : 0);
            x += ux * ext;
            z += uz * ext;
            if (!cur.isEmpty()) {
                class_243 prev = cur.get(cur.size() - 1);
                // A height change over 0.05 inserts two points at the same spot, at the old and
                // the new height, to make a vertical riser.
                if (Math.abs(y - prev.field_1351) > 0.05) {
                    // ступенька — на границе блока, если ребро её пересекает, иначе посередине
                    double bx = Math.abs(ux) > 0.5 && Math.floor(Math.max(prev.field_1352, x)) > Math.min(prev.field_1352, x)
                            ? Math.floor(Math.max(prev.field_1352, x)) : (prev.field_1352 + x) / 2;
                    double bz = Math.abs(uz) > 0.5 && Math.floor(Math.max(prev.field_1350, z)) > Math.min(prev.field_1350, z)
                            ? Math.floor(Math.max(prev.field_1350, z)) : (prev.field_1350 + z) / 2;
                    cur.add(new class_243(bx, prev.field_1351, bz));
                    cur.add(new class_243(bx, y, bz));
                }
            }
            cur.add(new class_243(x, y, z));
        }
        if (cur.size() >= 2) out.add(rimBand(cur));
    }

    private static FightTacticalHud.Band rimBand(List<class_243> cur) {
        return new FightTacticalHud.Band(cur, new int[]{0xFFE0503F}, 0.075, false, RIM_LIFT);
    }

    /**
     * Пол под точкой: поиск вверх-вниз от высоты центра, не дальше {@code up}.
     * NaN — пола в этих пределах нет.
     */
    private static double floor(class_310 mc, double x, double z, double cy, double up) {
        class_2338.class_2339 m = new class_2338.class_2339();
        int bx = class_3532.method_15357(x), bz = class_3532.method_15357(z);
        // Adding 0.01 keeps a position just under a whole block, such as 63.999, in the block it
        // stands on.
        int by = class_3532.method_15357(cy + 0.01);
        int span = (int) Math.ceil(up) + 1;
        for (int i = 0; i <= span * 2; i++) {
            // Blocks are checked nearest first, upward before downward. With up 2, span is 3 and
            // the offsets are 0, +1, −1, +2, −2, +3, −3.
            m.method_10103(bx, by + ((i & 1) == 1 ? (i + 1) / 2 : -(i / 2)), bz);
            if (FightTactical.standable(mc.field_1687, m)) {
                double y = m.method_10264() + FightTactical.floorOffset(mc.field_1687, m);
                // A standable block whose floor lies beyond up is skipped and the search goes on.
                if (Math.abs(y - cy) <= up + 0.001) return y;
            }
        }
        return Double.NaN;
    }

    /** Заливка и граница зоны в мире. */
    static void world(WorldRenderContext ctx) {
        if (broken) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1690.field_1842) return;
        Area a = current();
        if (a == null) {
            // The clock is stamped even when there is no area. A newly appearing zone then gets up
            // to 250 ms for the world pass before the HUD draws it too.
            worldAt = System.currentTimeMillis();
            return;
        }
        class_4597 cons = ctx.consumers();
        class_4587 ms = ctx.matrixStack();
        class_2960 tex = FightTacticalHud.whiteReady();
        // A missing buffer, matrix or texture skips this frame without setting broken. Since
        // worldAt is not updated, the HUD rim takes over after 250 ms.
        if (cons == null || ms == null || tex == null) return;
        try {
            Shape s = shape(mc, a);
            class_243 cam = ctx.camera().method_19326();
            class_4588 vc = cons.getBuffer(class_1921.method_23580(tex));
            class_4587.class_4665 e = ms.method_23760();
            int col = 0xFFC8463A;
            // For 0xFFC8463A this gives r = 200/255, g = 70/255 and b = 58/255. The alpha byte is
            // ignored and FILL_A is used instead.
            float r = ((col >> 16) & 0xFF) / 255f, g = ((col >> 8) & 0xFF) / 255f, b = (col & 0xFF) / 255f;
            for (double[] cl : s.cells()) {
                // Vertices are placed relative to the camera.
                double y = cl[4] + FILL_LIFT - cam.field_1351;
                FxDraw.vert(vc, e, cl[0] - cam.field_1352, y, cl[1] - cam.field_1350, 0.5f, 0.5f, r, g, b, FILL_A, 0, 1, 0);
                FxDraw.vert(vc, e, cl[0] - cam.field_1352, y, cl[3] - cam.field_1350, 0.5f, 0.5f, r, g, b, FILL_A, 0, 1, 0);
                FxDraw.vert(vc, e, cl[2] - cam.field_1352, y, cl[3] - cam.field_1350, 0.5f, 0.5f, r, g, b, FILL_A, 0, 1, 0);
                FxDraw.vert(vc, e, cl[2] - cam.field_1352, y, cl[1] - cam.field_1350, 0.5f, 0.5f, r, g, b, FILL_A, 0, 1, 0);
            }
            // All bands are drawn with true first, then all with false, in two separate passes.
            for (var b2 : s.rim()) {
                FightTacticalHud.ribbon(vc, e, cam, b2, true);
            }
            for (var b2 : s.rim()) {
                FightTacticalHud.ribbon(vc, e, cam, b2, false);
            }
            worldAt = System.currentTimeMillis();
        } catch (Throwable t) {
            // После сбоя в мире больше не рисуем — зона идёт каймой на HUD.
            broken = true;
            FightFx.LOG.warn("[votivefight] площадь зелья в мире: {} — дальше каймой поверх кадра", t.toString());
        }
    }
}
