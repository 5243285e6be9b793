/*
 * Lays out and draws the fight ability row above the hearts, and registers a click target for each
 * cell through FightHud.hit. renderMine draws the player's own row: a movement dial, a scrollable
 * spell strip, fixed cells and vote cells. renderOther draws a plain row of camera and vote cells.
 * Each render stores top, left and drawnAt, which chatLift, overlayLift and inFight later read to
 * treat the bar as visible for 300 ms and to work out how far other elements must rise. The spell
 * strip scrolls through the shared spring sp, moved by wheel and the arrow zones and read by
 * windowKey. Hovered cells go to card, which draws a tooltip at once or queues it in late for
 * drawLate.
 */
package ignis.fight;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Боевая панель способностей над полосой здоровья. */
public final class FightBar {

    private FightBar() {
    }

    /**
     * One button. on decides whether activate runs run or shows a toast with meta as the reason.
     * badge is drawn over a disabled icon, toggle with lit adds the "вкл" mark, and selected draws
     * the status frame.
     */
    record Cell(String id, String name, List<String> desc, String meta, class_2960 icon,
                boolean on, String badge, boolean lit, boolean toggle, boolean selected, Runnable run) {}

    /** Геометрия ячеек (логические px). */
    static final int ICON = 24;
    /**
     * Cell side; the 24-unit icon centred in it leaves a 3-unit margin on each side.
     */
    static final int SLOT = 30;
    /**
     * Gap between cells, so cells repeat every SLOT + SGAP = 32 units.
     */
    static final int SGAP = 2;
    /**
     * Maximum spells shown at once; hotkey digits 1–6 in windowKey match this count.
     */
    static final int VIS = 6;
    static final int DIV_W = 3;
    /** Y верха/левый край текущей панели — для смещения чат-строки. */
    static int top;
    /**
     * Starts at Integer.MAX_VALUE so that, until a render stores a real edge, the Math.min in
     * chatLift falls back to the screen-centre bound.
     */
    private static int left = Integer.MAX_VALUE;
    /**
     * Timestamp of the last render in ms; the 300 ms freshness checks in chatLift, inFight and
     * overlayLift compare against it.
     */
    private static long drawnAt;

    /** Подъём чата, чтобы он не перекрывал боевую панель и открытые панели
     *  преимуществ/бросков. 0 — если панель не видна или чат её не задевает. */
    public static float chatLift() {
        var mc = class_310.method_1551();
        // Lift applies only while the bar was drawn in the last 300 ms and field_1705 is set.
        if (System.currentTimeMillis() - drawnAt <= 300 && mc.field_1705 != null) {
            float k = FightUi.scale(mc);
            // w is the width from field_1705 plus an 8-unit margin. Panels whose left edge is at
            // or left of w are treated as under the chat.
            int w = mc.field_1705.method_1743().method_1811() + 8;
            // The bar's left edge, but no further right than the screen centre minus 92 units,
            // converted to pixels with scale k.
            float leftGui = Math.min(left, mc.method_22683().method_4486() / k / 2f - 92f) * k;
            // If that edge lies right of w there is no overlap and want stays at MAX_VALUE.
            // Otherwise the chat must stay above top minus 48 units (12 + ICON + 12), which leaves
            // room for the card and hints above the bar.
            float want = leftGui > w ? Float.MAX_VALUE : (top - 12 - ICON - 12) * k;
            // Each other panel counts only if it is open, drawn in the last 300 ms and reaching
            // into the chat column. The lowest resulting limit wins, 6 units above that panel's
            // top.
            if (FightAdvantagePanel.open
                    && System.currentTimeMillis() - FightAdvantagePanel.drawnAt < 300
                    && FightAdvantagePanel.left * k <= w)
                want = Math.min(want, (FightAdvantagePanel.topY - 6) * k);
            if (FightThrowPanel.open
                    && System.currentTimeMillis() - FightThrowPanel.drawnAt < 300
                    && FightThrowPanel.left * k <= w)
                want = Math.min(want, (FightThrowPanel.topY - 6) * k);
            if (want == Float.MAX_VALUE) return 0f;
            // The lift is how far the chat bottom (height − 40) sits below the allowed line. For
            // example, height 480 and want 400 give a lift of 40; the result is clamped at 0.
            float chatBottom = mc.method_22683().method_4502() - 40f;
            return Math.max(0f, chatBottom - want);
        }
        return 0f;
    }

    private static final FightDraw.Spring sp = new FightDraw.Spring();
    private static long lastFrame;
    /** Карточка-подсказка: id ячейки и момент её появления. */
    private static String cardId;
    private static long cardAt;
    /** Область полосы заклинаний — для колеса мыши и хоткеев. */
    private static int spellsX, spellsY, spellsW, spellMaxOff;
    private static List<Cell> shownWindow = List.of();
    private static int shownFirst;
    /** Подсказка круга перемещения для card(). */
    private static Cell hoverMove;
    private static int hoverMoveX;
    private record Card(Cell a, int x, int y, int w, int h, float k, boolean ico) {}
    private static Card late;
    private static long lateAt;

    /**
     * Builds a resource id in the votivefight namespace at textures/gui/icons/<n>.png.
     */
    static class_2960 gui(String n) {
        return class_2960.method_60655("votivefight", "textures/gui/icons/" + n + ".png");
    }

    static void activate(Cell c) {
        // An enabled cell runs its action. A disabled one only toasts its name with meta, or with
        // a fallback text when meta is null or blank.
        if (c.on())
            c.run().run();
        else
            FightHud.toast(c.name() + ": "
                    + (c.meta() != null && !c.meta().isBlank() ? c.meta() : "сейчас недоступно"));
    }

    /** Идёт ли сейчас бой: панель рисовалась за последние 300 мс. */
    public static boolean inFight() {
        return System.currentTimeMillis() - drawnAt < 300;
    }

    /** Подъём стека оверлеев над боевой панелью. */
    public static float overlayLift() {
        var mc = class_310.method_1551();
        if (!inFight()) return 0f;
        float k = FightUi.scale(mc);
        // Overlays must stay 4 units above FightHud.stackTop. With height 480, stackTop 100 and k
        // 2, want is 192, bottom is 418 and the lift is 226.
        float want = (FightHud.stackTop - 4) * k;
        float bottom = mc.method_22683().method_4502() - 68 + 6;
        return Math.max(0f, bottom - want);
    }

    static boolean wheel(double mx, double my, double v) {
        // Returns false, leaving the event to others, when there is nothing to scroll or the
        // cursor is outside the strip area stored by the last renderMine.
        if (spellMaxOff <= 0 || v == 0 || mx < spellsX || mx >= spellsX + spellsW
                || my < spellsY || my >= spellsY + SLOT) return false;
        // Scrolling up (v > 0) moves the spring target one cell toward the start. The target is
        // clamped to 0..spellMaxOff.
        sp.target = class_3532.method_15363(sp.target + (v > 0 ? -1 : 1), 0, spellMaxOff);
        return true;
    }

    /** Ячейка по цифре 1–6 текущей полосы (для хоткеев). */
    static Cell windowKey(int k) {
        // Digit k maps to the index shownFirst + k − 1 in the full spell list; with shownFirst 2,
        // key 3 gives index 4. Null is returned for digits outside 1–6 or indices outside the
        // list.
        int i = shownFirst + k - 1;
        return k >= 1 && k <= 6 && i >= 0 && i < shownWindow.size() ? shownWindow.get(i) : null;
    }

    /** Y верха ряда сердец — с учётом абсорбции и брони. */
    static int heartsTop(class_310 mc) {
        int h = mc.method_22683().method_4502();
        int top = h - 39;
        var p = mc.field_1724;
        // Rows above the first are stacked only when method_2908 holds and a player exists.
        if (p != null && mc.field_1761 != null && mc.field_1761.method_2908()) {
            // Row count comes from max(method_6063, ceil(method_6032)) plus ceil(method_6067), at
            // 20 per row. For example, 20 and 4 give ceil(24/20) = 2 rows.
            float max = Math.max(p.method_6063(), (float) Math.ceil(p.method_6032()));
            int abs = class_3532.method_15386(p.method_6067());
            int row = class_3532.method_15386((max + abs) / 2.0f / 10.0f);
            // Row spacing shrinks by one unit per row beyond two but never drops below 3. With two
            // rows, top moves up 10, and 10 more when method_6096 is positive.
            int ovl = Math.max(10 - (row - 2), 3);
            top -= (row - 1) * ovl + (p.method_6096() > 0 ? 10 : 0);
        }
        // Converts pixels into bar units by dividing by the UI scale and flooring.
        return (int) Math.floor(top / FightUi.scale(mc));
    }

    static void renderMine(class_332 ctx, class_310 mc, class_327 tr,
                           FightState.State s, int sw, long now) {
        // Frame time in seconds, capped at 0.05 so a stall can't make the spring jump. The first
        // frame assumes 0.016.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;

        List<Cell> spells = FightAbilities.window(s);
        List<Cell> fixed = FightAbilities.fixed(s);
        List<Cell> vote = FightAbilities.vote(s);

        int y = heartsTop(mc) - 3 - SLOT;
        top = y;
        int n = spells.size();
        int vis = Math.min(VIS, n);
        // With 9 spells, vis is 6 and the strip can scroll up to 3 cells. The target is re-clamped
        // every frame because the list can shrink between frames.
        int maxOff = n - vis;
        int step = SLOT + SGAP;
        spellMaxOff = maxOff;
        sp.target = class_3532.method_15363(sp.target, 0, maxOff);
        sp.step(dt);
        shownWindow = spells;
        // Hotkeys follow the rounded spring position, so during a scroll they switch at the
        // halfway point.
        shownFirst = Math.round(sp.cur);

        int spellW = vis > 0 ? vis * SLOT + (vis - 1) * SGAP : 0;
        int fixedW = fixed.size() * SLOT + (fixed.size() - 1) * SGAP;
        // A zone holds a divider, an arrow area and another divider: 18 units wide with scrolling,
        // 9 without.
        int zw = maxOff > 0 ? 12 : DIV_W;
        int zone = DIV_W + zw + DIV_W; // разделитель, стрелка, разделитель
        boolean move = s.ring && s.moveMax > 0;
        int moveW = move ? SLOT : 0;
        // With the dial, the left zone drops its first divider. Without the dial, a left zone
        // exists only when the strip scrolls.
        int leftZone = move ? zone - DIV_W : maxOff > 0 ? zone : 0;
        int voteW = vote.isEmpty() ? 0 : SGAP + vote.size() * SLOT + (vote.size() - 1) * SGAP;
        // Parts are laid out left to right and centred on sw/2: dial, left zone, spells, right
        // zone (only when there are spells), fixed cells, vote cells.
        int total = moveW + leftZone + spellW + (vis > 0 ? zone : 0) + fixedW + voteW;
        int bx = sw / 2 - total / 2;
        int x0 = bx + moveW + leftZone;
        int fx = x0 + spellW + (vis > 0 ? zone : 0);
        left = bx;
        drawnAt = now;

        Cell hovered = null;
        int hovX = 0;
        // Drawn before the spells. moveRound may set hoverMove, which card uses later in this same
        // frame.
        if (move) moveRound(ctx, tr, mc, s, bx, y);

        if (vis > 0) {
            spellsX = x0;
            spellsY = y;
            spellsW = spellW;
            float pix = FightUi.pixels(mc);
            // Only indices near the spring position are visited, from floor(cur) − 1 to ceil(cur)
            // + vis, so partly visible cells at both ends are included.
            for (int i = Math.max(0, (int) Math.floor(sp.cur) - 1);
                 i <= Math.min(n - 1, (int) Math.ceil(sp.cur) + vis); i++) {
                Cell a = spells.get(i);
                // Snaps the sliding position to the physical pixel grid, then rounds it to whole
                // units for hit boxes.
                float xf = Math.round((x0 + (i - sp.cur) * step) * pix) / pix;
                int x = Math.round(xf);
                // Fraction of the cell inside [x0, x0 + spellW]. A cell starting 12 units left of
                // x0 shows 18/30 = 0.6.
                float v = Math.max(0, Math.min(x + SLOT, x0 + spellW) - Math.max(x, x0)) / (float) SLOT;
                if (v <= 0) continue;
                // Digit for the cell's on-screen position. It is drawn only for positions 1..vis.
                int key = Math.round(i - sp.cur) + 1;
                // Hover, and the click target below, need more than 60% of the cell visible, so
                // clipped edge cells can't be used.
                boolean hov = v > 0.6f && FightHud.hover(x, y, SLOT, SLOT);
                // Edge cells fade. FightDraw.alpha is shared, so it is reset to 1 right after.
                FightDraw.alpha = v < 1f ? FightDraw.smoothstep(v) : 1f;
                slot(ctx, tr, a, x, y, key >= 1 && key <= vis ? key : 0, hov,
                        a.selected() || a.toggle() && a.lit(), SLOT);
                if (a.toggle() && a.lit()) toggleMark(ctx, tr, x, y);
                FightDraw.alpha = 1f;
                if (hov) {
                    hovered = a;
                    hovX = x + SLOT / 2;
                }
                if (v > 0.6f) FightHud.hit("sp_" + a.id(), x, y, SLOT, SLOT, () -> activate(a));
            }
            int ay = y + 4;
            // Доли прокрутки: по мере сдвига стрелки проявляются, а разделители гаснут.
            float aL = maxOff > 0 ? Math.min(1, sp.cur) : 0;
            float aR = maxOff > 0 ? Math.min(1, maxOff - sp.cur) : 0;
            int zr = x0 + spellW + DIV_W;
            // Offset that centres the divider in the zone: (12 − 3) / 2 = 4 when scrolling, 0
            // otherwise.
            int dOff = (zw - DIV_W) / 2; // центр разделителя внутри зоны
            int zs = x0 - leftZone;
            // With the dial, the left zone lacks its first divider, so the arrow starts 1 unit in
            // instead of DIV_W.
            int zl = zs + (move ? 1 : DIV_W);
            if (leftZone > 0) { // левая зона
                // Only with the dial is there a left divider, separating dial and spells. It fades
                // out as the left arrow fades in.
                if (move && aL < 0.99f) {
                    FightDraw.alpha = 1f - FightDraw.smoothstep(aL);
                    FightDraw.divider(ctx, zs + 2 + dOff, y, SLOT);
                }
                if (aL > 0.01f) {
                    FightDraw.alpha = FightDraw.smoothstep(aL);
                    FightDraw.arrow(ctx, zl, ay, -1, zw, FightHud.hover(zl, ay, zw, 22));
                    // Clicking moves the target one cell left, clamped at 0, the same as a wheel
                    // step.
                    FightHud.hit("sp_left", zl, ay, zw, 22, () -> sp.target = Math.max(0, sp.target - 1));
                }
            }
            if (aR < 0.99f) { // правая зона
                FightDraw.alpha = 1f - FightDraw.smoothstep(aR);
                FightDraw.divider(ctx, zr + dOff, y, SLOT);
            }
            if (aR > 0.01f) {
                FightDraw.alpha = FightDraw.smoothstep(aR);
                FightDraw.arrow(ctx, zr, ay, 1, zw, FightHud.hover(zr, ay, zw, 22));
                FightHud.hit("sp_right", zr, ay, zw, 22, () -> sp.target = Math.min(maxOff, sp.target + 1));
            }
            FightDraw.alpha = 1f;
        }

        // Fixed cells don't scroll and get no digits. They are framed only when selected, not when
        // toggled on.
        for (int i = 0; i < fixed.size(); i++) {
            Cell a = fixed.get(i);
            int x = fx + i * step;
            boolean hov = FightHud.hover(x, y, SLOT, SLOT);
            slot(ctx, tr, a, x, y, 0, hov, a.selected(), SLOT);
            if (a.toggle() && a.lit()) toggleMark(ctx, tr, x, y);
            if (hov) {
                hovered = a;
                hovX = x + SLOT / 2;
            }
            FightHud.hit("fx_" + a.id(), x, y, SLOT, SLOT, () -> activate(a));
        }
        // Vote cells follow after one more gap and are never drawn selected.
        int vx = fx + fixedW + SGAP;
        for (int i = 0; i < vote.size(); i++) {
            Cell a = vote.get(i);
            int x = vx + i * step;
            boolean hov = FightHud.hover(x, y, SLOT, SLOT);
            slot(ctx, tr, a, x, y, 0, hov, false, SLOT);
            if (a.toggle() && a.lit()) toggleMark(ctx, tr, x, y);
            if (hov) {
                hovered = a;
                hovX = x + SLOT / 2;
            }
            FightHud.hit("vote_" + a.id(), x, y, SLOT, SLOT, () -> activate(a));
        }
        if (SpellAim.active())
            targetHint(ctx, tr, sw / 2, y - 4);
        // при открытой панели бросков, RP-режиме или своём броске карточку не рисуем
        if (!FightThrowPanel.open && !FightRp.active() && !ownRoll(mc))
            card(ctx, tr, hovered, hovX, y - 2, sw, now);
        else {
            // Resetting cardId makes the card restart its fade-in when it next appears.
            hoverMove = null;
            cardId = null;
        }
    }

    /** Есть ли у игрока свой недавний бросок, ещё не угасший. */
    private static boolean ownRoll(class_310 mc) {
        if (mc.field_1724 == null) return false;
        UUID me = mc.field_1724.method_5667();
        long now = System.currentTimeMillis();
        // A clash counts when it was rolled and the player is attacker or defender. It stays
        // active until fadeStart + fadeLen once fading has started, or for 16 s after at
        // otherwise.
        for (FightRolls.Clash c : FightRolls.clashes)
            if (c.rolled() && (me.equals(c.att) || me.equals(c.def))
                    && (c.fadeStart() > 0 ? now <= c.fadeStart() + c.fadeLen()
                    : now - c.at < 16_000)) return true;
        return false;
    }

    static void renderOther(class_332 ctx, class_310 mc, class_327 tr,
                            FightState.State s, int sw, long now) {
        // Copied into a new list so the vote cells can be appended.
        List<Cell> cells = new ArrayList<>(FightAbilities.camera(s));
        cells.addAll(FightAbilities.vote(s));
        int y = heartsTop(mc) - 3 - SLOT;
        // Cells here repeat every 34 units (SLOT + 4), wider than in renderMine. This method
        // leaves shownWindow and the scroll area unchanged.
        int total = cells.size() * SLOT + (cells.size() - 1) * 4;
        int x0 = (sw - total) / 2;
        top = y;
        left = x0;
        drawnAt = now;
        Cell hovered = null;
        int hovX = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell a = cells.get(i);
            int x = x0 + i * 34;
            boolean hov = FightHud.hover(x, y, SLOT, SLOT);
            slot(ctx, tr, a, x, y, 0, hov, false, SLOT);
            if (a.toggle() && a.lit()) toggleMark(ctx, tr, x, y);
            if (hov) {
                hovered = a;
                hovX = x + SLOT / 2;
            }
            FightHud.hit("o_" + a.id(), x, y, SLOT, SLOT, () -> activate(a));
        }
        // при своём броске карточку не показываем
        card(ctx, tr, ownRoll(mc) ? null : hovered, hovX, y - 2, sw, now);
    }

    // ── визуал ячейки ──

    static void slot(class_332 ctx, class_327 tr, Cell a, int x, int y, int key,
                      boolean hov, boolean sel, int size) {
        // A hovered cell is raised by one unit.
        int yy = y - (hov ? 1 : 0);
        int io = (size - ICON) / 2;
        FightDraw.inset(ctx, x, yy, size, size);
        FightDraw.icon(ctx, a.icon(), x + io, yy + io, ICON);
        // Disabled cells get a dark overlay, with the badge centred on it one unit right of
        // centre.
        if (!a.on()) {
            FightDraw.fill(ctx, x + io, yy + io, ICON, ICON, 0xA80E0A08);
            if (a.badge() != null) {
                float cx = x + (size - tr.method_1727(a.badge())) / 2f + 1;
                float cy = yy + (size - 8) / 2f;
                FightDraw.outlined(ctx, tr, a.badge(), cx, cy, 0xFFF4EBDD);
            }
        }
        // The key digit is drawn at half scale in the top-left corner, dimmer when the cell is
        // disabled.
        if (key > 0)
            FightDraw.outlined(ctx, tr, String.valueOf(key), x + 2.5f, yy + 2.5f,
                    a.on() ? 0xFFF0E6D6 : 0xFF8A7A60, 0.5f);
        // The selected frame takes precedence over the hover outline.
        if (sel)
            FightDraw.status(ctx, x, yy, size, size, 0xFFE39224);
        else if (hov)
            FightDraw.outline(ctx, x, yy, size, size, FightDraw.rgba(0xFFE39224, 210));
    }

    /** Бейдж «вкл» в правом нижнем углу ячейки. */
    private static void toggleMark(class_332 ctx, class_327 tr, int x, int y) {
        // Badge width is the half-scale text width plus 4 units of padding. The badge sits 1 unit
        // from the right edge and is 6 units high.
        float w = tr.method_1727("вкл") * 0.5f + 4;
        float bx = x + SLOT - w - 1, by = y + SLOT - 7;
        FightDraw.fillF(ctx, bx, by, w, 6, 0xD90C0806);
        FightDraw.textK(ctx, tr, "вкл", bx + 2, by + 0.5f, 0xFFF0B45E, 0.5f, false);
    }

    /** Круговая шкала оставшегося перемещения: дуга = остаток/максимум, в центре —
     *  число блоков. В тактическом режиме показывает предпросмотр траты пути;
     *  выход за лимит — красным, сверху «−N». */
    private static void moveRound(class_332 ctx, class_327 tr, class_310 mc,
                                   FightState.State s, int x, int y) {
        // Horizontal distance from the start point (sx, sz), ignoring height. moveMax is positive
        // here because renderMine only calls this when move holds.
        double dx = mc.field_1724.method_23317() - s.sx;
        double dz = mc.field_1724.method_23321() - s.sz;
        double left = Math.max(0, s.moveMax - Math.sqrt(dx * dx + dz * dz));
        float frac = (float) class_3532.method_15350(left / s.moveMax, 0, 1);

        // Предпросмотр траты: только в тактическом режиме на своём ходу, в фазе 3, на ринге.
        double spend = 0;
        boolean over = false;
        if (FightTactical.active() && s.myTurn() && s.phase == FightState.PH_TURN && s.ring) {
            // The end point is the hovered ground in jump mode, otherwise the last point of a path
            // that has at least two points.
            class_243 end = FightTactical.jumpMode ? FightTactical.hoverGround
                    : FightTactical.path != null && FightTactical.path.size() >= 2
                    ? FightTactical.path.get(FightTactical.path.size() - 1) : null;
            if (end != null) {
                // after is the distance left once the end point is reached; the −0.05 tolerance
                // prevents rounding from flagging over. With moveMax 6, left 4 and fromStart 5,
                // spend is 3; with fromStart 7, over is set and spend is 4.
                double after = s.moveMax - FightTactical.fromStart(s, end);
                over = after < -0.05;
                spend = Math.max(0, left - Math.max(0, after));
            }
        }
        float after = (float) class_3532.method_15350((left - spend) / s.moveMax, 0, 1);

        // Пульсирующая альфа дуги предпросмотра.
        int blink = (int) (140 + 115 * Math.sin(System.currentTimeMillis() / 160.0));

        int D = SLOT;
        float R = D / 2f;
        // Draws the dial as 1-unit fills over a 30×30 square, skipping pixels outside radius R.
        // From outside in: a 1-unit rim, a bevel lit on the upper-left half, then an arc band
        // between R − 7 and R − 2.6, split at R − 4.5 into two tones.
        for (int j = 0; j < D; j++) for (int i = 0; i < D; i++) {
            double ddx = i + .5 - R, ddy = j + .5 - R, d = Math.hypot(ddx, ddy);
            if (d >= R) continue;
            int col;
            if (d >= R - 1) col = 0xFF16100A; // внешний край
            else if (d >= R - 2.6) col = ddx + ddy < 0 ? 0xFFC8B89C : 0xFF5E5246; // кромка
            else {
                col = 0xFF15100D; // жёлоб
                if (d >= R - 7) {
                    // t is the clockwise angle from the top, scaled to 0..1. The remaining arc
                    // runs to after, the spend preview from after to frac, and the track beyond.
                    double t = (Math.atan2(ddx, -ddy) + Math.PI * 2) % (Math.PI * 2) / (Math.PI * 2);
                    if (t < after) // остаток после траты
                        col = d >= R - 4.5 ? 0xFFE39224 : 0xFFBD6A27;
                    else if (t < frac) // предпросмотр траты
                        col = over ? d >= R - 4.5 ? 0xFFE0503F : 0xFFA8382E
                                : FightDraw.rgba(d >= R - 4.5 ? 0xFFE2A0 : 0xE8B870, blink);
                    else col = 0xFF3A3029; // трек
                }
            }
            FightDraw.fill(ctx, x + i, y + j, 1, 1, col);
        }

        // Центр — остаток после траты либо текущий остаток.
        String v = FightDraw.fmtBl(spend > 0 ? Math.max(0, left - spend) : left);
        // One unit is taken off the measured text width before centring.
        float vx = x + (D - (tr.method_1727(v) - 1)) / 2f;
        float vy = y + (D - 7) / 2f;
        FightDraw.outlined(ctx, tr, v, vx, vy,
                over ? 0xFFE0503F : spend > 0 ? 0xFFFFE2A0 : 0xFFF4EBDD);
        // The "−N" spend label sits 11 units above the dial.
        if (spend > 0 || over) {
            String m = "−" + FightDraw.fmtBl(spend);
            FightDraw.outlined(ctx, tr, m, x + (D - (tr.method_1727(m) - 1)) / 2f, y - 11,
                    over ? 0xFFE0503F : 0xFFFFE2A0);
        }
        if (FightHud.hover(x, y, D, D)) { // подсказка показывается через card()
            // Synthetic enabled cell with no icon, so card shows a text-only tooltip for the dial.
            hoverMove = new Cell("move", "Перемещение · " + FightDraw.fmtBl(left)
                    + " из " + FightDraw.fmtBl(s.moveMax) + " бл",
                    List.of("сколько блоков ещё можно", "пройти в этот ход"),
                    "", null, true, null, false, false, false, () -> {});
            hoverMoveX = x + D / 2;
        }
    }

    /** Подсказка выбора целей заклинания над панелью. */
    private static void targetHint(class_332 ctx, class_327 tr, int cx, int y) {
        FightState.Spell s = SpellAim.spell;
        if (s == null) return;
        int got = SpellAim.targets.size();
        // At least 1, so the "cells of" count never reads "of 0".
        int max = Math.max(1, s.targets());
        // позиция в окне для хоткеев
        int k = -1;
        // Finds the spell in the strip, by bare id or with the "fs:" prefix, and turns its index
        // into a digit relative to shownFirst. If several match, the last one wins.
        for (int i = 0; i < shownWindow.size(); i++) {
            String id = shownWindow.get(i).id();
            if (id.equals("fs:" + s.id()) || id.equals(s.id())) k = i - shownFirst + 1;
        }
        FightState.Tech tk = SpellAim.tech();
        String t1 = s.name();
        String t2 = tk != null
                ? "  " + (tk.bow() ? "до " + FightDraw.fmtBl(FightState.state.ranged) + " бл"
                        : "вплотную")
                : s.kind() == FightState.SK_DRAGON_BREATH ? "  выберите центр · заденет и союзников"
                : "  цели " + got + " из " + max;
        // The apply hint appears only when some but not all targets are chosen and the spell's
        // digit is on screen.
        String t3 = got > 0 && got < max && k >= 1 && k <= 6
                ? "  ·  " + k + " — применить" : "";
        // Width is the three text widths plus 8 units of padding on each side. The panel is 16
        // units high and ends at y.
        int w = tr.method_1727(t1) + tr.method_1727(t2) + tr.method_1727(t3) + 16;
        int x = cx - w / 2;
        FightDraw.panel(ctx, x, y - 16, w, 16);
        FightDraw.text(ctx, tr, t1, x + 8, y - 12, 0xFFF0B45E);
        FightDraw.text(ctx, tr, t2, x + 8 + tr.method_1727(t1), y - 12, 0xFFF4EBDD);
        FightDraw.text(ctx, tr, t3, x + 8 + tr.method_1727(t1) + tr.method_1727(t2), y - 12, 0xFF8D7E72);
    }

    private static void card(class_332 ctx, class_327 tr, Cell a, int cx, int bottom,
                             int sw, long now) {
        // Without a hovered cell, the dial's hint is used instead. hoverMove is then cleared, so
        // it lasts only one frame.
        if (a == null && hoverMove != null) { // без наведённой ячейки — подсказка круга перемещения
            a = hoverMove;
            cx = hoverMoveX;
        }
        hoverMove = null;
        if (a == null) {
            cardId = null;
            return;
        }
        // A different cell restarts the appearance time. The card fades in and rises 6 units over
        // 140 ms.
        if (!a.id().equals(cardId)) {
            cardId = a.id();
            cardAt = now;
        }
        float k = FightDraw.smoothstep(Math.min(1f, (now - cardAt) / 140f));

        int tw = tr.method_1727(a.name());
        for (String l : a.desc()) tw = Math.max(tw, tr.method_1727(l));
        if (!a.meta().isEmpty()) tw = Math.max(tw, tr.method_1727(a.meta()));
        boolean ico = a.icon() != null;
        // Width: the 36-unit icon slot plus 16 units of spacing, or 10 units of left padding
        // without an icon, then the widest line and 10 units on the right.
        int w = (ico ? 36 + 16 : 10) + tw + 10;
        // Height is 10 top + 10 title + 10 per description line + 4, plus 10 for meta, + 6. Two
        // lines with meta give 60, and an icon raises the minimum to 52.
        int h = Math.max(ico ? 52 : 0, 10 + 10 + a.desc().size() * 10 + 4
                + (a.meta().isEmpty() ? 0 : 10) + 6);
        // Centred on cx but kept at least 4 units inside both screen edges.
        int x = class_3532.method_15340(cx - w / 2, 4, sw - w - 4);
        int y = Math.round(bottom - h - 4 + (1f - k) * 6);
        // При открытом экране карточка рисуется позже, поверх него.
        Card c = new Card(a, x, y, w, h, k, ico);
        // Per the existing comment, a non-null field_1755 means a screen is open. The card is then
        // queued and drawn later by drawLate.
        if (class_310.method_1551().field_1755 != null) {
            late = c;
            lateAt = now;
        } else {
            drawCard(ctx, tr, c);
        }
    }

    static void drawLate(class_332 ctx) {
        Card c = late;
        late = null;
        // Each queued card is drawn at most once. It is dropped if older than 150 ms, so it does
        // not stay once card stops queuing.
        if (c == null || System.currentTimeMillis() - lateAt > 150) return;
        var mc = class_310.method_1551();
        float k = FightUi.scale(mc);
        ctx.method_51448().method_22903();
        // Raises the card by 400 in depth and scales by the UI factor so its bar-unit coordinates
        // line up. The finally block pops the matrix even if drawing throws.
        ctx.method_51448().method_46416(0f, 0f, 400f);
        ctx.method_51448().method_22905(k, k, 1f);
        try {
            drawCard(ctx, mc.field_1772, c);
        } finally {
            ctx.method_51448().method_22909();
        }
    }

    private static void drawCard(class_332 ctx, class_327 tr, Card c) {
        Cell a = c.a();
        int x = c.x(), y = c.y(), w = c.w(), h = c.h();
        boolean ico = c.ico();
        // The fade factor becomes the shared alpha for the whole card and is reset to 1 at the
        // end.
        FightDraw.alpha = c.k();
        FightDraw.panel(ctx, x, y, w, h);
        int tx = x + 10;
        if (ico) {
            FightDraw.inset(ctx, x + 8, y + 8, 36, 36);
            FightDraw.icon(ctx, a.icon(), x + 10, y + 10, 32);
            // Text starts after the icon slot: 8 + 36 + 8 units in.
            tx = x + 8 + 36 + 8;
        }
        FightDraw.outlined(ctx, tr, a.name(), tx, y + 8, a.on() ? 0xFFF0B45E : 0xFFE0D2C2);
        for (int i = 0; i < a.desc().size(); i++)
            FightDraw.text(ctx, tr, a.desc().get(i), tx, y + 21 + i * 10, 0xFFCDBFAE);
        // Meta sits 15 units above the bottom and turns reddish when the cell is disabled.
        if (!a.meta().isEmpty())
            FightDraw.text(ctx, tr, a.meta(), tx, y + h - 15,
                    a.on() ? 0xFF8D7E72 : 0xFFC9776A);
        FightDraw.alpha = 1f;
    }
}
