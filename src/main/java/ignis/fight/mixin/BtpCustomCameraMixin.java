package ignis.fight.mixin;

import ignis.fight.FightCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stands BTP's custom camera down (movement input, player turn and tick)
 *  while FightCamera asks for quiet.
 *  @Pseudo + require=0: if BTP is missing or these hooks are gone, the
 *  mixin applies nothing and BTP keeps its stock behaviour — no crash. */
@Pseudo
@Mixin(targets = "io.socol.betterthirdperson.api.CustomCamera", remap = false)
public abstract class BtpCustomCameraMixin {
    /**
     * Cancelling at HEAD skips the whole BTP method. When btpQuiet() is false, BTP runs unchanged.
     */
    @Inject(method = "handleMovementInputs", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void votivefight$movement(CallbackInfo ci) {
        if (FightCamera.btpQuiet()) ci.cancel();
    }

    @Inject(method = "handlePlayerTurn", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void votivefight$turn(CallbackInfo ci) {
        if (FightCamera.btpQuiet()) ci.cancel();
    }

    /**
     * Tick is skipped as well, so no BTP camera step runs at all while quiet, not just its input
     * handling.
     */
    @Inject(method = "tick", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void votivefight$tick(CallbackInfo ci) {
        if (FightCamera.btpQuiet()) ci.cancel();
    }
}
