// Stand-in for Minecraft's AbstractTexture: only its filter state.
package net.minecraft;

public class class_1044 {
    protected boolean blur, mipmap;

    /** setFilter */
    public void method_4527(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
