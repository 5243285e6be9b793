// Stand-in for Minecraft's ShaderProgram (there are no shaders; only named as a type).
package net.minecraft;

public class class_5944 {
}
