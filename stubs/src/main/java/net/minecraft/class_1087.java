// Stand-in for Minecraft's BakedModel.
package net.minecraft;

import java.util.List;

public interface class_1087 {
    /** getQuads */
    List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random);

    /** isBuiltin */
    boolean method_4713();

    /** getTransformation */
    class_809 method_4709();
}
