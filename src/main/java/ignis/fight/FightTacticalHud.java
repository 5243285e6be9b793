package ignis.fight;

import ignis.fight.fx.FxDraw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Тактический слой боя в мире: кольца угрозы, путь хода, дуга прыжка, дуга выстрела и
 * номера целей прицела. Сцена строится один раз и выводится либо лентами в мире
 * ({@link #ribbons}), либо, если те не рисуются, линиями поверх кадра ({@link #world}).
 */
final class FightTacticalHud {

    private FightTacticalHud() {}

    /** Подъём лент над рельефом. */
    private static final double LIFT = 0.035;
    /** Подъём поперечных отметок пройденных блоков. */
    private static final double LIFT_TICK = 0.075;
    /** Зазор заливки над каймой. */
    private static final double GAP = 0.02;
    /** Радиус зоны провокации вокруг противника. */
    private static final double RING_R = 2.0;

    /** Противник, который ударит вне очереди на текущем пути, и время записи. */
    private static UUID foe;
    private static long foeAt;

    /** Лента: точки, цвета отрезков, ширина, замкнутость и подъём над точками. */
    record Band(List<class_243> pts, int[] cols, double w, boolean closed, double lift) {}

    /** Надпись в точке мира, сдвинутая на экране вверх на {@code dy}. */
    private record Label(class_243 at, String text, int color, int dy) {}

    /** Наконечник стрелы: вершина, направление, цвет. */
    private record Head(class_243 tip, class_243 dir, int color) {}

    /** Сцена кадра: ленты, наконечники, надписи и противник, грозящий ударом вне очереди. */
    private static final class Scene {
        final List<Band> bands = new ArrayList<>();
        final List<Head> heads = new ArrayList<>();
        final List<Label> labels = new ArrayList<>();
        UUID foe;
    }

    /**
     * Точка значка над конём всадника: над передней частью его рамки по повороту тела,
     * со сдвигом интерполяции кадра. Без рамки — над телом маунта.
     */
    private static class_243 horseBadge(class_1657 rider) {
        class_238 b = FightMounts.box(rider.method_5667());
        if (b == null) {
            var m = FightMounts.body(rider, 1.0F);
            return m == null ? null : m.method_1031(0, 0.9, 0);
        }
        class_243 c = b.method_1005();
        // This adds the rider's partial-tick offset so the badge moves with the interpolated body,
        // not with the box position.
        class_243 lag = rider.method_30950(1.0F).method_1020(rider.method_19538());
        double yaw = Math.toRadians(rider.field_6283);
        // The point sits 40% of the larger horizontal extent ahead of the box centre, along the
        // body yaw.
        double half = Math.max(b.method_17939(), b.method_17941()) * 0.4;
        return new class_243(c.field_1352 - Math.sin(yaw) * half, b.field_1325 + 0.15, c.field_1350 + Math.cos(yaw) * half)
                .method_1019(lag);
    }

    /**
     * Слой поверх кадра: указатели с номерами над целями прицела, а в свой ход при
     * движении — надписи сцены и, если ленты в мире не рисуются, сама сцена линиями.
     */
    static void world(class_332 ctx, class_310 mc, class_327 tr, FightState.State s, int sw, int sh, long now) {
        // Для цели верхом на коне значок ставится над конём.
        for (UUID u : SpellAim.targets) {
            var r = FightMounts.riderOf(u);
            // For a mounted target the rider's entity is looked up. If that fails, or the badge
            // point cannot be found, the target is skipped instead of being marked over the target
            // itself.
            var p = mc.field_1687.method_18470(r != null ? r : u);
            if (p == null) {
                continue;
            }
            var at = r != null ? horseBadge(p) : null;
            if (r != null && at == null) {
                continue;
            }
            float[] q = FightProject.toUi(at != null ? at
                    : p.method_30950(1.0F).method_1031(0, p.method_17682() + 0.45, 0));
            if (q == null) {
                continue;
            }
            FightDraw.pointer(ctx, Math.round(q[0]), Math.round(q[1]) - 7);
            FightDraw.numBadge(ctx, tr, Math.round(q[0]), Math.round(q[1]) - 18,
                    SpellAim.index(u));
        }
        if (!FightTactical.active() || !s.myTurn() || s.phase != FightState.PH_TURN) {
            return;
        }
        // Must run on the overlay pass, because ribbons() only reads the texture field and returns
        // when it is null; until this has run, the scene can only appear as flat lines.
        white();
        Scene sc = scene(mc, s);
        foe = sc.foe;
        foeAt = now;
        if (!worldOk(now)) {
            // Ленты в мире давно не рисовались — выводим сцену линиями поверх кадра.
            for (Band b : sc.bands) {
                flat(ctx, b);
            }
            for (Head h : sc.heads) {
                flatHead(ctx, h);
            }
        }
        for (Label l : sc.labels) {
            float[] q = FightProject.toUi(l.at());
            if (q == null) {
                continue;
            }
            // Centres the text on the point, using the drawn width minus one.
            FightDraw.outlined(ctx, tr, l.text(), q[0] - (tr.method_1727(l.text()) - 1) / 2f,
                    q[1] - l.dy(), l.color());
        }
    }

    /** Противник, грозящий ударом вне очереди, если сцена строилась за последние 250 мс. */
    static UUID foe() {
        // foeAt holds the now value passed to world(), so that caller must use the same
        // millisecond clock. Once the overlay stops building scenes, this returns null after 250
        // ms.
        return System.currentTimeMillis() - foeAt < 250 ? foe : null;
    }

    /** Треугольник наконечника; {@code k} увеличивает его для каймы. */
    private static class_243[] headPts(Head h, double k) {
        class_243 d = h.dir();
        // This perpendicular is only correct for a horizontal unit dir; bowScene passes a
        // normalised horizontal vector.
        class_243 n = new class_243(-d.field_1350, 0, d.field_1352);
        // k grows the triangle around the same tip. With k = 1.35 the tip moves 0.021 forward, the
        // base moves to 0.486 behind, and the half-width becomes 0.2835, so the border shows all
        // round the fill.
        class_243 tip = h.tip().method_1019(d.method_1021(0.06 * (k - 1)));
        class_243 base = h.tip().method_1020(d.method_1021(0.36 * k));
        return new class_243[] {
            tip, base.method_1019(n.method_1021(0.21 * k)), base.method_1020(n.method_1021(0.21 * k))
        };
    }

    /** Наконечник линиями поверх кадра. */
    private static void flatHead(class_332 ctx, Head h) {
        class_243[] t = headPts(h, 1.0);
        List<float[]> q = new ArrayList<>(3);
        for (class_243 p : t) {
            q.add(FightProject.toUi(p));
        }
        FightDraw.line(ctx, q, new int[] {h.color()}, true);
    }

    /** Лента линией поверх кадра через {@link FightDraw#line}. */
    static void flat(class_332 ctx, Band b) {
        List<float[]> q = new ArrayList<>(b.pts().size());
        for (class_243 p : b.pts()) {
            q.add(FightProject.toUi(p.method_1031(0, b.lift() + GAP, 0)));
        }
        FightDraw.line(ctx, q, b.cols(), b.closed());
    }

    private static Scene scene(class_310 mc, FightState.State s) {
        Scene sc = new Scene();
        threatRings(mc, s, sc);
        bowScene(mc, s, sc);
        class_1297 it = FightTactical.hoverItem;
        List<class_243> path = FightTactical.path;
        class_243 g = FightTactical.hoverGround;
        if (it != null) {
            // A hovered item takes priority: only the path to it is shown, never a jump arc.
            if (path != null && path.size() >= 2) {
                pathScene(mc, s, path, sc);
            }
        } else if (g != null && FightTactical.jumpMode) {
            jumpScene(mc, s, g, sc);
        } else if (g != null && path != null && path.size() >= 2) {
            pathScene(mc, s, path, sc);
        }
        return sc;
    }

    /**
     * Дуга выстрела в участника боя под курсором, если выбран дальний бой, цель видна
     * и находится дальше 2 блоков, но в пределах дальности.
     */
    private static void bowScene(class_310 mc, FightState.State s, Scene sc) {
        var t = FightTactical.hoverActor;
        if (t == null || t == mc.field_1724 || SpellAim.throwing()) {
            return;
        }
        FightState.Entry e = s.find(t.method_5667());
        if (e == null || e.down()) {
            return;
        }
        FightState.Tech tk = SpellAim.tech();
        boolean bow = tk != null ? tk.bow() : !SpellAim.active() && !s.magicOn() && s.rangedWeapon();
        if (!bow) {
            return;
        }
        double d = mc.field_1724.method_5739(t);
        // The +0.05 lets a target at exactly the ranged limit pass despite rounding. Targets at 2
        // blocks or closer never get an arc.
        if (d <= 2.0 || d > s.ranged + 0.05 || !mc.field_1724.method_6057(t)) {
            return;
        }
        class_243 me = mc.field_1724.method_30950(1.0F);
        class_243 to = t.method_30950(1.0F).method_1031(0, 1.2, 0);
        // Дуга начинается сбоку-спереди от игрока, на уровне рук.
        double yaw = Math.atan2(-(to.field_1352 - me.field_1352), to.field_1350 - me.field_1350);
        // fwd is the unit horizontal direction to the target. right points to its right: with the
        // target due +z, fwd is (0,0,1) and right is (-1,0,0).
        class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        class_243 from = me.method_1031(0, 1.35, 0)
                .method_1019(fwd.method_1021(0.35))
                .method_1019(right.method_1021(0.30));
        class_243 hd = new class_243(to.field_1352 - from.field_1352, 0, to.field_1350 - from.field_1350);
        // This guards the normalisation below when the target is straight above or below the arc
        // start.
        if (hd.method_1027() < 1e-4) {
            return;
        }
        hd = hd.method_1029();
        // Конец дуги чуть не доходит до цели.
        to = t.method_30950(1.0F).method_1031(0, 1.2, 0).method_1020(hd.method_1021(0.35));
        // The arc rises 5% of the shot length at the middle. For example, a 10-block shot peaks
        // 0.5 above the straight line.
        double arc = from.method_1022(to) * 0.05;
        List<class_243> pts = new ArrayList<>(25);
        for (int i = 0; i <= 24; i++) {
            double u = i / 24.0;
            pts.add(from.method_35590(to, u).method_1031(0, Math.sin(u * Math.PI) * arc, 0));
        }
        // Лента обрывается под наконечником, чтобы не торчать из него.
        class_243 tip = pts.get(24);
        // The line is pulled back 0.3 along the flight direction. This is inside the 0.36 depth of
        // the head, so the band ends under it.
        pts.set(24, tip.method_1020(hd.method_1021(0.3)));
        sc.bands.add(new Band(pts, new int[] {0xFFF0B45E}, 0.075, false, 0.0));
        sc.heads.add(new Head(tip, hd, 0xFFF0B45E));
    }

    /**
     * Путь хода: лента с шагом не больше 0.25 блока и ступеньками на перепадах высоты,
     * отметки каждого пройденного блока и надпись «пройдено из доступного». Участок за
     * пределом хода красный, после выхода из зоны провокации — оранжевый.
     */
    private static void pathScene(class_310 mc, FightState.State s, List<class_243> pts, Scene sc) {
        // Immune or retreating movement gets no orange section, no threat arrow and no foe.
        Provoke pv = !s.provokeImmune() && !s.retreating() ? provoke(mc, s, pts) : null;
        List<class_243> samples = new ArrayList<>();
        List<Double> dists = new ArrayList<>();
        samples.add(pts.get(0));
        dists.add(0.0);
        double acc = 0;
        for (int i = 1; i < pts.size(); i++) {
            class_243 a = pts.get(i - 1), b = pts.get(i);
            double seg = Math.hypot(b.field_1352 - a.field_1352, b.field_1350 - a.field_1350);
            // The segment is split into equal pieces of at most 0.25 blocks. For example, 1.1
            // blocks gives n = 5 pieces of 0.22. A zero-length segment still adds one point.
            int n = Math.max(1, (int) Math.ceil(seg / 0.25));
            for (int k = 1; k <= n; k++) {
                double u = (double) k / n;
                // The height switches from a to b halfway along the segment, so a slope is drawn
                // as flat runs with one vertical step, not as a ramp.
                double y = u < 0.5 ? a.field_1351 : b.field_1351;
                double yp = samples.get(samples.size() - 1).field_1351;
                class_243 p = new class_243(a.field_1352 + (b.field_1352 - a.field_1352) * u, y,
                        a.field_1350 + (b.field_1350 - a.field_1350) * u);
                if (Math.abs(y - yp) > 0.05) {
                    // Ступенька: две точки посередине, на прежней и на новой высоте.
                    class_243 m = samples.get(samples.size() - 1);
                    double mx = (m.field_1352 + p.field_1352) / 2, mz = (m.field_1350 + p.field_1350) / 2;
                    samples.add(new class_243(mx, yp, mz));
                    // Both step points get the same travelled distance as p, which keeps dists
                    // index-aligned with samples for the colouring below.
                    dists.add(acc + seg * u);
                    samples.add(new class_243(mx, y, mz));
                    dists.add(acc + seg * u);
                }
                samples.add(p);
                dists.add(acc + seg * u);
            }
            acc += seg;
        }
        int[] cols = new int[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            // The limit check uses distance from the start of the turn, while the orange check
            // uses horizontal distance along this path. Red wins when both apply.
            boolean out = s.ring && FightTactical.fromStart(s, samples.get(i)) > s.moveMax + 0.05;
            cols[i] = out ? 0xFFC8463A : pv != null && dists.get(i) >= pv.acc() ? 0xFFE0503F : 0xFFF0B45E;
        }
        sc.bands.add(new Band(samples, cols, 0.075, false, LIFT));
        if (s.ring) {
            // Поперечная отметка на каждом целом блоке от начала хода.
            double was = FightTactical.fromStart(s, mc.field_1724.method_19538());
            // Ticks start at the first whole block after the distance already spent at the current
            // position. For example, 2.3 used gives the first tick at 3. Drawing stops 8 blocks
            // past the rounded-up limit.
            int next = (int) Math.floor(was) + 1;
            for (int i = 1; i < samples.size() && next <= Math.ceil(s.moveMax) + 8; i++) {
                double used = FightTactical.fromStart(s, samples.get(i));
                if (used < next) {
                    continue;
                }
                // The next target is taken from the actual distance, so a sample that crosses
                // several whole blocks at once gets only one tick.
                next = (int) Math.floor(used) + 1;
                class_243 c = samples.get(i), pr = samples.get(i - 1);
                double dx = c.field_1352 - pr.field_1352, dz = c.field_1350 - pr.field_1350;
                double L = Math.hypot(dx, dz);
                // The two step points share x and z, so their segment has zero length. The tick
                // then takes its direction from the following segment, or is skipped if there is
                // none.
                if (L < 0.01 && i + 1 < samples.size()) {
                    dx = samples.get(i + 1).field_1352 - c.field_1352;
                    dz = samples.get(i + 1).field_1350 - c.field_1350;
                    L = Math.hypot(dx, dz);
                }
                if (L < 0.01) {
                    continue;
                }
                // The tick runs across the path, 0.2 blocks to each side.
                double nx = -dz / L * 0.2, nz = dx / L * 0.2;
                boolean out = used > s.moveMax + 0.05;
                sc.bands.add(new Band(List.of(new class_243(c.field_1352 - nx, c.field_1351, c.field_1350 - nz),
                        new class_243(c.field_1352 + nx, c.field_1351, c.field_1350 + nz)),
                        new int[] {out ? 0xFFFF9A8A : 0xFFFFF0C8}, 0.05, false, LIFT_TICK));
            }
        }
        if (pv != null) {
            threatArrow(mc, pv, sc);
            sc.foe = pv.e().method_5667();
        }
        class_243 end = pts.get(pts.size() - 1);
        double used = FightTactical.fromStart(s, end);
        boolean ok = !s.ring || used <= s.moveMax + 0.05;
        sc.labels.add(new Label(end.method_1031(0, 0.4, 0),
                FightDraw.fmtBl(used) + " из " + FightDraw.fmtBl(s.moveMax), ok ? 0xFFF0B45E : 0xFFE0503F, 12));
    }

    private record Provoke(class_1657 e, class_243 at, double acc) {}

    /**
     * Первая точка пути, где он выходит из зоны {@link #RING_R} противника, у которого
     * ещё есть реакция, — и пройденное до неё расстояние.
     */
    private static Provoke provoke(class_310 mc, FightState.State s, List<class_243> pts) {
        UUID me = mc.field_1724.method_5667();
        // Foes already adjacent at the start count as inside their zone, so leaving them right
        // away triggers at once.
        Set<UUID> adj = new HashSet<>(FightTactical.adj);
        double acc = 0;
        for (int i = 1; i < pts.size(); i++) {
            class_243 a = pts.get(i - 1), b = pts.get(i);
            double seg = Math.hypot(b.field_1352 - a.field_1352, b.field_1350 - a.field_1350);
            // Each segment is sampled every 0.2 blocks from its start. Distance to the foe is 3D
            // here, but acc + d is horizontal distance along the path, matching dists in pathScene.
            for (double d = 0; d <= seg; d += 0.2) {
                double u = seg < 1e-6 ? 0 : d / seg;
                class_243 p = new class_243(a.field_1352 + (b.field_1352 - a.field_1352) * u,
                        a.field_1351 + (b.field_1351 - a.field_1351) * u,
                        a.field_1350 + (b.field_1350 - a.field_1350) * u);
                for (FightState.Entry e : s.entries) {
                    if (e.uuid().equals(me) || e.controlled() || e.pending() || e.down()
                            || e.reactionSpent()) {
                        continue;
                    }
                    var pe = mc.field_1687.method_18470(e.uuid());
                    if (pe == null) {
                        continue;
                    }
                    double dist = pe.method_19538().method_1022(p);
                    // Entering a zone only arms that foe. The result is the first later sample
                    // that is outside the zone of any armed foe.
                    if (dist <= RING_R) {
                        adj.add(e.uuid());
                        continue;
                    }
                    if (dist > RING_R && adj.contains(e.uuid())) {
                        return new Provoke(pe, p, acc + d);
                    }
                }
            }
            acc += seg;
        }
        return null;
    }

    /** Стрела по рельефу от противника к точке провокации и надпись над ней. */
    private static void threatArrow(class_310 mc, Provoke pv, Scene sc) {
        class_243 a = pv.e().method_19538(), b = pv.at();
        // The arrow uses four samples per block, at least two segments, and each sample is dropped
        // onto the ground.
        int n = (int) Math.max(2, Math.ceil(Math.hypot(b.field_1352 - a.field_1352,
                b.field_1350 - a.field_1350) * 4));
        List<class_243> line = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            double x = a.field_1352 + (b.field_1352 - a.field_1352) * u;
            double z = a.field_1350 + (b.field_1350 - a.field_1350) * u;
            line.add(new class_243(x, ground(mc, x, z, a.field_1351 + (b.field_1351 - a.field_1351) * u), z));
        }
        sc.bands.add(new Band(line, new int[] {0xFFE0503F}, 0.075, false, LIFT));
        // Два пера наконечника, отклонённые назад от направления стрелы.
        double dir = Math.atan2(b.field_1352 - a.field_1352, b.field_1350 - a.field_1350);
        class_243 tip = new class_243(b.field_1352, ground(mc, b.field_1352, b.field_1350, b.field_1351), b.field_1350);
        for (int sd = -1; sd <= 1; sd += 2) {
            // Each feather turns back 0.6 rad from the reverse of the arrow direction and is 0.45
            // long.
            double an = dir + Math.PI + sd * 0.6;
            double x = b.field_1352 + Math.sin(an) * 0.45, z = b.field_1350 + Math.cos(an) * 0.45;
            sc.bands.add(new Band(List.of(tip, new class_243(x, ground(mc, x, z, b.field_1351), z)),
                    new int[] {0xFFE0503F}, 0.075, false, LIFT));
        }
        sc.labels.add(new Label(b.method_1031(0, 0.5, 0), "удар вне очереди", 0xFFE0503F, 14));
    }

    /** Кольца зоны провокации вокруг соседних противников, у которых есть реакция. */
    private static void threatRings(class_310 mc, FightState.State s, Scene sc) {
        if (s.provokeImmune() || s.retreating()) {
            return;
        }
        for (UUID u : FightTactical.adj) {
            FightState.Entry e = s.find(u);
            // Uses the same filters as provoke(), so every ring shown can produce an out-of-turn
            // strike.
            if (e == null || e.controlled() || e.pending() || e.down() || e.reactionSpent()) {
                continue;
            }
            var pe = mc.field_1687.method_18470(u);
            if (pe == null) {
                continue;
            }
            sc.bands.add(new Band(ring(mc, u, pe.method_19538()), new int[] {0xFFC8463A}, 0.075, true, LIFT));
        }
    }

    private record Cached(String key, List<class_243> pts) {}

    private static final Map<UUID, Cached> RINGS = new HashMap<>();

    /**
     * Кольцо радиуса {@link #RING_R} вокруг противника, посаженное на рельеф. Кешируется
     * по участнику и пересчитывается, только когда тот сдвинулся.
     */
    private static List<class_243> ring(class_310 mc, UUID u, class_243 c) {
        // The key rounds the position to 1/20 of a block, so movement under about 0.025 blocks
        // reuses the cached ring. For example, x = 10.03 gives 201.
        String key = Math.round(c.field_1352 * 20) + "," + Math.round(c.field_1351 * 20) + ","
                + Math.round(c.field_1350 * 20);
        Cached was = RINGS.get(u);
        if (was != null && was.key().equals(key)) {
            return was.pts();
        }
        List<class_243> pts = new ArrayList<>(72);
        for (int i = 0; i < 72; i++) {
            double an = i / 72.0 * Math.PI * 2;
            double x = c.field_1352 + Math.cos(an) * RING_R;
            double z = c.field_1350 + Math.sin(an) * RING_R;
            pts.add(new class_243(x, ground(mc, x, z, c.field_1351), z));
        }
        // The size is checked before put, so the map can briefly hold 33 entries. After that it is
        // emptied completely rather than trimmed.
        if (RINGS.size() > 32) {
            RINGS.clear();
        }
        RINGS.put(u, new Cached(key, pts));
        return pts;
    }

    /** Высота земли в точке: луч вниз от {@code yRef + 1.2} до {@code yRef - 2}; без попадания — {@code yRef}. */
    private static double ground(class_310 mc, double x, double z, double yRef) {
        class_243 a = new class_243(x, yRef + 1.2, z), b = new class_243(x, yRef - 2.0, z);
        class_3965 h = mc.field_1687.method_17742(new class_3959(a, b, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, mc.field_1724));
        // No hit, or a hit of another kind, leaves the reference height.
        if (h == null || h.method_17783() != class_239.class_240.field_1332) {
            return yRef;
        }
        double y = h.method_17784().field_1351;
        // The upper bound sits just under the ray start, so a hit right at the origin is ignored.
        // Anything outside the window falls back to yRef, which leaves the point at the reference
        // height.
        return y > yRef - 2.0 && y < yRef + 1.19 ? y : yRef;
    }

    /** Дуга прыжка к точке под курсором и надпись; недопустимый прыжок — красным. */
    private static void jumpScene(class_310 mc, FightState.State s, class_243 to, Scene sc) {
        class_243 from = mc.field_1724.method_19538();
        boolean ok = FightTactical.jumpOk(mc, s, to);
        double d = Math.hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350);
        double top = FightTactical.jumpTop(d);
        List<class_243> arc = new ArrayList<>(25);
        for (int i = 0; i <= 24; i++) {
            double u = i / 24.0;
            arc.add(new class_243(from.field_1352 + (to.field_1352 - from.field_1352) * u,
                    from.field_1351 + (to.field_1351 - from.field_1351) * u + 4 * top * u * (1 - u),
                    from.field_1350 + (to.field_1350 - from.field_1350) * u));
        }
        sc.bands.add(new Band(arc, new int[] {ok ? 0xFFF0B45E : 0xFFC8463A}, 0.075, false, LIFT));
        String lbl = "прыжок" + (s.ring ? " · " + FightDraw.fmtBl(FightTactical.fromStart(s, to))
                + " из " + FightDraw.fmtBl(s.moveMax) : "");
        sc.labels.add(new Label(to.method_1031(0, 0.4, 0), lbl, ok ? 0xFFF0B45E : 0xFFE0503F, 12));
    }

    private static boolean broken;
    private static class_2960 white;

    /** Ленты в мире рисовались за последние 250 мс и рендер не сломан. */
    static boolean worldOk(long now) {
        // Both passes must use System.currentTimeMillis() for their times. The 250 ms window
        // covers a few missed frames; after that, world() draws the scene itself.
        return !broken && now - worldAt < 250;
    }

    /** Текстура лент, если она готова и рендер не сломан. */
    static class_2960 whiteReady() {
        return broken ? null : white;
    }

    /** Белая текстура 1×1 для лент, создаётся при первом вызове; цвет задаётся в вершинах. */
    static class_2960 white() {
        if (white == null && !broken) {
            try {
                var img = new class_1011(1, 1, false);
                // -1 sets every bit, giving an opaque white pixel.
                img.method_4305(0, 0, -1);
                var id = class_2960.method_60655("votivefight", "fight_ribbon_white");
                class_310.method_1551().method_1531().method_4616(id, new class_1043(img));
                white = id;
            } catch (Throwable t) {
                // The failure is permanent: whiteReady() and ribbons() stay off for the rest of
                // the session.
                broken = true;
                FightFx.LOG.warn(
                        "[votivefight] текстура лент пути: {} — дальше линиями поверх кадра",
                        t.toString());
            }
        }
        return white;
    }

    /** Время последнего прохода лент в мире. */
    private static long worldAt;

    /** Рисует сцену лентами в мире: сначала тёмную кайму, затем цветную заливку. */
    static void ribbons(WorldRenderContext ctx) {
        if (broken) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        if (mc.field_1690.field_1842) {
            return; // интерфейс скрыт (F1)
        }
        var s = FightState.state;
        if (s == null || !s.started() || !FightTactical.active()
                || !s.myTurn() || s.phase != FightState.PH_TURN) {
            // Marks the world pass as fresh even when there is nothing to draw, so the overlay
            // does not switch to flat lines for the first 250 ms of a turn. The early returns
            // above skip this on purpose, which lets worldOk() go stale.
            worldAt = System.currentTimeMillis();
            return;
        }
        class_4597 cons = ctx.consumers();
        class_4587 ms = ctx.matrixStack();
        var tex = white;
        if (cons == null || ms == null || tex == null) {
            return;
        }
        try {
            Scene sc = scene(mc, s);
            if (!sc.bands.isEmpty() || !sc.heads.isEmpty()) {
                class_243 cam = ctx.camera().method_19326();
                var vc = cons.getBuffer(class_1921.method_23580(tex));
                ms.method_22903();
                try {
                    var e = ms.method_23760();
                    // All borders go first and all fills second, so one band's border never covers
                    // another band's fill where they cross.
                    for (Band b : sc.bands) {
                        ribbon(vc, e, cam, b, true);
                    }
                    for (Head h : sc.heads) {
                        head(vc, e, cam, h, true);
                    }
                    for (Band b : sc.bands) {
                        ribbon(vc, e, cam, b, false);
                    }
                    for (Head h : sc.heads) {
                        head(vc, e, cam, h, false);
                    }
                } finally {
                    // The pop sits in finally so a failure while drawing cannot leave the matrix
                    // stack unbalanced.
                    ms.method_22909();
                }
            }
            worldAt = System.currentTimeMillis();
        } catch (Throwable t) {
            // После сбоя сцена выводится только линиями поверх кадра.
            broken = true;
            FightFx.LOG.warn(
                    "[votivefight] ленты пути в мире: {} — дальше линиями поверх кадра",
                    t.toString());
        }
    }

    /**
     * Лента квадами между левым и правым краем, смещёнными по горизонтальной нормали
     * к пути. {@code border} — более широкая тёмная кайма под заливкой.
     */
    static void ribbon(class_4588 vc, class_4587.class_4665 e, class_243 cam, Band b, boolean border) {
        List<class_243> pts = b.pts();
        int n = pts.size();
        if (n < 2) {
            return;
        }
        // For the usual width of 0.075, the fill half-width is 0.0375 and the border half-width is
        // 0.085.
        double hw = (border ? b.w() + 0.095 : b.w()) / 2;
        // Заливка чуть выше каймы, чтобы не спорить с ней по глубине.
        double lift = b.lift() + (border ? 0 : GAP);
        class_243[] L = new class_243[n], R = new class_243[n];
        double nx = 0, nz = 1;
        for (int i = 0; i < n; i++) {
            // Нормаль по соседним точкам; при нулевом отрезке остаётся прежняя.
            class_243 pa = pts.get(b.closed() ? Math.floorMod(i - 1, n) : Math.max(0, i - 1));
            class_243 pb = pts.get(b.closed() ? Math.floorMod(i + 1, n) : Math.min(n - 1, i + 1));
            double dx = pb.field_1352 - pa.field_1352, dz = pb.field_1350 - pa.field_1350;
            double len = Math.hypot(dx, dz);
            if (len > 1e-6) {
                nx = -dz / len;
                nz = dx / len;
            }
            class_243 p = pts.get(i);
            // Positions are relative to the camera, matching the unpushed matrix entry.
            double y = p.field_1351 + lift - cam.field_1351;
            L[i] = new class_243(p.field_1352 + nx * hw - cam.field_1352, y,
                    p.field_1350 + nz * hw - cam.field_1350);
            R[i] = new class_243(p.field_1352 - nx * hw - cam.field_1352, y,
                    p.field_1350 - nz * hw - cam.field_1350);
        }
        // A closed band adds one more quad that joins the last point back to the first.
        int m = b.closed() ? n : n - 1;
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % n;
            // A one-element colour array applies to every quad. A per-point array colours quad i
            // by point i.
            int c = border ? 0xFF140B07 : b.cols()[Math.min(i, b.cols().length - 1)];
            float r = (c >> 16 & 255) / 255f, g = (c >> 8 & 255) / 255f, bl = (c & 255) / 255f;
            float a = border ? 0.6f : 0.95f;
            vert(vc, e, L[i], r, g, bl, a);
            vert(vc, e, L[j], r, g, bl, a);
            vert(vc, e, R[j], r, g, bl, a);
            vert(vc, e, R[i], r, g, bl, a);
        }
    }

    /** Наконечник в мире: треугольник, выведенный квадом с повторной вершиной. */
    private static void head(class_4588 vc, class_4587.class_4665 e, class_243 cam, Head h, boolean border) {
        class_243[] t = headPts(h, border ? 1.35 : 1.0);
        double lift = border ? 0 : GAP;
        int c = border ? 0xFF140B07 : h.color();
        float r = (c >> 16 & 255) / 255f, g = (c >> 8 & 255) / 255f, bl = (c & 255) / 255f;
        float a = border ? 0.6f : 0.95f;
        class_243 p0 = t[0].method_1020(cam).method_1031(0, lift, 0),
                p1 = t[1].method_1020(cam).method_1031(0, lift, 0),
                p2 = t[2].method_1020(cam).method_1031(0, lift, 0);
        // The buffer is filled in groups of four, as ribbon() does, so the triangle repeats its
        // first vertex to make four.
        vert(vc, e, p0, r, g, bl, a);
        vert(vc, e, p1, r, g, bl, a);
        vert(vc, e, p2, r, g, bl, a);
        vert(vc, e, p0, r, g, bl, a);
    }

    private static void vert(class_4588 vc, class_4587.class_4665 e, class_243 p, float r, float g, float b, float a) {
        // UV 0.5, 0.5 samples the centre of the 1×1 texture, so only the vertex colour shows. The
        // normal points straight up.
        FxDraw.vert(vc, e, p.field_1352, p.field_1351, p.field_1350, 0.5f, 0.5f, r, g, b, a, 0f, 1f, 0f);
    }
}
