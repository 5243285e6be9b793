// Stand-in for Minecraft's Direction.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0, class_2351.field_11052),
    field_11036(0, 1, 0, class_2351.field_11052),
    field_11043(0, 0, -1, class_2351.field_11051),
    field_11035(0, 0, 1, class_2351.field_11051),
    field_11039(-1, 0, 0, class_2351.field_11048),
    field_11034(1, 0, 0, class_2351.field_11048);

    final int dx;
    final int dy;
    final int dz;
    private final class_2351 axis;

    class_2350(int dx, int dy, int dz, class_2351 axis) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.axis = axis;
    }

    /** getAxis. */
    public class_2351 method_10166() { return axis; }

    /** Stand-in for Direction.Axis. */
    public enum class_2351 {
        field_11048, field_11052, field_11051;

        /** isHorizontal. */
        public boolean method_10179() { return this != field_11052; }
    }
}
