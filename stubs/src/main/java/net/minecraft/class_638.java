// Stand-in for Minecraft's ClientWorld.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    /**
     * An empty registry manager; Minecraft's holds the game's dynamic registries.
     */
    private final class_5455 registries = new class_5455() {};

    /** addEntity: an entity with the same id is replaced. */
    public void method_53875(class_1297 entity) {
        entities.removeIf(e -> e.method_5628() == entity.method_5628());
        entities.add(entity);
    }

    /** getPlayers. */
    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities)
            if (e instanceof class_742 p && !p.method_31481()) out.add(p);
        return out;
    }

    /** setTimeOfDay. */
    public void method_8435(long time) { }

    /** setRainGradient. */
    public void method_8519(float v) { }

    /** setThunderGradient. */
    public void method_8496(float v) { }

    /** getRegistryManager. */
    public class_5455 method_30349() { return registries; }
}
