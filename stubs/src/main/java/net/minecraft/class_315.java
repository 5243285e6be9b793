// Stand-in for Minecraft's GameOptions: the key bindings, the hidden-HUD flag and the perspective.
package net.minecraft;

public class class_315 {
    private static final class_3675.class_307 KEY = class_3675.class_307.field_1668;

    /** forward, left, back, right, jump, sneak */
    public final class_304 field_1894 = new class_304("key.forward", KEY, 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", KEY, 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", KEY, 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", KEY, 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", KEY, 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", KEY, 340, "key.categories.movement");
    /** inventory */
    public final class_304 field_1822 = new class_304("key.inventory", KEY, 69, "key.categories.inventory");
    /** attack (left mouse button) */
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0,
            "key.categories.gameplay");
    /** use (right mouse button) */
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1,
            "key.categories.gameplay");
    /** chat, command */
    public final class_304 field_1890 = new class_304("key.chat", KEY, 84, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", KEY, 47, "key.categories.multiplayer");
    /** togglePerspective (F5) */
    public final class_304 field_1824 = new class_304("key.togglePerspective", KEY, 294, "key.categories.misc");
    /** hotbarKeys 1..9 */
    public final class_304[] field_1852 = new class_304[9];
    /** allKeys (Fabric appends the mod's bindings). */
    public class_304[] field_1839;
    /** hudHidden (F1) */
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;

    /**
     * Unlike the game's GameOptions, which takes the client and an options file and loads the
     * saved settings, this stub reads no file, so every binding keeps the default key given here.
     */
    public class_315() {
        for (int i = 0; i < 9; i++) {
            field_1852[i] = new class_304("key.hotbar." + (i + 1), KEY, 49 + i, "key.categories.inventory");
        }
        // The game's list holds many more bindings than these twelve and the hotbar keys, such as
        // sprint, drop and screenshot.
        class_304[] base = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1822,
                field_1886, field_1904, field_1890, field_1845, field_1824};
        // Fabric adds the key bindings mods registered to the list (KeyBindingRegistryImpl in the game).
        java.util.List<class_304> mods =
                net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.registered();
        field_1839 = new class_304[base.length + 9 + mods.size()];
        System.arraycopy(base, 0, field_1839, 0, base.length);
        System.arraycopy(field_1852, 0, field_1839, base.length, 9);
        for (int i = 0; i < mods.size(); i++) field_1839[base.length + 9 + i] = mods.get(i);
    }

    /** getPerspective */
    public class_5498 method_31044() {
        return perspective;
    }

    /** setPerspective */
    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
}
