package ignis.fight.mixin;

import com.votive.oblik.sense.SenseClientState;

import ignis.fight.FightHud;

import java.lang.reflect.Method;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the fight's side HUD is active, oblik's Sense HUD is not drawn and
 *  takes no clicks or scrolls. Only its world names are still drawn, through
 *  reflection, while sense is on. @Pseudo/require=0/remap=false: a missing
 *  oblik applies nothing; a failed reflective lookup only loses the names. */
@Pseudo
@Mixin(targets = "com.votive.oblik.sense.SenseHud", remap = false)
public abstract class SenseHudHideMixin {
    /**
     * Lookup cache. looked is set before the lookup, so a failed lookup is never retried. A null
     * method from then on means names stay off.
     */
    private static Method votivefight$names;
    private static boolean votivefight$looked;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private static void votivefight$hide(
            class_332 context, float tickDelta,
            CallbackInfo ci) {
        if (!FightHud.sideActive()) return;
        // Cancelled before any name work, so the Sense HUD body never draws while the side HUD is
        // active, even if the names fail.
        ci.cancel();
        try {
            // Names only, and only while sense is on; the method is looked up once.
            if (!SenseClientState.withSense
                    || !SenseClientState.senseEnabled)
                return;
            if (!votivefight$looked) {
                votivefight$looked = true;
                votivefight$names = Class.forName(
                        "com.votive.oblik.sense.SenseHud")
                    .getDeclaredMethod("renderWorldNamesAsHud",
                        class_332.class,
                        int.class, int.class);
                // Any failure here, lookup or access, goes to the catch and switches names off for
                // good.
                votivefight$names.setAccessible(true);
            }
            if (votivefight$names == null) return;
            class_1041 w = class_310.method_1551().method_22683();
            // A static method, hence the null receiver. The window's two dimensions are read fresh
            // each frame, so resizes carry through.
            votivefight$names.invoke(null, context,
                w.method_4486(), w.method_4502());
        } catch (Throwable t) {
            votivefight$names = null; // names stay off from here on
        }
    }

    @Inject(method = "handleClick", at = @At("HEAD"),
            cancellable = true, require = 0, remap = false)
    private static void votivefight$noClick(double mouseX, double mouseY,
            int button, CallbackInfoReturnable<Boolean> cir) {
        // Returns false without running oblik's handler, so the Sense HUD consumes no clicks while
        // hidden.
        if (FightHud.sideActive()) cir.setReturnValue(false);
    }

    @Inject(method = "handleScroll", at = @At("HEAD"),
            cancellable = true, require = 0, remap = false)
    private static void votivefight$noScroll(double delta,
            CallbackInfoReturnable<Boolean> cir) {
        // Same as clicks: scrolls are reported unhandled and oblik's handler never runs.
        if (FightHud.sideActive()) cir.setReturnValue(false);
    }
}
