// Stand-in for Minecraft's FluidState.
package net.minecraft;

import java.util.List;

public class class_3610 {
    static final class_3610 EMPTY = new class_3610(class_265.EMPTY);
    /** A still water source: its shape is 8/9 of a block high. */
    static final class_3610 WATER = new class_3610(new class_265(List.of(new class_238(0, 0, 0, 1, 8.0 / 9.0, 1))));

    final class_265 shape;

    private class_3610(class_265 shape) { this.shape = shape; }

    /** isEmpty. */
    public boolean method_15769() { return this == EMPTY; }
}
