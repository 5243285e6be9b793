package ignis.fight.mixin;

import ignis.fight.FightCamera;
import ignis.fight.FightTactical;

import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the keyboard input ticks: the tactical view drives the input
 *  itself; while the fight camera follows, all movement and jumping is
 *  zeroed so the player stands still. */
@Mixin(class_743.class)
public abstract class KeyboardInputMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void votivefight$hold(boolean slowDown, float slowDownFactor,
                                  CallbackInfo ci) {
        // The tactical drive replaces the hold entirely. The zeroing below never runs while
        // tactical is active.
        if (FightTactical.active()) { FightTactical.drive((class_744) (Object) this); return; }
        if (!FightCamera.isFollowing()) return;
        class_744 in = (class_744) (Object) this;
        // At TAIL, vanilla has already set these from the keys. Zeroing both movement axes and
        // every key flag overrides whatever was pressed this tick.
        in.field_3905 = 0f;
        in.field_3907 = 0f;
        in.field_3910 = false;
        in.field_3909 = false;
        in.field_3908 = false;
        in.field_3906 = false;
        in.field_3904 = false;
    }
}
