// Stand-in for the Freecam mod: its toggle key (F4) moves the camera off the player onto a free camera entity.
package net.xolt.freecam;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public class Freecam implements ClientModInitializer {
    private static boolean enabled;
    private static class_304 toggle;

    public static boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onInitializeClient() {
        toggle = KeyBindingHelper.registerKeyBinding(new class_304("key.freecam.toggle", class_3675.class_307.field_1668,
                293, "category.freecam.freecam"));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (toggle.method_1436()) toggle(mc);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> enabled = false);
    }

    /** The camera goes to a free camera entity at the player's eyes, or back to the player. */
    private static void toggle(class_310 mc) {
        if (mc.field_1724 == null) return;
        enabled = !enabled;
        if (enabled) {
            class_1297 cam = new class_1297(mc.field_1687, 0.6F, 1.8F, 1.62F);
            cam.method_5808(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                    mc.field_1724.method_36454(), mc.field_1724.method_36455());
            mc.field_1719 = cam;
        } else {
            mc.field_1719 = mc.field_1724;
        }
    }
}
