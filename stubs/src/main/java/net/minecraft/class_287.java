// Stand-in for Minecraft's BufferBuilder: accepts vertices, keeps only their count and brightest colour, draws nothing.
package net.minecraft;

public class class_287 implements class_4588 {
    private int vertices;
    /** The brightest colour channel given (0-255). */
    int bright;

    @Override public class_4588 method_22912(float x, float y, float z) { vertices++; return this; }
    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) {
        bright = Math.max(bright, Math.max(red, Math.max(green, blue)));
        return this;
    }

    int vertices() { return vertices; }
    @Override public class_4588 method_22913(float u, float v) { return this; }
    @Override public class_4588 method_60796(int u, int v) { return this; }
    @Override public class_4588 method_22921(int u, int v) { return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }

    /** end: the built buffer (it holds no vertex data). */
    public class_9801 method_60800() {
        return new class_9801();
    }
}
