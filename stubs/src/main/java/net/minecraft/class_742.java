// Stand-in for Minecraft's AbstractClientPlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** getSkinTextures: the default skin for this player's UUID (no skins are downloaded). */
    public class_8685 method_52814() { return class_1068.method_4648(method_5667()); }
}
