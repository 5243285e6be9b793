// Stand-in for Minecraft's ModelTransformation.
package net.minecraft;

import java.util.Map;

public class class_809 {
    private final Map<class_811, class_804> transforms;

    public class_809(Map<class_811, class_804> transforms) {
        this.transforms = transforms;
    }

    /** getTransformation */
    public class_804 method_3503(class_811 mode) {
        class_804 t = transforms.get(mode);
        // A fresh identity each call; Minecraft's shares one.
        return t != null ? t : new class_804(new org.joml.Vector3f(), new org.joml.Vector3f(), new org.joml.Vector3f(1f));
    }
}
