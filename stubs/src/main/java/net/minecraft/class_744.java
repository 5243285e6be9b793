// Stand-in for Minecraft's Input: the movement the player takes each tick.
package net.minecraft;

public class class_744 {
    /** movementSideways (left positive), movementForward (forward positive) */
    public float field_3907;
    public float field_3905;
    /** pressingForward, pressingBack, pressingLeft, pressingRight */
    public boolean field_3910;
    public boolean field_3909;
    public boolean field_3908;
    public boolean field_3906;
    /** jumping, sneaking */
    public boolean field_3904;
    public boolean field_3903;

    /** tick(slowDown, slowDownFactor) */
    public void method_225(boolean slowDown, float slowDownFactor) {
    }
}
