// Stand-in for Minecraft's SimpleFramebuffer: its size and GL state, nothing is drawn.
package net.minecraft;

public class class_6367 extends class_276 {
    /** textureWidth, textureHeight */
    public int field_1482, field_1481;

    public class_6367(int width, int height, boolean useDepth, boolean getError) {
        field_1482 = width;
        field_1481 = height;
    }

    /** setTexFilter */
    public void method_58226(int filter) {
    }

    /** setClearColor */
    public void method_1236(float r, float g, float b, float a) {
    }

    /** clear */
    public void method_1230(boolean getError) {
    }

    /** delete */
    public void method_1238() {
    }

    /** getColorAttachment: the GL texture id (none here). */
    public int method_30277() {
        return 0;
    }
}
