// Stand-in for Minecraft's Window: 1920x1080 framebuffer, GUI scale 2 (scaled 960x540), no real window.
package net.minecraft;

public class class_1041 {
    private final int width = 1920;
    private final int height = 1080;
    private final double scaleFactor = 2.0;

    /** getHandle: there is no native window; a fixed non-zero handle. */
    public long method_4490() { return 1L; }

    /** getWidth, getHeight (window size in screen pixels) */
    public int method_4480() { return width; }
    public int method_4507() { return height; }

    /** getFramebufferWidth, getFramebufferHeight */
    public int method_4489() { return width; }
    public int method_4506() { return height; }

    /** getScaleFactor */
    public double method_4495() { return scaleFactor; }

    /** getScaledWidth, getScaledHeight: ceil(framebuffer / scale) as Minecraft computes it. */
    public int method_4486() {
        int w = (int) (width / scaleFactor);
        return width / scaleFactor > w ? w + 1 : w;
    }

    public int method_4502() {
        int h = (int) (height / scaleFactor);
        return height / scaleFactor > h ? h + 1 : h;
    }
}
