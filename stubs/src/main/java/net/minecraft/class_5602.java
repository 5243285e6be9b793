// Stand-in for Minecraft's EntityModelLayers.
package net.minecraft;

public class class_5602 {
    /** TRIDENT. */
    public static final class_5601 field_27668 = new class_5601();
}
