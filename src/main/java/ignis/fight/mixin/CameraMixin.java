package ignis.fight.mixin;

import ignis.fight.FightCamera;
import ignis.fight.FightTactical;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the camera's own update, places it at the pose returned by the
 *  tactical view or, failing that, by FightCamera. The third-person flag
 *  is set so the player's own body is drawn when the pose calls for it. */
@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow private boolean field_18719;
    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected abstract void method_19322(class_243 pos);
    @Shadow public abstract class_243 method_19326();
    @Shadow public abstract float method_19330();
    @Shadow public abstract float method_19329();

    /**
     * At TAIL, vanilla has already computed its pose. What is set below replaces that pose for
     * this frame instead of being overwritten by it.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void votivefight$follow(class_1922 area, class_1297 focusedEntity,
                                    boolean thirdPerson, boolean inverseView,
                                    float tickDelta, CallbackInfo ci) {
        // The tactical view wins: when it returns a pose, FightCamera.update is not called this
        // frame.
        FightCamera.Pose tac = FightTactical.camera(tickDelta);
        if (tac != null) {
            method_19325(tac.yaw(), tac.pitch());
            method_19322(tac.pos());
            field_18719 = true; // tactical view always shows the player's body
            return;
        }
        // FightCamera starts from the vanilla pose computed above. Null means no override, so
        // vanilla's pose and third-person flag stand.
        FightCamera.Pose pose = FightCamera.update(area, method_19326(),
            method_19330(), method_19329(), tickDelta);
        if (pose == null) return;
        method_19325(pose.yaw(), pose.pitch());
        method_19322(pose.pos());
        field_18719 = FightCamera.showOwnBody(pose.pos());
    }
}
