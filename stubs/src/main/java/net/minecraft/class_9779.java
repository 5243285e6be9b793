// Stand-in for Minecraft's RenderTickCounter: the partial tick of the frame being drawn.
package net.minecraft;

public class class_9779 {
    private final float tickDelta;

    public class_9779(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    /** getTickDelta(ignoreFreeze) */
    public float method_60637(boolean ignoreFreeze) {
        return tickDelta;
    }
}
