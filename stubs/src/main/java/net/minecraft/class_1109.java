// Stand-in for Minecraft's PositionedSoundInstance.
package net.minecraft;

/**
 * Only id, volume and pitch are kept; the other arguments are ignored, unlike Minecraft.
 */
public class class_1109 implements class_1113 {
    /** What the sound manager prints. */
    public final class_2960 id;
    public final float volume, pitch;

    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
                      int repeatDelay, class_1113.class_1114 attenuationType, double x, double y, double z,
                      boolean relative) {
        this.id = id;
        this.volume = volume;
        this.pitch = pitch;
    }
}
