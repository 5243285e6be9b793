/*
 * Reads the static FightHeads.drawing flag at the head of the entity label renderer and cancels
 * the call whenever it is set, so portrait models draw without nametags.
 */
package ignis.fight.mixin;

import ignis.fight.FightHeads;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_897.class)
public abstract class EntityLabelMixin {
    /** While FightHeads draws its portrait head models, nametags are not
     *  drawn. */
    @Inject(method = "renderLabelIfPresent", at = @At("HEAD"), cancellable = true)
    private void votivefight$noLabelInPortrait(class_1297 entity, class_2561 text,
                                               class_4587 matrices,
                                               class_4597 vertexConsumers,
                                               int light, float tickDelta, CallbackInfo ci) {
        // The flag is global and checked on every label call, so while it stays true every nametag
        // in the world is skipped, not just those of portrait models.
        if (FightHeads.drawing) ci.cancel();
    }
}
