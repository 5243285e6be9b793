// Stand-in for Minecraft's BlockState.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;
    private final class_265 shape;
    final class_3610 fluid;

    /**
     * Shape is fixed per state here; Minecraft's getCollisionShape may use world and position.
     */
    class_2680(class_2248 block, class_265 shape, class_3610 fluid) {
        this.block = block;
        this.shape = shape;
        this.fluid = fluid;
    }

    /** getCollisionShape. */
    public class_265 method_26220(class_1922 world, class_2338 pos) { return shape; }

    /** isAir. */
    public boolean method_26215() { return block == class_2246.field_10124; }

    @Override
    public String toString() { return block.toString(); }
}
