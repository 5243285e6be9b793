/*
 * Holds the static state of a two-step throw menu: toggle or reopen opens it, the player picks
 * either an inventory slot or an entry from the server's nearby list, and pick stores the Choice
 * and hands control to SpellAim for aiming. render runs each frame while open. It closes the panel
 * once it is no longer the player's turn, records the rectangle and time that inside uses for hit
 * tests, and refreshes the nearby list while that tab is shown. parseNear replaces that list from
 * a packet, world marks the relevant world point, and chosenValid rechecks a slot choice before it
 * is used.
 */
package ignis.fight;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * "Метнуть". Сначала выбираем сам предмет: вкладка «При себе» (слоты инвентаря) или «Рядом»
 * (обстановка поблизости, список присылает сервер). Затем — цель.
 */
final class FightThrowPanel {
    /** Kind codes of Choice.kind. */
    static final int SLOT = 1;
    /**
     * A Choice of this kind carries pos, subKey and the world point at, with slot set to -1.
     */
    static final int FURNITURE = 2;

    private FightThrowPanel() {}

    /** kind: 1 — из инвентаря (slot), 2 — «рядом» (pos и subKey предмета обстановки). */
    record Choice(int kind, int slot, long pos, int subKey, String name, class_1799 stack, class_243 at) {}
    /**
     * One row of the nearby list: an empty why means it can be thrown, otherwise why is the reason
     * drawn in the row and the row takes no click.
     */
    record Near(long pos, int subKey, String name, class_1799 stack, class_243 at, float dist, String why) {}

    static boolean open;
    /**
     * Set by pick and kept through close, so aiming and world can still read it after the panel
     * hides.
     */
    static Choice chosen;
    static int left;
    static int topY;
    /**
     * Time of the last render; inside only claims the mouse within 300 ms of it, so a panel that
     * stopped drawing does not swallow clicks.
     */
    static long drawnAt;
    private static int tab; // 0 — при себе, 1 — рядом
    private static List<Near> near = List.of();
    /**
     * Time of the last request, used to throttle refreshes of the nearby tab.
     */
    private static long askedAt;
    /**
     * Cleared at the start of every render and set only by a hovered nearby row.
     */
    private static Near hoverNear; // для подсветки точки в мире

    /**
     * 36 slots in 4 rows of 20 px plus the 4 px gap after the first row take 84 px of height.
     */
    private static final int SLOT_PX = 20;
    private static final int COLS = 9;
    private static final int W = 200;
    private static final int BODY = 92;
    private static final int H = 152;

    /**
     * A second call closes the panel; opening starts on the first tab with no choice and shuts the
     * advantage panel and any throw aim in progress, so two targeting modes never overlap.
     */
    static void toggle() {
        if (open) { close(); return; }
        open = true;
        tab = 0;
        chosen = null;
        // Закрываем панель преимуществ и сбрасываем уже начатый прицел метания.
        FightAdvantagePanel.picking = false;
        FightAdvantagePanel.open = false;
        if (SpellAim.throwing())
            SpellAim.cancel();
        ask();
    }

    static void close() {
        open = false;
        hoverNear = null;
    }

    /**
     * Coordinates are in the same UI space as the last drawn rectangle at left and topY, W by H.
     */
    static boolean inside(double ux, double uy) {
        return open && System.currentTimeMillis() - drawnAt < 300
                && ux >= left && ux < left + W && uy >= topY && uy < topY + H;
    }

    /** Открывает панель снова и заново запрашивает список «рядом». */
    static void reopen() {
        // Unlike toggle, keeps the current tab and choice.
        open = true;
        ask();
    }

    /** Список «рядом» запрашиваем, только если разрешено метать обстановку. */
    private static void ask() {
        FightState.State s = FightState.state;
        // askedAt moves only when a request is sent, so with furniture throwing off the 1.5 s
        // check in render keeps calling this.
        if (s != null && s.throwFurniture()) {
            askedAt = System.currentTimeMillis();
            FightNet.requestThrowables();
        }
    }

    /**
     * Wire format: a float, an unsigned byte count (0 to 255), then per entry a long pos, an int
     * subKey, a UTF name, an int length with that many stack bytes, three doubles for the world
     * point, a float distance and a UTF reason.
     */
    static void parseNear(DataInputStream in) throws IOException {
        // Consumed only so the count byte is read next.
        in.readFloat();
        int n = in.readUnsignedByte();
        class_310 mc = class_310.method_1551();
        List<Near> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long pos = in.readLong();
            int sub = in.readInt();
            String name = in.readUTF();
            int len = in.readInt();
            // Lengths outside 0 to 1 << 20 (1 048 576) bytes end parsing before near is assigned,
            // so the previous list stays.
            if (len < 0 || len > 1 << 20)
                return;
            byte[] b = new byte[len];
            in.readFully(b);
            class_243 at = new class_243(in.readDouble(), in.readDouble(), in.readDouble());
            float dist = in.readFloat();
            String why = in.readUTF();
            out.add(new Near(pos, sub, name, decode(mc, b), at, dist, why));
        }
        // Assigned only after every entry has been read.
        near = out;
    }

    /**
     * Any failure, or no loaded world, yields the empty stack instead of an exception, so one bad
     * entry still lets the rest of the list parse.
     */
    private static class_1799 decode(class_310 mc, byte[] b) {
        if (mc.field_1687 == null)
            return class_1799.field_8037;
        try {
            class_2487 nbt = class_2507.method_10629(new ByteArrayInputStream(b), class_2505.method_53898());
            return class_1799.method_57360(mc.field_1687.method_30349(), nbt).orElse(class_1799.field_8037);
        } catch (IOException | RuntimeException e) {
            return class_1799.field_8037;
        }
    }

    static void render(class_332 g, class_310 mc, class_327 f, FightState.State s, int sw) {
        // Cleared before the open check so world stops marking as soon as the panel hides.
        hoverNear = null;
        if (!open)
            return;
        // The panel shuts itself when the turn passes or the phase leaves PH_TURN.
        if (!s.myTurn() || s.phase != FightState.PH_TURN || mc.field_1724 == null) {
            close();
            return;
        }
        long now = System.currentTimeMillis();
        if (tab == 1 && now - askedAt > 1500)
            ask(); // список «рядом» обновляем раз в полторы секунды

        // Centred when the bar has a top, else pinned at x 20; the panel ends 14 px above
        // FightBar.top, e.g. top 300 gives y 134.
        int x = FightBar.top > 0 ? (sw - W) / 2 : 20;
        int y = FightBar.top - 14 - H;
        left = x;
        topY = y;
        drawnAt = now;

        FightDraw.panel(g, x, y, W, H);
        FightDraw.text(g, f, "Метнуть — что?", x + 10, y + 9, FightDraw.TITLE);
        String rng = "до " + FightDraw.fmtBl(s.ranged) + " бл";
        FightDraw.text(g, f, rng, x + W - 10 - f.method_1727(rng), y + 9, FightDraw.DIM);
        FightDraw.rule(g, x + 6, x + W - 6, y + 21);

        int ty = y + 26;
        int tx = x + 10;
        // tab returns its width, so the next tab starts 4 px after it.
        tx += tab(g, f, "При себе", tx, ty, tab == 0, () -> tab = 0) + 4;
        // The count shown can lag until the next reply arrives; clicking also requests a fresh
        // list.
        if (s.throwFurniture())
            tab(g, f, "Рядом · " + near.size(), tx, ty, tab == 1, () -> {
                tab = 1;
                ask();
            });

        int by = y + 46;
        String tip = null;
        String tipNote = null;
        if (tab == 0) {
            class_1661 inv = mc.field_1724.method_31548();
            boolean any = false;
            // Nine columns: index 10 gives row 1, column 1, so sx is x + 30 and sy is by + 24 with
            // the gap.
            for (int i = 0; i < 36; i++) {
                int row = i / COLS;
                int col = i % COLS;
                int sx = x + 10 + col * SLOT_PX;
                int sy = by + row * SLOT_PX + (row > 0 ? 4 : 0); // зазор после хотбара
                class_1799 st = inv.method_5438(i);
                boolean hov = FightHud.hover(sx, sy, 18, 18);
                g.method_25294(sx, sy, sx + SLOT_PX - 2, sy + SLOT_PX - 2, 0xFF2A2019);
                FightDraw.outline(g, sx, sy, 18, 18, hov && !st.method_7960() ? FightDraw.ACTIVE : 0xFF3D2E22);
                if (!st.method_7960()) {
                    any = true;
                    g.method_51427(st, sx + 1, sy + 1);
                    g.method_51431(f, st, sx + 1, sy + 1);
                    final int slot = i;
                    String name = st.method_7964().getString();
                    FightHud.hit("thr_slot:" + i, sx, sy, 18, 18,
                            () -> pick(new Choice(SLOT, slot, 0, 0, name, st.method_46651(1), null)));
                    if (hov) {
                        tip = name;
                        // The potion note wins over the one-item note when a stack of potions is
                        // hovered.
                        tipNote = FightRp.isPotion(st) ? "только с отыгровкой (п. 2.4)"
                                : st.method_7947() > 1 ? "летит одна штука" : null;
                    }
                }
            }
            if (!any)
                FightDraw.text(g, f, "При себе пусто", x + 10, by + 4, FightDraw.DIM);
        } else {
            if (near.isEmpty())
                FightDraw.text(g, f, "Рядом нечего метнуть (до " + FightDraw.fmtBl(s.throwRadius) + " бл)",
                        x + 10, by + 4, FightDraw.DIM);
            // At most five rows of 18 px are drawn; later entries are not shown or clickable.
            for (int i = 0; i < Math.min(5, near.size()); i++) {
                Near n = near.get(i);
                int ry = by + i * 18;
                int rw = W - 20;
                boolean ok = n.why().isEmpty();
                boolean hov = FightHud.hover(x + 10, ry, rw, 17);
                if (hov)
                    hoverNear = n;
                if (hov && ok)
                    g.method_25294(x + 10, ry, x + 10 + rw, ry + 17, 0x40E39224);
                if (hov)
                    FightDraw.outline(g, x + 10, ry, rw, 17, ok ? FightDraw.ACTIVE : 0xFF5A4636);
                if (!n.stack().method_7960())
                    g.method_51427(n.stack(), x + 12, ry + 1);
                String d = FightDraw.fmtBl(n.dist()) + " бл";
                int dw = f.method_1727(d);
                // The name is trimmed so it ends before the distance text, e.g. with a 30 px
                // distance the name gets 180 - 30 - 30 - 6 = 114 px.
                FightDraw.text(g, f, f.method_27523(n.name(), rw - 30 - dw - 6), x + 32, ry + 5,
                        ok ? FightDraw.TEXT : FightDraw.DIM);
                // The right column is right-aligned 3 px from the row edge and shows the distance,
                // or the reason for a row that cannot be thrown.
                FightDraw.text(g, f, ok ? d : n.why(),
                        x + 10 + rw - (ok ? dw : f.method_1727(n.why())) - 3, ry + 5, ok ? FightDraw.DIM : FightDraw.BAD);
                if (ok)
                    FightHud.hit("thr_near:" + i, x + 10, ry, rw, 17,
                            () -> pick(new Choice(FURNITURE, -1, n.pos(), n.subKey(), n.name(), n.stack(), n.at())));
            }
        }

        FightDraw.rule(g, x + 6, x + W - 6, y + H - 16);
        FightDraw.text(g, f, "Затем — цель  ·  ПКМ — закрыть", x + 10, y + H - 12, FightDraw.DIM);

        // Подсказка к слоту рисуется последней, поверх панели.
        if (tip != null)
            tooltip(g, f, tip, tipNote, (int) FightHud.mouseX + 8, (int) FightHud.mouseY - 18);
    }

    /** Уголки вокруг точки в мире: строки «рядом» под курсором либо выбранного предмета при прицеливании. */
    static void world(class_332 g) {
        // A hovered nearby row takes priority; otherwise the chosen item's point is shown only
        // while a throw is being aimed, and a slot choice has no point.
        class_243 at = hoverNear != null ? hoverNear.at() : (chosen != null && SpellAim.throwing() ? chosen.at() : null);
        if (at == null)
            return;
        // No marker when the point cannot be projected to the screen.
        float[] q = FightProject.toUi(at);
        if (q == null)
            return;
        int cx = Math.round(q[0]);
        int cy = Math.round(q[1]);
        int r = 9;
        // Red corners when the hovered row cannot be thrown.
        int c = hoverNear != null && !hoverNear.why().isEmpty() ? FightDraw.BAD : FightDraw.ACTIVE;
        // Each corner sits 9 px from the centre and draws two 5 px strokes pointing back toward
        // it, e.g. the top-left one spans cx - 9 to cx - 5 horizontally.
        for (int[] k : new int[][] {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            int x0 = cx + k[0] * r;
            int y0 = cy + k[1] * r;
            g.method_25294(Math.min(x0, x0 - k[0] * 4), y0, Math.max(x0, x0 - k[0] * 4) + 1, y0 + 1, c);
            g.method_25294(x0, Math.min(y0, y0 - k[1] * 4), x0 + 1, Math.max(y0, y0 - k[1] * 4) + 1, c);
        }
    }

    private static void pick(Choice c) {
        // Stored before close, since close keeps chosen but clears hoverNear.
        chosen = c;
        close();
        SpellAim.startThrow("Метнуть: " + c.name());
    }

    /**
     * Only slot choices are rechecked; a furniture choice counts as valid once set.
     */
    static boolean chosenValid(class_310 mc) {
        if (chosen == null || mc.field_1724 == null)
            return false;
        if (chosen.kind() == SLOT) {
            // Слот мог опустеть, пока выбиралась цель.
            return !mc.field_1724.method_31548().method_5438(chosen.slot()).method_7960();
        }
        return true;
    }

    // --- мелочёвка --------------------------------------------------------------------

    private static int tab(class_332 g, class_327 f, String label, int x, int y, boolean on, Runnable run) {
        int w = f.method_1727(label) + 12;
        boolean hov = FightHud.hover(x, y, w, 16);
        int st = hov ? 1 : 0;
        FightSkin.button(g, x, y, w, 16, st);
        // Активная вкладка выделяется рамкой.
        if (on)
            FightDraw.outline(g, x, y, w, 16, FightDraw.ACTIVE);
        FightDraw.textK(g, f, label, x + 6, y + 4, on ? FightDraw.ACTIVE_TEXT : FightSkin.buttonText(st), 1.0F, true);
        FightHud.hit("thr_tab:" + label, x, y, w, 16, run);
        return w;
    }

    private static void tooltip(class_332 g, class_327 f, String name, String note, int x, int y) {
        int w = Math.max(f.method_1727(name), note == null ? 0 : f.method_1727(note)) + 12;
        // Height is 16 px for a name alone and 27 px with a note.
        int h = note == null ? 16 : 27;
        g.method_51448().method_22903();
        // The 300 z shift inside a push and pop lifts the tooltip above the rest of the HUD
        // without leaking into later drawing.
        g.method_51448().method_46416(0.0F, 0.0F, 300.0F);
        FightDraw.panel(g, x, y, w, h);
        FightDraw.text(g, f, name, x + 6, y + 4, FightDraw.TITLE);
        if (note != null)
            FightDraw.text(g, f, note, x + 6, y + 15, FightDraw.DIM);
        g.method_51448().method_22909();
    }
}
