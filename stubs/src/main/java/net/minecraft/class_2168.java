// Stand-in for Minecraft's ServerCommandSource (only named through the absent integrated server).
package net.minecraft;

public final class class_2168 {
    private class_2168() {}
}
