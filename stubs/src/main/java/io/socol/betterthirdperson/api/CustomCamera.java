// Stand-in for Better Third Person's CustomCamera: in third person the mouse turns the camera, and the player turns to walk where the keys point.
package io.socol.betterthirdperson.api;

import net.minecraft.class_1297;
import net.minecraft.class_744;

public class CustomCamera {
    private final class_1297 player;
    /** The camera's own turn, apart from the player's. */
    private float yaw, pitch;
    /** Where the keys point the player this tick (NaN: no movement). */
    private float heading = Float.NaN;

    public CustomCamera(class_1297 player) {
        this.player = player;
        this.yaw = player.method_36454();
    }

    /** After the keyboard input: movement is taken relative to the camera and becomes a walk straight ahead. */
    public void handleMovementInputs(class_744 input) {
        float f = input.field_3905, s = input.field_3907;
        if (f == 0 && s == 0) {
            heading = Float.NaN;
            return;
        }
        double r = Math.toRadians(yaw);
        double dx = s * Math.cos(r) - f * Math.sin(r), dz = f * Math.cos(r) + s * Math.sin(r);
        heading = (float) Math.toDegrees(Math.atan2(-dx, dz));
        input.field_3905 = (float) Math.min(1, Math.hypot(f, s));
        input.field_3907 = 0;
    }

    /** The mouse turns the camera, not the player. */
    public void handlePlayerTurn(double dx, double dy) {
        yaw += (float) dx * 0.15F;
        pitch = Math.max(-90F, Math.min(90F, pitch + (float) dy * 0.15F));
    }

    /** Each tick: the player is turned to where the keys point. */
    public void tick() {
        if (!Float.isNaN(heading)) player.method_36456(heading);
    }
}
