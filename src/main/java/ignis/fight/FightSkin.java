/*
 * Draws the fight interface's panels, buttons, frames and markers, mostly from one 256×512 atlas
 * and partly from the game's own HUD sprites. The colour accessors return constants from FightDraw
 * or fixed ARGB values. Each drawing method wraps its texture calls in begin() and end(), so
 * blending is on only for that span. Framed shapes go through nine(), which splits an atlas
 * rectangle into corners, edges and an optional centre and shrinks the edges by a divisor. Buttons
 * pick their layout from the static buttonStyle field and a column derived from the state.
 */
package ignis.fight;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Графические элементы интерфейса боя. Почти всё берётся из одного атласа
 * {@code textures/gui/skin_votive.png} размером 256×512.
 */
public final class FightSkin {
    /**
     * No instances are made; every member is static.
     */
    private FightSkin() {
    }

    public static final String[] NAMES = {
            "votive",
    };

    /**
     * Index into NAMES; with a single entry, only zero refers to an existing name.
     */
    static int current = 0;

    /**
     * Every atlas draw passes 256 and 512 as the texture size, so the image must keep those
     * dimensions for the coordinates below to land correctly.
     */
    private static final class_2960 ATLAS = class_2960.method_60655("votivefight", "textures/gui/skin_votive.png");

    /**
     * These sprites are drawn by identifier and screen size, not by atlas coordinates.
     */
    private static final class_2960 HOTBAR = class_2960.method_60656("hud/hotbar");
    private static final class_2960 HOTBAR_SELECTION = class_2960.method_60656("hud/hotbar_selection");
    private static final class_2960 EFFECT_BOX = class_2960.method_60656("hud/effect_background");

    // ----- Палитра

    static int title() {
        return FightDraw.TITLE;
    }

    static int text() {
        return FightDraw.TEXT;
    }

    static int bright() {
        return FightDraw.BRIGHT;
    }

    static int dim() {
        return FightDraw.DIM;
    }

    static int active() {
        return FightDraw.ACTIVE;
    }
    /** Светло-зелёный. */
    static int good() {
        return FightDraw.GOOD;
    }
    /** Красноватый. */
    static int bad() {
        return FightDraw.BAD;
    }
    /** Пурпурный. */
    static int magic() {
        return FightDraw.MAGIC;
    }

    /** Цвет полосы (без альфа-канала). */
    static int bandColor() {
        // Carries no alpha byte, so callers must add one before drawing; bandLine already has full
        // alpha.
        return 0x0E0C0A;
    }

    static int bandLine() {
        return 0xFFB8A894;
    }

    // ----- Кнопка

    /** Цвет надписи на кнопке в зависимости от её состояния. */
    static int buttonText(int state) {
        // States 1 and 4 give opaque white (-1 is 0xFFFFFFFF), 2 a grey, 3 a light cream, and any
        // other value the default; button() groups 1 and 4 the same way.
        return switch (state) {
            case 1, 4 -> -1;
            case 2 -> 0xFF8A8278;
            case 3 -> 0xFFF2E3BE;
            default -> 0xFFDDD3C4;
        };
    }

    static void buttonLabel(class_332 ctx, class_327 tr, String s, int x, int y, int state) {
        ctx.method_25303(tr, s, x, y, buttonText(state));
    }

    // ----- Надпись

    static void text(class_332 ctx, class_327 tr, String s, int x, int y, int color) {
        ctx.method_25303(tr, s, x, y, color);
    }

    // ----- Панель

    /** Панель: центр заливается 32-текстурой, поверх рисуется рамка. */
    static void panel(class_332 ctx, int x, int y, int w, int h) {
        begin(ctx);
        // The fill is inset by 4 pixels on each side because the frame from nine() has 4-pixel
        // edges (border 4, divisor 1) and no centre, so the tiles show through it.
        tile(ctx, x + 4, y + 4, w - 8, h - 8, 0, 32);
        nine(ctx, x, y, w, h, 0, 0, 12, 12, 4, false, 1);
        end();
    }

    /**
     * Has no look of its own and draws exactly like panel().
     */
    static void plate(class_332 ctx, int x, int y, int w, int h) {
        panel(ctx, x, y, w, h);
    }

    /** Вид кнопки: 0 и 1 — полосы из атласа с двойным масштабом,
     *  2 — полоса в натуральный размер, 3 — девять сегментов. */
    static int buttonStyle = 2;

    static void button(class_332 ctx, int x, int y, int w, int h, int state) {
        // The column selects a 64-pixel-wide strip of the atlas: states 1 and 4 give 1, state 2
        // gives 2, and everything else, including 3, gives 0.
        int column = switch (state) {
            case 1, 4 -> 1;
            case 2 -> 2;
            default -> 0;
        };

        if (buttonStyle == 2) {
            // Края по 3 пикселя, середина повторяется кусками по 58.
            int rowH = h >= 22 ? 22 : 16;
            int rowV = h >= 22 ? 320 : 288;
            int rowU = column * 64;
            int rowY = y + (h - rowH) / 2;
            begin(ctx);
            ctx.method_25290(ATLAS, x, rowY, rowU, rowV, 3, rowH, 256, 512);
            // The right cap is atlas columns 61 to 63 of the strip. For w=100 the middle pieces
            // start at x+3 and x+61, with widths 58 and 36, and they end exactly at x+97.
            ctx.method_25290(ATLAS, x + w - 3, rowY, rowU + 61, rowV, 3, rowH, 256, 512);
            for (int cx = x + 3; cx < x + w - 3; cx += 58) {
                ctx.method_25290(ATLAS, cx, rowY, rowU + 3, rowV, Math.min(58, x + w - 3 - cx), rowH, 256, 512);
            }
            end();
            return;
        }

        if (buttonStyle == 3) {
            begin(ctx);
            // Column 1 reads from u=176, column 2 from u=200 and column 0 from u=64; border 8 with
            // divisor 2 gives 4-pixel edges, and the centre is filled.
            int fillU = column == 1 ? 176 : column == 2 ? 200 : 64;
            nine(ctx, x, y, w, h, fillU, 0, 24, 24, 8, true, 2);
            end();
            return;
        }

        // Текстура вдвое крупнее экранного размера: края по 2 пикселя, середина кусками по 28.
        boolean tall = h >= 22;
        int bh = tall ? 22 : 16;
        // Styles are clamped to 0..2, and tall rows shift down by 32, plus 4 more for style 0.
        // Style 0 tall gives v=164, style 1 tall gives 240 and style 1 short gives 208.
        int v = 128 + Math.max(0, Math.min(2, buttonStyle)) * 80 + (tall ? 32 + (buttonStyle == 0 ? 4 : 0) : 0);
        int u = column * 64;
        int top = y + (h - bh) / 2;

        begin(ctx);
        // Source regions are twice the screen size, so a 4-pixel source cap becomes 2 screen
        // pixels and bh*2 source rows fill bh screen rows.
        ctx.method_25293(ATLAS, x, top, 2, bh, u, v, 4, bh * 2, 256, 512);
        ctx.method_25293(ATLAS, x + w - 2, top, 2, bh, u + 60, v, 4, bh * 2, 256, 512);
        for (int cx = x + 2; cx < x + w - 2; cx += 28) {
            // Each piece reads cw*2 source pixels from u+4; for w=60 there are two pieces of 28,
            // starting at x+2 and x+30.
            int cw = Math.min(28, x + w - 2 - cx);
            ctx.method_25293(ATLAS, cx, top, cw, bh, u + 4, v, cw * 2, bh * 2, 256, 512);
        }
        end();
    }

    // ----- Хотбар

    static void hotbar(class_332 ctx, int x, int y) {
        begin(ctx);
        // The hotbar sprite is drawn at a fixed 182×22.
        ctx.method_52706(HOTBAR, x, y, 182, 22);
        end();
    }

    static void hotbarSelection(class_332 ctx, int x, int y, int slot) {
        begin(ctx);
        // Slots are 20 pixels apart, and the 24×23 box starts 1 pixel up and left so it surrounds
        // the slot; slot 3 lands at x+59.
        ctx.method_52706(HOTBAR_SELECTION, x - 1 + slot * 20, y - 1, 24, 23);
        end();
    }

    // ----- Жетон

    /** Рамка жетона, при ненулевом {@code tint} окрашенная в этот цвет. */
    static void token(class_332 ctx, int x, int y, int tint) {
        begin(ctx);
        if (tint != 0) {
            // The tint's RGB bytes become 0..1 factors and its alpha is ignored; a tint of 0
            // leaves the frame untinted.
            ctx.method_51422(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, 1f);
        }
        // A 22×22 frame around a 16-pixel icon at (x, y), with 3 pixels on each side. Source
        // border 8 divided by 2 gives 4-pixel screen edges, and no centre is drawn.
        nine(ctx, x - 3, y - 3, 22, 22, 96, 0, 24, 24, 8, false, 2);
        // Resets the colour to white so later draws are not tinted.
        ctx.method_51422(1f, 1f, 1f, 1f);
        end();
    }

    static void tokenActive(class_332 ctx, int x, int y) {
        begin(ctx);
        // Reuses the hotbar selection sprite, shifted 4 pixels up and left.
        ctx.method_52706(HOTBAR_SELECTION, x - 4, y - 4, 24, 23);
        end();
    }

    // ----- Вогнутая плашка

    static void inset(class_332 ctx, int x, int y, int w, int h) {
        begin(ctx);
        // Same 12×12 frame layout as panel() but from u=16, and its centre is drawn.
        nine(ctx, x, y, w, h, 16, 0, 12, 12, 4, true, 1);
        end();
    }

    // ----- Клавиша

    static void key(class_332 ctx, int x, int y, int w, int h) {
        begin(ctx);
        // Border 4 divided by 2 gives 2-pixel edges for this frame at (88, 32).
        nine(ctx, x, y, w, h, 88, 32, 12, 12, 4, true, 2);
        end();
    }

    static void die(class_332 ctx, int x, int y) {
        begin(ctx);
        ctx.method_52706(EFFECT_BOX, x, y, 20, 20);
        end();
    }

    /** Указатель 7×4, центрируется по {@code cx}. */
    private static final class_2960 POINTER = class_2960.method_60655("votivefight", "textures/gui/pointer.png");

    static void pointer(class_332 ctx, int cx, int y) {
        begin(ctx);
        // Subtracting 3 centres the 7-pixel width on cx, leaving 3 pixels on each side.
        ctx.method_25290(POINTER, cx - 3, y, 0, 0, 7, 4, 7, 4);
        end();
    }

    static void outline(class_332 ctx, int x, int y, int w, int h, int c) {
        // Four 1-pixel rectangles just outside the area; the top and bottom span w+2 to cover the
        // corners, and the sides span only h.
        ctx.method_25294(x - 1, y - 1, x + w + 1, y, c);
        ctx.method_25294(x - 1, y + h, x + w + 1, y + h + 1, c);
        ctx.method_25294(x - 1, y, x, y + h, c);
        ctx.method_25294(x + w, y, x + w + 1, y + h, c);
    }

    /** Разделительная линия высотой 4 пикселя. */
    static void rule(class_332 ctx, int x1, int x2, int y) {
        // Widths under 2 pixels, including a reversed range, draw nothing.
        if (x2 - x1 < 2) {
            return;
        }
        begin(ctx);
        // Кусок атласа 4×4 растягивается на всю ширину.
        ctx.method_25293(ATLAS, x1, y, x2 - x1, 4, 32, 0, 4, 4, 256, 512);
        end();
    }

    // ----- Механика

    private static void begin(class_332 ctx) {
        // Must be paired with end(); every public drawing method here calls both around its
        // texture draws.
        ctx.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void end() {
        RenderSystem.disableBlend();
    }

    /**
     * Девять-сегментная отрисовка. {@code border} — ширина края в текстуре,
     * {@code divisor} — во сколько раз край на экране меньше, чем в текстуре.
     */
    private static void nine(class_332 ctx, int x, int y, int w, int h, int u, int v, int rw, int rh, int border,
                             boolean center, int divisor) {
        // Uses integer division, so border 8 with divisor 2 gives edge 4, and a 24×24 region has
        // an 8×8 centre. A 22×22 target then leaves a 14×14 inner area, over which edges and
        // centre are stretched.
        int edge = border / divisor;
        int cw = rw - 2 * border;
        int ch = rh - 2 * border;
        int iw = w - 2 * edge;
        int ih = h - 2 * edge;
        // A negative inner size draws nothing; a zero size draws only the four corners.
        if (iw < 0 || ih < 0) {
            return; // рамки не влезут — не рисуем
        }

        ctx.method_25293(ATLAS, x, y, edge, edge, u, v, border, border, 256, 512);
        ctx.method_25293(ATLAS, x + w - edge, y, edge, edge, u + rw - border, v, border, border, 256, 512);
        ctx.method_25293(ATLAS, x, y + h - edge, edge, edge, u, v + rh - border, border, border, 256, 512);
        ctx.method_25293(ATLAS, x + w - edge, y + h - edge, edge, edge, u + rw - border, v + rh - border, border,
                border, 256, 512);

        if (iw > 0) {
            ctx.method_25293(ATLAS, x + edge, y, iw, edge, u + border, v, cw, border, 256, 512);
            ctx.method_25293(ATLAS, x + edge, y + h - edge, iw, edge, u + border, v + rh - border, cw, border, 256,
                    512);
        }
        if (ih > 0) {
            ctx.method_25293(ATLAS, x, y + edge, edge, ih, u, v + border, border, ch, 256, 512);
            ctx.method_25293(ATLAS, x + w - edge, y + edge, edge, ih, u + rw - border, v + border, border, ch, 256, 512);
        }
        if (center && iw > 0 && ih > 0) {
            ctx.method_25293(ATLAS, x + edge, y + edge, iw, ih, u + border, v + border, cw, ch, 256, 512);
        }
    }

    /** Заливка области кусками 32×32 из атласа. */
    private static void tile(class_332 ctx, int x, int y, int w, int h, int fu, int fv) {
        // Partial tiles at the right and bottom are cropped, not scaled: w=70 gives pieces of 32,
        // 32 and 6.
        for (int ty = 0; ty < h; ty += 32) {
            for (int tx = 0; tx < w; tx += 32) {
                ctx.method_25290(ATLAS, x + tx, y + ty, fu, fv, Math.min(32, w - tx), Math.min(32, h - ty), 256, 512);
            }
        }
    }
}
