// Stand-in for Minecraft's SkinTextures: the skin texture and arm model of a player.
package net.minecraft;

public record class_8685(class_2960 comp_1626, boolean slim) {
}
