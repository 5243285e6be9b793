// Stand-in for Minecraft's BakedQuad.
package net.minecraft;

/**
 * Lacks Minecraft's tint index, sprite and shade.
 */
public class class_777 {
    private final int[] vertexData;
    private final class_2350 face;

    public class_777(int[] vertexData, class_2350 face) {
        this.vertexData = vertexData;
        this.face = face;
    }

    /** getVertexData */
    public int[] method_3357() {
        return vertexData;
    }

    /** getFace */
    public class_2350 method_3358() {
        return face;
    }
}
