// Stand-in for Minecraft's CommandManager (only named through the absent integrated server).
package net.minecraft;

public abstract class class_2170 {
    /** executeWithPrefix(source, command) */
    public abstract void method_44252(class_2168 source, String command);
}
