// Stand-in for Minecraft's NativeImage: a plain pixel array.
package net.minecraft;

/**
 * useStb is ignored and pixels sit in a Java array, not native memory as in Minecraft.
 */
public class class_1011 {
    private final int width, height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setColor (ABGR) */
    public void method_4305(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        pixels[x + y * width] = color;
    }
}
