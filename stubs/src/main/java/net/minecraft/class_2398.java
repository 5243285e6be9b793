// Stand-in for Minecraft's ParticleTypes.
package net.minecraft;

public class class_2398 {
    /** POOF. */
    public static final class_2400 field_11203 = new class_2400();
    /** SWEEP_ATTACK. */
    public static final class_2400 field_11227 = new class_2400();
    /** CRIT. */
    public static final class_2400 field_11205 = new class_2400();
}
