// Stand-in for Minecraft's DrawContext: records each draw in the frame list and paints it into the frame image.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_332 {
    /** Framebuffer size in pixels; the GUI is drawn at scale {@link #GUI_SCALE}. */
    public static final int WIDTH = 1920, HEIGHT = 1080, GUI_SCALE = 2;

    /**
     * One recorded draw, in GUI coordinates after the matrix stack: kind is "text", "fill", "texture" (text = texture
     * id), "item" (text = item name; its count is a "text"), "skin" or "hover" (text = the hover text). x, y is the
     * top-left corner, w, h the size (for text: its width and 9 px line height, both scaled), color is ARGB.
     */
    public record Op(String kind, String text, float x, float y, float w, float h, int color) {
        @Override
        public String toString() {
            return kind + " \"" + text + "\" " + x + " " + y + " " + w + "x" + h + " #" + Integer.toHexString(color);
        }
    }

    /** The draws of the current frame, in order. */
    public static final List<Op> FRAME = new ArrayList<>();
    /** The frame image (the framebuffer), painted as the draws are recorded. */
    public static final BufferedImage IMAGE = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);

    /** Starts a frame: forgets the recorded draws and clears the image to black. */
    public static synchronized void beginFrame() {
        FRAME.clear();
        Graphics2D g = IMAGE.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
    }

    /** The texts drawn this frame with their GUI positions. */
    public static synchronized List<Op> texts() {
        List<Op> out = new ArrayList<>();
        for (Op op : FRAME) if (op.kind().equals("text")) out.add(op);
        return out;
    }

    private final class_4587 matrices = new class_4587();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
    }

    public class_4587 method_51448() {
        return matrices;
    }

    /** Draws what is batched; everything is drawn at once here. */
    public void method_51452() {
    }

    public void method_51422(float red, float green, float blue, float alpha) {
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        rect("fill", null, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    public void method_52706(class_2960 texture, int x, int y, int width, int height) {
        texture(texture, x, y, width, height);
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        texture(texture, x, y, width, height);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        texture(texture, x, y, width, height);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        text(text, x, y, color, shadow);
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960()) return;
        rect("item", stack.method_7964().getString(), x, y, x + 16, y + 16, 0xFF8B8B8B);
    }

    /** The stack count in the slot's corner, when it is not 1. */
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960() || stack.method_7947() == 1) return;
        String count = String.valueOf(stack.method_7947());
        text(count, x + 19 - 2 - textRenderer.method_1727(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    /** The tooltip of a style's hover event at the mouse. */
    public void method_51441(class_327 textRenderer, class_2583 style, int x, int y) {
        if (style == null || style.method_10969() == null) return;
        class_2561 t = style.method_10969().text;
        String s = t == null ? "" : t.getString();
        rect("hover", s, x + 12, y - 12, x + 12 + textRenderer.method_1727(s) + 6, y - 12 + 9 + 6, 0xF0100010);
    }

    /** A player's face from their skin (PlayerSkinDrawer). */
    void skin(int x, int y, int size) {
        rect("skin", null, x, y, x + size, y + size, 0xFF8B8B8B);
    }

    // ---------------------------------------------------------------- recording and painting

    private void texture(class_2960 id, int x, int y, int w, int h) {
        float[] c = com.mojang.blaze3d.systems.RenderSystem.getShaderColor();
        int a = Math.round(c[3] * 255), r = Math.round(c[0] * 0x8B), g = Math.round(c[1] * 0x8B), b = Math.round(c[2] * 0x8B);
        rect("texture", String.valueOf(id), x, y, x + w, y + h, (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Records and paints a rectangle given in local coordinates, through the current matrix. */
    private void rect(String kind, String text, float x1, float y1, float x2, float y2, int color) {
        Matrix4f m = matrices.method_23760().method_23761();
        Vector3f[] p = {
                m.transformPosition(x1, y1, 0, new Vector3f()), m.transformPosition(x2, y1, 0, new Vector3f()),
                m.transformPosition(x2, y2, 0, new Vector3f()), m.transformPosition(x1, y2, 0, new Vector3f()) };
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Path2D.Float path = new Path2D.Float();
        for (int i = 0; i < 4; i++) {
            minX = Math.min(minX, p[i].x); maxX = Math.max(maxX, p[i].x);
            minY = Math.min(minY, p[i].y); maxY = Math.max(maxY, p[i].y);
            if (i == 0) path.moveTo(p[i].x * GUI_SCALE, p[i].y * GUI_SCALE);
            else path.lineTo(p[i].x * GUI_SCALE, p[i].y * GUI_SCALE);
        }
        path.closePath();
        synchronized (class_332.class) {
            FRAME.add(new Op(kind, text, minX, minY, maxX - minX, maxY - minY, color));
            Graphics2D g = IMAGE.createGraphics();
            g.setColor(new Color(color, true));
            g.fill(path);
            g.dispose();
        }
    }

    /** Records and paints a text line at a local position, through the current matrix. */
    private void text(String s, float x, float y, int color, boolean shadow) {
        // As in the game, a colour with (almost) no alpha is drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Matrix4f m = matrices.method_23760().method_23761();
        Vector3f at = m.transformPosition(x, y, 0, new Vector3f());
        Vector3f ax = m.transformDirection(1, 0, 0, new Vector3f());
        Vector3f ay = m.transformDirection(0, 1, 0, new Vector3f());
        float sx = (float) Math.hypot(ax.x, ax.y), sy = (float) Math.hypot(ay.x, ay.y);
        int width = class_327.width(s);
        synchronized (class_332.class) {
            FRAME.add(new Op("text", s, at.x, at.y, width * sx, class_327.HEIGHT * sy, color));
            Graphics2D g = IMAGE.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // GUI to pixels, then the matrix's linear part, then the glyph cell (6x9 GUI px).
                g.transform(new AffineTransform(ax.x * GUI_SCALE, ax.y * GUI_SCALE, ay.x * GUI_SCALE, ay.y * GUI_SCALE,
                        at.x * GUI_SCALE, at.y * GUI_SCALE));
                g.setFont(FONT);
                s = s.replaceAll("\u00a7.", "");
                if (shadow) {
                    int sc = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
                    g.setColor(new Color(sc, true));
                    g.drawString(s, 1f, 8f);
                }
                g.setColor(new Color(color, true));
                g.drawString(s, 0f, 7f);
            } catch (Throwable t) {
                // No font to be had: a box per line stands for the text.
                g.setColor(new Color(color, true));
                g.fillRect(0, 1, width, 7);
            } finally {
                g.dispose();
            }
        }
    }

    /** A monospaced font whose advance is 6 units at size 10 (DejaVu Sans Mono: 0.602 em). */
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
}
