package ignis.fight.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import ignis.fight.FightBar;
import ignis.fight.FightCamera;
import ignis.fight.FightTactical;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** HUD adjustments for fights: chat and the overlay message are lifted by
 *  FightBar's amounts, the held-item name is hidden during a fight, and the
 *  crosshair is hidden while the fight or tactical camera is in control. */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    /** Draws the chat shifted up by FightBar.chatLift(), if positive. */
    @WrapMethod(method = "renderChat")
    private void votivefight$chatUp(class_332 context,
                                    class_9779 tickCounter,
                                    Operation<Void> original) {
        float lift = FightBar.chatLift();
        // A zero or negative lift takes the plain path, so the matrix stack is not touched when
        // nothing is lifted.
        if (lift <= 0f) {
            original.call(context, tickCounter);
            return;
        }
        context.method_51448().method_22903();
        // Negative Y moves up on screen. For example, a lift of 20 draws the chat 20 GUI units
        // higher.
        context.method_51448().method_46416(0f, -lift, 0f);
        // The pop is in finally so the stack stays balanced for the rest of the HUD even if the
        // original throws.
        try {
            original.call(context, tickCounter);
        } finally {
            context.method_51448().method_22909();
        }
    }

    /** Draws the overlay message shifted up by FightBar.overlayLift(), if
     *  positive. */
    @WrapMethod(method = "renderOverlayMessage")
    private void votivefight$overlayUp(class_332 context,
                                        class_9779 tickCounter,
                                        Operation<Void> original) {
        // Same push, translate and pop pattern as the chat, with its own lift amount.
        float lift = FightBar.overlayLift();
        if (lift <= 0f) {
            original.call(context, tickCounter);
            return;
        }
        context.method_51448().method_22903();
        context.method_51448().method_46416(0f, -lift, 0f);
        try {
            original.call(context, tickCounter);
        } finally {
            context.method_51448().method_22909();
        }
    }

    /** The held-item name stays hidden for the whole fight. */
    @Inject(method = "renderHeldItemTooltip", at = @At("HEAD"),
            cancellable = true)
    private void votivefight$noItemName(class_332 context,
                                        CallbackInfo ci) {
        if (FightBar.inFight()) ci.cancel();
    }

    /** No crosshair while the fight camera overrides the view or the
     *  tactical view is active. */
    @Inject(method = "renderCrosshair", at = @At("HEAD"), cancellable = true)
    private void votivefight$noCrosshair(class_332 context,
                                          class_9779 tickCounter,
                                          CallbackInfo ci) {
        // Either condition hides the crosshair. It returns only once both are false.
        if (FightCamera.isOverriding() || FightTactical.active()) ci.cancel();
    }
}
