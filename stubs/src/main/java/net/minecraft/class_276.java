// Stand-in for Minecraft's Framebuffer (the main one; the frame image itself is DrawContext's).
package net.minecraft;

public class class_276 {
    /** beginWrite(setViewport): no GL here. */
    public void method_1235(boolean setViewport) {
    }
}
