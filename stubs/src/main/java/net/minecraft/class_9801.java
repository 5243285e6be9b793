// Stand-in for Minecraft's BuiltBuffer: holds nothing (the stand-in keeps no vertex data).
package net.minecraft;

public record class_9801() {
}
