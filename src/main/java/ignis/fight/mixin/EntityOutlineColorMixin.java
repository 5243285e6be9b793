package ignis.fight.mixin;

import ignis.fight.FightOutline;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Outline color override: entities FightOutline has a color for (non-zero)
 *  get that color; everything else passes through untouched. */
@Mixin(class_1297.class)
public abstract class EntityOutlineColorMixin {
    @Inject(method = "getTeamColorValue", at = @At("HEAD"), cancellable = true)
    private void votivefight$outlineColor(
            CallbackInfoReturnable<Integer> cir) {
        int c = FightOutline.color(
            (class_1297) (Object) this);
        // Zero is reserved for "no color". FightOutline cannot force pure black, and a zero keeps
        // the vanilla team color.
        if (c != 0) cir.setReturnValue(c);
    }
}
