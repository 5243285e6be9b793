// Stand-in for Fabric API's KeyBindingHelper.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> REGISTERED = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        if (REGISTERED.contains(keyBinding))
            throw new IllegalArgumentException("key binding registered twice");
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return keyBinding.field_1655;
    }

    /** The bindings mods registered, in order: the game's options add them to their key list. */
    public static List<class_304> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
