// Stand-in for Minecraft's WorldRenderer: nothing is drawn; light is full bright; scheduled areas are re-meshed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;

public class class_761 {
    private final List<int[]> scheduled = new ArrayList<>();

    /** scheduleBlockRenders(minX, minY, minZ, maxX, maxY, maxZ): the area is re-meshed on the next frame. */
    public void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        scheduled.add(new int[]{minX, minY, minZ, maxX, maxY, maxZ});
    }

    /**
     * The game, each frame: the scheduled areas are meshed from Sodium's LevelSlice (a face is kept where the
     * neighbour is air); printed as {@code mesh <area>: <blocks with a face> blocks, <faces> faces}.
     */
    public void meshScheduled(class_1937 world) {
        if (scheduled.isEmpty() || world == null) return;
        LevelSlice slice = new LevelSlice(world);
        for (int[] a : List.copyOf(scheduled)) {
            int blocks = 0, faces = 0;
            for (int x = a[0]; x <= a[3]; x++)
                for (int y = a[1]; y <= a[4]; y++)
                    for (int z = a[2]; z <= a[5]; z++) {
                        if (slice.getBlockState(x, y, z).method_26215()) continue;
                        int f = 0;
                        for (class_2350 d : class_2350.values())
                            if (slice.method_8320(new class_2338(x + d.dx, y + d.dy, z + d.dz)).method_26215()) f++;
                        if (f > 0) blocks++;
                        faces += f;
                    }
            standin.Out.line("mesh " + a[0] + " " + a[1] + " " + a[2] + " " + a[3] + " " + a[4] + " " + a[5] + ": "
                    + blocks + " blocks, " + faces + " faces");
        }
        scheduled.clear();
    }

    /** getLightmapCoordinates(world, pos): there is no light engine; full sky and block light. */
    public static int method_23794(class_1922 world, class_2338 pos) {
        return 15 << 20 | 15 << 4;
    }
}
