// Stand-in for Minecraft's SoundInstance.
package net.minecraft;

public interface class_1113 {
    /** createRandom */
    static class_5819 method_43221() {
        return class_5819.method_43049(System.nanoTime());
    }

    /** AttenuationType */
    enum class_1114 {
        /** NONE */
        field_5478
    }
}
