// Stand-in for Minecraft's InventoryScreen (the player's inventory; drawing the entity is plain).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_490 extends class_437 {
    public class_490(class_1657 player) {
        super(class_2561.method_43470("Crafting"));
    }

    /**
     * drawEntity(context, x, y, size, translation, rotation, cameraRotation, entity): the entity renderer runs for the
     * GUI (a player's model is posed, the label path runs); nothing is painted.
     */
    public static void method_48472(class_332 context, float x, float y, float size, Vector3f translation,
            Quaternionf rotation, Quaternionf cameraRotation, class_1309 entity) {
        standin.Entities.gui(entity, class_310.method_1551().method_22940().method_23000());
    }
}
