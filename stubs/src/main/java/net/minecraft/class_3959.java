// Stand-in for Minecraft's RaycastContext.
package net.minecraft;

public class class_3959 {
    final class_243 start;
    final class_243 end;
    private final class_242 fluid;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluid, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.fluid = fluid;
    }

    /** getBlockShape: the stand-in's blocks have one shape for collision, outline and camera. */
    public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
        return state.method_26220(world, pos);
    }

    /** getFluidShape. */
    public class_265 method_17749(class_3610 state, class_1922 world, class_2338 pos) {
        return fluid != class_242.field_1348 && !state.method_15769() ? state.shape : class_265.EMPTY;
    }

    /** Stand-in for RaycastContext.FluidHandling (NONE, ANY). */
    public enum class_242 {
        field_1348, field_1347
    }

    /** Stand-in for RaycastContext.ShapeType (COLLIDER, VISUAL). */
    public enum class_3960 {
        field_17558, field_23142
    }
}
