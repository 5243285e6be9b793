// Stand-in for Minecraft's MatrixStack.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.add(new class_4665(new Matrix4f(), new Matrix3f())); }

    /** push. */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** pop. */
    public void method_22909() { stack.removeLast(); }

    /** peek. */
    public class_4665 method_23760() { return stack.getLast(); }

    /** translate(double x, y, z). */
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    /** translate(x, y, z). */
    public void method_46416(float x, float y, float z) { stack.getLast().position.translate(x, y, z); }

    /** scale(x, y, z): normals get the inverse scale, or only the sign flip for a uniform scale. */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.position.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0 || y < 0 || z < 0) top.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            top.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    /** multiply(quaternion). */
    public void method_22907(Quaternionf q) {
        class_4665 top = stack.getLast();
        top.position.rotate(q);
        top.normal.rotate(q);
    }

    /** Stand-in for MatrixStack.Entry. */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** getPositionMatrix. */
        public Matrix4f method_23761() { return position; }

        /** getNormalMatrix. */
        public Matrix3f method_23762() { return normal; }
    }
}
