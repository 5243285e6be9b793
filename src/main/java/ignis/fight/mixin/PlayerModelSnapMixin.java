package ignis.fight.mixin;

import ignis.fight.FightHeads;
import ignis.fight.FightPortrait;
import ignis.fight.FightState;
import ignis.fight.fx.SpellFx;

import net.minecraft.class_1309;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs after the player model has set its angles. Portrait draws apply or
 *  capture the portrait pose; otherwise, during a fight or while spell
 *  effects are busy, the arm and body rotations are captured for SpellFx.
 *  High priority so this runs after other mixins' changes at the tail. */
@Mixin(value = class_591.class, priority = 2000)
public abstract class PlayerModelSnapMixin {
    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void votivefight$snap(class_1309 entity,
                                  float limbAngle, float limbDistance, float age,
                                  float headYaw, float headPitch, CallbackInfo ci) {
        // With no entity there is nothing to key a pose or capture by.
        if (entity == null) return;
        class_591<?> m = (class_591<?>) (Object) this;
        // Portrait draws return here, so they never feed SpellFx's captures and never overwrite a
        // world capture.
        if (FightHeads.drawing) {
            FightPortrait.applyOrCapture(entity.method_5667(), m);
            return;
        }
        // World draw: capture right arm, left arm and body while a fight is
        // on or spell effects are running.
        if (FightState.state != null || FightState.nearby != null
                || SpellFx.busy()) {
            // Captures are keyed per entity, so each player's arms are kept apart. Outside fights,
            // with no spell effects busy, nothing is captured.
            SpellFx.captureArms(entity.method_5667(),
                m.field_3401, m.field_27433, m.field_3391);
        }
    }
}
