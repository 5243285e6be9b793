// Stand-in for Minecraft's BuiltBuffer: a plain record of what a buffer builder ended with.
package net.minecraft;

public record class_9801(class_293.class_5596 mode, class_293 format, int vertexCount) {
}
