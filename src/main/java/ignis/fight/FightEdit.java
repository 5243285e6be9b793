/*
 * Holds the client-side state of the fight editing panel and draws it from that state. parse reads
 * one fight snapshot from a DataInputStream into the static fields: fight id, round, pause flag,
 * undo text, and participant rows with their effects. An id of 0 clears everything through close,
 * and a new id opens a FightEditScreen. render rebuilds the whole panel every frame and registers
 * each clickable area through FightHud.hit. Most callbacks call FightNet.edit with a numeric
 * action code, while the add and end sub-bars only flip the local adding and ending flags.
 */
package ignis.fight;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7532;

public final class FightEdit {

    /**
     * Id of the fight being edited; 0 means no fight, and any change of id in parse counts as a
     * newly opened fight.
     */
    static int fightId;
    static int round;
    static boolean paused;

    private FightEdit() {
    }

    /**
     * One effect chip: key is sent back with action 6 to remove the effect, text is what the chip
     * shows and color is passed to FightDraw.text.
     */
    record Fx(String key, String text, int color) {
    }

    /**
     * One participant line; active comes from flag bit 1 and marks whose turn it is, pending comes
     * from flag bit 2 and removes the turn button and blocks reordering.
     */
    record Row(UUID uuid, String name, int hearts, int max, boolean active, boolean pending, List<Fx> fx) {
    }

    /**
     * Shown in the footer as what undo would revert; an empty string means nothing to undo.
     */
    static String undo = "";
    static List<Row> rows = List.of();

    /**
     * Local toggles for the sub-bar under the buttons; each toggle clears the other, so at most
     * one is true, and both reset when a fight opens or closes.
     */
    private static boolean adding;
    private static boolean ending;

    /**
     * Each heart is drawn as the container sprite with the full sprite over it while hearts
     * remain.
     */
    private static final class_2960 HEART_FULL = class_2960.method_60656("hud/heart/full");
    private static final class_2960 HEART_EMPTY = class_2960.method_60656("hud/heart/container");

    static boolean on() {
        return fightId != 0;
    }

    /** fightId 0 закрывает пульт; новый бой открывает его, если не занят другой экран. */
    static void parse(DataInputStream in) throws IOException {
        // Fields are read in a fixed order that must match the sender: int id, unsigned byte
        // round, boolean paused, UTF undo text, unsigned byte row count, then per row two longs
        // for the UUID, UTF name, unsigned bytes for hearts, max and flags, an unsigned byte
        // effect count, and per effect UTF key, UTF text and int color. Counts are unsigned bytes,
        // so at most 255 rows and 255 effects per row.
        int id = in.readInt();
        if (id == 0) {
            close();
            return;
        }
        int roundNo = in.readUnsignedByte();
        boolean isPaused = in.readBoolean();
        String undoText = in.readUTF();
        int n = in.readUnsignedByte();
        List<Row> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID uuid = new UUID(in.readLong(), in.readLong());
            String name = in.readUTF();
            int hearts = in.readUnsignedByte();
            int maxHearts = in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            int k = in.readUnsignedByte();
            List<Fx> fx = new ArrayList<>(k);
            for (int j = 0; j < k; j++) {
                fx.add(new Fx(in.readUTF(), in.readUTF(), in.readInt()));
            }
            list.add(new Row(uuid, name, hearts, maxHearts,
                    (flags & 1) != 0, (flags & 2) != 0, fx));
        }
        // Computed before fightId is overwritten: a snapshot for the same id only refreshes the
        // data, while a new id resets the sub-bars and may open the screen.
        boolean opened = fightId != id;
        fightId = id;
        round = roundNo;
        paused = isPaused;
        undo = undoText;
        rows = list;
        if (opened) {
            ending = false;
            adding = false;
            class_310 mc = class_310.method_1551();
            // The editor replaces only the watch or tactical fight screens, or shows when no
            // screen is open; under any other screen the state is updated but not shown.
            if (mc.field_1755 == null || mc.field_1755 instanceof FightWatchScreen
                    || mc.field_1755 instanceof FightTacticalScreen) {
                mc.method_1507(new FightEditScreen());
            }
        }
    }

    /**
     * Clears the state like reset and also closes the edit screen if it is the current one.
     */
    static void close() {
        fightId = 0;
        rows = List.of();
        ending = false;
        adding = false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof FightEditScreen s) {
            s.method_25419();
        }
    }

    /**
     * Clears the state without touching the current screen; FightEditScreen notices through on()
     * and closes itself.
     */
    static void reset() {
        fightId = 0;
        rows = List.of();
        ending = false;
        adding = false;
    }

    /**
     * Returns the name up to its first space, e.g. "Red Fox" gives "Red"; a name without spaces is
     * returned whole.
     */
    private static String first(String name) {
        int sp = name.indexOf(' ');
        return sp < 0 ? name : name.substring(0, sp);
    }

    /**
     * Draws nothing without a fight or a local player. The height is 38 for the header, 22 per
     * row, 48 for the button bar and footer, plus 22 while a sub-bar is open, e.g. 3 rows with
     * adding gives 38 + 66 + 48 + 22 = 174.
     */
    static void render(class_332 ctx, class_310 mc, class_327 tr, int sw, int top) {
        if (fightId == 0 || mc.field_1724 == null) {
            return;
        }
        final int W = 580;
        final int RH = 22;
        int n = rows.size();
        int x = (sw - W) / 2, y = top;
        int extra = adding || ending ? 22 : 0;
        int H = 38 + n * RH + 48 + extra;
        FightDraw.panel(ctx, x, y, W, H);

        FightDraw.text(ctx, tr, "Правка боя", x + 10, y + 9, FightDraw.TITLE);
        String cl = "Закрыть";
        int cw = tr.method_1727(cl) + 14;
        // Sends action 14 with no target; the button itself leaves local state untouched.
        btn(ctx, tr, cl, x + W - 10 - cw, y + 4, cw, false, "ed_close",
                () -> FightNet.edit(14, null, 0, ""));
        // If several rows are active the last one wins; with none the header shows a dash.
        Row act = null;
        for (Row r : rows) {
            if (r.active()) {
                act = r;
            }
        }
        String r1 = "круг " + round + " · ходит " + (act == null ? "—" : first(act.name()));
        // Right-aligned so it ends 8 pixels left of the close button.
        FightDraw.text(ctx, tr, r1, x + W - 10 - cw - 8 - tr.method_1727(r1), y + 9, FightDraw.DIM);
        FightDraw.rule(ctx, x + 6, x + W - 6, y + 21);

        int cName = x + 32, cHearts = x + 150, cOrder = x + 262, cTurn = x + 298, cFx = x + 340;
        FightDraw.text(ctx, tr, "Сердца", cHearts + 17, y + 27, FightDraw.DIM);
        FightDraw.text(ctx, tr, "Очередь", cOrder - 2, y + 27, FightDraw.DIM);
        FightDraw.text(ctx, tr, "Эффекты", cFx, y + 27, FightDraw.DIM);

        for (int i = 0; i < n; i++) {
            Row r = rows.get(i);
            int ry = y + 38 + i * RH;
            UUID u = r.uuid();
            if (FightHud.hover(x + 4, ry, W - 8, RH)) {
                FightDraw.fill(ctx, x + 4, ry, W - 8, RH, 0x10F0B45E);
            }
            if (r.active()) {
                FightDraw.fill(ctx, x + 5, ry + 2, 2, RH - 4, FightDraw.ACTIVE);
            }
            FightDraw.fill(ctx, x + 11, ry + 2, 18, 18, 0xD90C0806);
            class_7532.method_52722(ctx, FightHud.skinOf(mc, u), x + 12, ry + 3, 16);
            FightDraw.text(ctx, tr, tr.method_27523(r.name(), 112), cName, ry + 7,
                    r.active() ? FightDraw.ACTIVE_TEXT : (r.pending() ? FightDraw.DIM : FightDraw.TEXT));

            // u is captured per row, so the callback targets this player even if rows is replaced
            // by a later parse; minus sends action 1, plus action 2.
            btn(ctx, tr, "\u2212", cHearts, ry + 3, 14, false, "ed_h-" + i,
                    () -> FightNet.edit(1, u, 0, ""));
            int hx = cHearts + 17, hw;
            // Above five max hearts a single heart and "hearts/max" text are drawn, red at a third
            // or less: 3/10 gives 9 <= 10, red; 4/10 gives 12 > 10, normal.
            if (r.max() > 5) {
                String t = r.hearts() + "/" + r.max();
                ctx.method_52706(HEART_FULL, hx, ry + 6, 9, 9);
                FightDraw.text(ctx, tr, t, hx + 11, ry + 7,
                        r.hearts() * 3 <= r.max() ? FightDraw.RED : FightDraw.TEXT);
                hw = 11 + tr.method_1727(t);
            } else {
                for (int k = 0; k < r.max(); k++) {
                    ctx.method_52706(HEART_EMPTY, hx + k * 8, ry + 6, 9, 9);
                    if (k < r.hearts()) {
                        ctx.method_52706(HEART_FULL, hx + k * 8, ry + 6, 9, 9);
                    }
                }
                // hw places the plus button 3 pixels after the hearts, e.g. max 4 gives 4 * 8 + 1
                // = 33.
                hw = r.max() * 8 + 1;
            }
            btn(ctx, tr, "+", hx + hw + 3, ry + 3, 14, false, "ed_h+" + i,
                    () -> FightNet.edit(2, u, 0, ""));

            // Up (action 3) needs a row above and this row not pending; down (action 4) needs a
            // row below and neither this nor the next row pending.
            chev(ctx, cOrder, ry + 3, -1, i > 0 && !r.pending(), "ed_up" + i,
                    () -> FightNet.edit(3, u, 0, ""));
            chev(ctx, cOrder + 16, ry + 3, 1, i < n - 1 && !r.pending()
                            && !rows.get(i + 1).pending(), "ed_dn" + i,
                    () -> FightNet.edit(4, u, 0, ""));

            // Active rows get a label, pending rows nothing, all others a turn button sending
            // action 5.
            if (r.active()) {
                FightDraw.text(ctx, tr, "ходит", cTurn + 3, ry + 7, FightDraw.ACTIVE_TEXT);
            } else if (!r.pending()) {
                btn(ctx, tr, "Ход", cTurn, ry + 3, 34, false, "ed_turn" + i,
                        () -> FightNet.edit(5, u, 0, ""));
            }

            // Chips go left to right and stop at the first that would come within 4 pixels of the
            // remove button, so later effects are not shown.
            int fx = cFx;
            int kickX = x + W - 10 - 44;
            for (Fx f : r.fx()) {
                int fw = tr.method_1727(f.text()) + 18;
                if (fx + fw > kickX - 4) {
                    break;
                }
                chip(ctx, tr, f, fx, ry + 3, "ed_fx" + i + f.key(),
                        () -> FightNet.edit(6, u, 0, f.key()));
                fx += fw + 4;
            }
            // Sends action 7 for this row.
            btn(ctx, tr, "Снять", kickX, ry + 3, 44, false, "ed_kick" + i,
                    () -> FightNet.edit(7, u, 0, ""));
        }

        int yb = y + 38 + n * RH + 4;
        FightDraw.rule(ctx, x + 6, x + W - 6, yb);
        yb += 8;
        // Sized for the longer label so the button keeps its width when pause toggles; while
        // paused it is drawn as primary.
        int pw = Math.max(tr.method_1727("Пауза"), tr.method_1727("Продолжить")) + 16;
        int bx = x + 10;
        btn(ctx, tr, paused ? "Продолжить" : "Пауза", bx, yb, pw, paused, "ed_pause",
                () -> FightNet.edit(8, null, 0, ""));
        bx += pw + 4;
        // Skip, +30 s and undo send actions 9, 10 and 11 with no target.
        bx = btnAuto(ctx, tr, "Пропустить ход", bx, yb, "ed_skip",
                () -> FightNet.edit(9, null, 0, ""));
        bx = btnAuto(ctx, tr, "+30 с", bx, yb, "ed_plus",
                () -> FightNet.edit(10, null, 0, ""));
        bx = btnAuto(ctx, tr, "Отменить последнее", bx, yb, "ed_undo",
                () -> FightNet.edit(11, null, 0, ""));
        bx = btnAuto(ctx, tr, "Добавить", bx, yb, "ed_add",
                () -> {
                    adding = !adding;
                    ending = false;
                });
        btnAuto(ctx, tr, "Закончить бой", bx, yb, "ed_end",
                () -> {
                    ending = !ending;
                    adding = false;
                });
        yb += 22;

        if (adding) {
            String l = "Ввести в бой:";
            FightDraw.text(ctx, tr, l, x + 10, yb + 4, FightDraw.TEXT);
            int ax = x + 10 + tr.method_1727(l) + 8;
            int cnt = 0;
            // Skips the local player and anyone already in rows, and stops at the first name that
            // would pass the panel's right edge; choosing one sends action 12 and closes the
            // sub-bar.
            if (mc.field_1687 != null) {
                for (class_1657 player : mc.field_1687.method_18456()) {
                    if (player == mc.field_1724 || inRows(player.method_5667())) {
                        continue;
                    }
                    String nm = player.method_5477().getString();
                    int w = tr.method_1727(nm) + 14;
                    if (ax + w > x + W - 10) {
                        break;
                    }
                    UUID pu = player.method_5667();
                    btn(ctx, tr, nm, ax, yb, w, false, "ed_addp" + cnt,
                            () -> {
                                FightNet.edit(12, pu, 0, "");
                                adding = false;
                            });
                    ax += w + 4;
                    cnt++;
                }
            }
            // cnt counts buttons actually drawn, so the hint also shows when the first candidate
            // is too wide to fit.
            if (cnt == 0) {
                FightDraw.text(ctx, tr, "рядом никого", ax, yb + 4, FightDraw.DIM);
            }
            yb += 22;
        } else if (ending) {
            String l = "Закончить:";
            FightDraw.text(ctx, tr, l, x + 10, yb + 4, FightDraw.TEXT);
            int ex = x + 10 + tr.method_1727(l) + 8;
            // Both endings send action 13, with 0 or 1 as the int argument; cancel only closes the
            // sub-bar.
            ex = btnAuto(ctx, tr, "Миром", ex, yb, "ed_end0",
                    () -> {
                        FightNet.edit(13, null, 0, "");
                        ending = false;
                    });
            ex = btnAuto(ctx, tr, "Без победителя", ex, yb, "ed_end1",
                    () -> {
                        FightNet.edit(13, null, 1, "");
                        ending = false;
                    });
            btnAuto(ctx, tr, "Отмена", ex, yb, "ed_endno", () -> ending = false);
            yb += 22;
        }

        String foot = (undo.isEmpty() ? "Отменять нечего" : "Отменить вернёт: " + undo);
        FightDraw.text(ctx, tr, tr.method_27523(foot, W - 20), x + 10, yb + 1, FightDraw.DIM);
    }

    /**
     * Linear scan of the current rows by UUID.
     */
    private static boolean inRows(UUID u) {
        for (Row r : rows) {
            if (r.uuid().equals(u)) {
                return true;
            }
        }
        return false;
    }

    /** Кнопка: primary — оранжевая рамка и текст (пауза). */
    private static void btn(class_332 ctx, class_327 tr, String label, int x, int y, int w,
                            boolean primary, String id, Runnable run) {
        // Buttons are 16 high; skin state is 0 or 1 for normal or hovered, 3 or 4 for primary. The
        // label is centered with a float x, and the hit area is registered with the same bounds
        // every frame.
        boolean hov = FightHud.hover(x, y, w, 16);
        int st = primary ? (hov ? 4 : 3) : (hov ? 1 : 0);
        FightSkin.button(ctx, x, y, w, 16, st);
        if (primary) {
            FightDraw.outline(ctx, x, y, w, 16, FightDraw.ACTIVE);
        }
        FightDraw.textK(ctx, tr, label, x + (w - tr.method_1727(label)) / 2.0F, y + 4,
                primary ? FightDraw.ACTIVE_TEXT : FightSkin.buttonText(st), 1.0F, true);
        FightHud.hit(id, x, y, w, 16, run);
    }

    /** Кнопка по ширине текста; возвращает x следующей. */
    private static int btnAuto(class_332 ctx, class_327 tr, String label, int x, int y,
                               String id, Runnable run) {
        // Width is label width plus 16 and the next button starts 4 pixels later, e.g. a 40-pixel
        // label gives a 56-wide button and returns x + 60.
        int w = tr.method_1727(label) + 16;
        btn(ctx, tr, label, x, y, w, false, id, run);
        return x + w + 4;
    }

    /**
     * Draws a 14x16 arrow from three 1-pixel bars of width 2, 4 and 6 centered on x + 7; dir below
     * 0 puts the widest at the bottom. A disabled arrow uses skin state 2, a grey color and
     * registers no hit.
     */
    private static void chev(class_332 ctx, int x, int y, int dir, boolean on, String id, Runnable run) {
        boolean hov = on && FightHud.hover(x, y, 14, 16);
        FightSkin.button(ctx, x, y, 14, 16, on ? (hov ? 1 : 0) : 2);
        int c = on ? (hov ? -1 : 0xFFDDD3C4) : 0xFF8A8278;
        int mx = x + 7, my = y + 8;
        for (int k = 0; k < 3; k++) {
            FightDraw.fill(ctx, mx - k - 1, dir < 0 ? my - 2 + k : my + 1 - k, 2 * k + 2, 1, c);
        }
        if (on) {
            FightHud.hit(id, x, y, 14, 16, run);
        }
    }

    /**
     * Width matches the layout loop in render; only the right 12 pixels, where a 5x5 cross is
     * drawn from two diagonals, react to hover and click.
     */
    private static void chip(class_332 ctx, class_327 tr, Fx f, int x, int y, String id, Runnable run) {
        int w = tr.method_1727(f.text()) + 18;
        boolean hov = FightHud.hover(x + w - 12, y, 12, 16);
        FightDraw.inset(ctx, x, y, w, 16);
        FightDraw.text(ctx, tr, f.text(), x + 5, y + 4, f.color());
        int c = hov ? -1 : FightDraw.DIM;
        int cx = x + w - 10, cy = y + 5;
        for (int i = 0; i < 5; i++) {
            FightDraw.fill(ctx, cx + i, cy + i, 1, 1, c);
            FightDraw.fill(ctx, cx + 4 - i, cy + i, 1, 1, c);
        }
        FightHud.hit(id, x + w - 12, y, 12, 16, run);
    }

}
