package ignis.fight.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import ignis.fight.FightTactical;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Makes Sodium's level slice report air for blocks FightTactical cuts away,
 *  so they are left out of the chunk meshes it builds. @Pseudo/require=0/
 *  remap=false: if Sodium or these methods are missing, nothing is applied. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class SodiumSliceCutMixin {

    // Coordinate read: cut blocks come back as air while cutting is on.
    @ModifyReturnValue(
        method = "getBlockState(III)Lnet/minecraft/class_2680;",
        at = @At("RETURN"), require = 0, remap = false)
    private class_2680 votivefight$cut(class_2680 original,
            @Local(ordinal = 0, argsOnly = true) int x,
            @Local(ordinal = 1, argsOnly = true) int y,
            @Local(ordinal = 2, argsOnly = true) int z) {
        // CUT is checked first, so cut() is never called while cutting is off. Cut blocks become
        // air's default state and drop out of the mesh.
        return FightTactical.CUT
            && FightTactical.cut(x, y, z)
            ? class_2246.field_10124.method_9564() : original;
    }

    // Block-position read: same cut, by the position's coordinates.
    @ModifyReturnValue(
        method = "method_8320(Lnet/minecraft/class_2338;)Lnet/minecraft/class_2680;",
        at = @At("RETURN"), require = 0, remap = false)
    private class_2680 votivefight$cutPos(class_2680 original,
            @Local(argsOnly = true) class_2338 pos) {
        // Same test by the position's x, y and z. Keep this in step with the coordinate overload,
        // or a mesh could see a block through one read and air through the other.
        return FightTactical.CUT
            && FightTactical.cut(pos.method_10263(),
                pos.method_10264(), pos.method_10260())
            ? class_2246.field_10124.method_9564() : original;
    }
}
