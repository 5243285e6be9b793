// Stand-in for Minecraft's VertexSorting.
package net.minecraft;

public interface class_8251 {
    class_8251 field_43361 = new class_8251() {
        @Override public String toString() { return "BY_Z"; }
    };
}
