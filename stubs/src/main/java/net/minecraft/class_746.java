// Stand-in for Minecraft's ClientPlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** input: the movement keys read each tick. */
    public class_744 field_3913;
    /** nauseaIntensity. */
    public float field_44911;
    /** prevNauseaIntensity. */
    public float field_44912;

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
