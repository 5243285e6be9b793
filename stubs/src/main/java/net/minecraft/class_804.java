// Stand-in for Minecraft's Transformation (model display transform, degrees).
package net.minecraft;

import org.joml.Vector3f;

public class class_804 {
    /** rotation, translation, scale */
    public final Vector3f field_4287, field_4286, field_4285;

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        field_4287 = new Vector3f(rotation);
        field_4286 = new Vector3f(translation);
        field_4285 = new Vector3f(scale);
    }
}
