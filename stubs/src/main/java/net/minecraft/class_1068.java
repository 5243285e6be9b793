// Stand-in for Minecraft's DefaultSkinHelper.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private class_1068() {
    }

    /** getSkinTextures(UUID): one of the default skins, chosen by the UUID's hash (slim or wide). */
    public static class_8685 method_4648(UUID uuid) {
        int i = Math.floorMod(uuid.hashCode(), NAMES.length * 2);
        boolean slim = i < NAMES.length;
        String name = NAMES[i % NAMES.length];
        return new class_8685(class_2960.method_60656("textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png"), slim);
    }
}
