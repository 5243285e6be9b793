// Stand-in for Sodium's LevelSlice: the world's blocks as the chunk mesher reads them.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public final class LevelSlice {
    private final class_1937 level;

    public LevelSlice(class_1937 level) {
        this.level = level;
    }

    public class_2680 getBlockState(int x, int y, int z) {
        return level.method_8320(new class_2338(x, y, z));
    }

    /** getBlockState(BlockPos): by the position's coordinates, as Sodium does. */
    public class_2680 method_8320(class_2338 pos) {
        return this.getBlockState(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
}
