// Stand-in for Minecraft's AbstractClientPlayerEntity (with EmoteCraft's IEmotePlayerEntity, which EmoteCraft mixes in).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 implements io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity {
    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** getSkinTextures: the default skin for this player's UUID (no skins are downloaded). */
    public class_8685 method_52814() { return class_1068.method_4648(method_5667()); }
}
