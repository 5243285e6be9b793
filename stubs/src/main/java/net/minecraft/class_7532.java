// Stand-in for Minecraft's PlayerSkinDrawer: a face is a grey square.
package net.minecraft;

public class class_7532 {
    /** draw(context, skin textures, x, y, size) */
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
        context.skin(x, y, size);
    }
}
