// Stand-in for Minecraft's VertexFormats.
package net.minecraft;

public class class_290 {
    public static final class_293 field_1592 = new class_293("position");
    public static final class_293 field_1580 = new class_293("entity");
    public static final class_293 field_1585 = new class_293("position_texture");
}
