// Stand-in for Minecraft's AbstractTexture: there is no GL texture, so its filter setting changes nothing.
package net.minecraft;

public class class_1044 {
    /** setFilter */
    public void method_4527(boolean blur, boolean mipmap) {
    }
}
