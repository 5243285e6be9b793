// Stand-in for Minecraft's SoundManager: a played sound is printed.
package net.minecraft;

public class class_1144 {
    /** play */
    public void method_4873(class_1113 sound) {
        if (sound instanceof class_1109 s) standin.Out.line("sound " + s.id + " " + s.volume + " " + s.pitch);
    }
}
