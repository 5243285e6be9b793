// Stand-in for Minecraft's AffineTransformation.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_4590 {
    private final Matrix4f matrix;

    /**
     * Only the matrix is kept; nothing is decomposed, unlike Minecraft's.
     */
    public class_4590(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    /** getMatrix */
    public Matrix4f method_22936() {
        return new Matrix4f(matrix);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_4590 t && matrix.equals(t.matrix);
    }

    @Override
    public int hashCode() {
        return matrix.hashCode();
    }
}
