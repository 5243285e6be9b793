// Stand-in for Minecraft's InteractionEntity: an invisible hit box of a given width and height.
package net.minecraft;

public class class_8150 extends class_1297 {
    public class_8150(class_1937 world, float width, float height) {
        super(world, width, height, height * 0.85F);
    }
}
