// Stand-in for Minecraft's ItemRenderer: every item has the flat "generated" model of a fully opaque 16x16 sprite.
package net.minecraft;

import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

public class class_918 {
    private static final float Z0 = 7.5f / 16f, Z1 = 8.5f / 16f;
    /** item/generated: FIXED turns the item half way round Y. */
    private static final class_809 GENERATED = new class_809(Map.of(class_811.field_4319,
        new class_804(new Vector3f(0f, 180f, 0f), new Vector3f(), new Vector3f(1f))));
    private static final List<class_777> QUADS = List.of(
        quad(class_2350.field_11043, 1, 0, Z0, 0, 0, Z0, 0, 1, Z0, 1, 1, Z0),
        quad(class_2350.field_11035, 0, 0, Z1, 1, 0, Z1, 1, 1, Z1, 0, 1, Z1),
        quad(class_2350.field_11036, 0, 1, Z0, 0, 1, Z1, 1, 1, Z1, 1, 1, Z0),
        quad(class_2350.field_11033, 0, 0, Z1, 0, 0, Z0, 1, 0, Z0, 1, 0, Z1),
        quad(class_2350.field_11039, 0, 0, Z0, 0, 0, Z1, 0, 1, Z1, 0, 1, Z0),
        quad(class_2350.field_11034, 1, 0, Z1, 1, 0, Z0, 1, 1, Z0, 1, 1, Z1));

    private static final class_1087 MODEL = new class_1087() {
        @Override
        public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
            // Generated item quads have no cull face: all of them are in the unculled list.
            return face == null ? QUADS : List.of();
        }

        @Override public boolean method_4713() { return false; }
        @Override public class_809 method_4709() { return GENERATED; }
    };

    /** getModel */
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return MODEL;
    }

    /** Four corners as x, y, z; 8 ints per vertex (position as float bits, colour, uv, light, normal). */
    private static class_777 quad(class_2350 face, float... c) {
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            data[i * 8] = Float.floatToRawIntBits(c[i * 3]);
            data[i * 8 + 1] = Float.floatToRawIntBits(c[i * 3 + 1]);
            data[i * 8 + 2] = Float.floatToRawIntBits(c[i * 3 + 2]);
            data[i * 8 + 3] = -1;
        }
        return new class_777(data, face);
    }
}
