// Stand-in for Minecraft's WorldRenderer: nothing is drawn; light is full bright.
package net.minecraft;

public class class_761 {
    /** scheduleBlockRenders(minX, minY, minZ, maxX, maxY, maxZ): no chunk meshes to rebuild. */
    public void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /** getLightmapCoordinates(world, pos): there is no light engine; full sky and block light. */
    public static int method_23794(class_1922 world, class_2338 pos) {
        return 15 << 20 | 15 << 4;
    }
}
