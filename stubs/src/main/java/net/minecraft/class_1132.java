// Stand-in for Minecraft's IntegratedServer (never present: the game is joined to a remote server).
package net.minecraft;

public abstract class class_1132 {
    public abstract void execute(Runnable task);

    /** getCommandManager */
    public abstract class_2170 method_3734();

    /** getCommandSource */
    public abstract class_2168 method_3739();
}
