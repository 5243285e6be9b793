// Stand-in for Minecraft's VertexFormats.
package net.minecraft;

public class class_290 {
    /** POSITION. */
    public static final class_293 field_1592 = new class_293();
    /** ENTITY. */
    public static final class_293 field_1580 = new class_293();
    /** POSITION_TEXTURE. */
    public static final class_293 field_1585 = new class_293();
}
