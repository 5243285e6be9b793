// Stand-in for Minecraft's Heightmap.
package net.minecraft;

public class class_2902 {
    /** Stand-in for Heightmap.Type (MOTION_BLOCKING_NO_LEAVES). */
    public enum class_2903 {
        field_13203
    }
}
