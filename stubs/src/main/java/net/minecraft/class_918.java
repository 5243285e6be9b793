// Stand-in for Minecraft's ItemRenderer: every item has the flat opaque 16x16 "generated" model; bow and crossbow pick by vanilla's overrides.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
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

    /** A model override: the model picked when every predicate is at least its value (bow.json, crossbow.json). */
    private record Rule(String model, Map<String, Float> when) {}

    private static Rule over(String model, Object... when) {
        Map<String, Float> m = new LinkedHashMap<>();
        for (int i = 0; i < when.length; i += 2) m.put((String) when[i], ((Number) when[i + 1]).floatValue());
        return new Rule(model, m);
    }

    private static final Map<class_1792, List<Rule>> OVERRIDES = Map.of(
        class_1802.field_8102, List.of(over("bow_pulling_0", "pulling", 1), over("bow_pulling_1", "pulling", 1, "pull", 0.65),
            over("bow_pulling_2", "pulling", 1, "pull", 0.9)),
        class_1802.field_8399, List.of(over("crossbow_pulling_0", "pulling", 1),
            over("crossbow_pulling_1", "pulling", 1, "pull", 0.58), over("crossbow_pulling_2", "pulling", 1, "pull", 1),
            over("crossbow_arrow", "charged", 1), over("crossbow_firework", "charged", 1, "firework", 1)));

    /** A model by name (item/...), of the generated shape. */
    public record Named(String name) implements class_1087 {
        @Override
        public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
            return MODEL.method_4707(state, face, random);
        }

        @Override public boolean method_4713() { return false; }
        @Override public class_809 method_4709() { return GENERATED; }
    }

    private static final Map<String, Named> NAMED = new HashMap<>();

    /**
     * getModel: the item's model after its overrides (ModelOverrideList: the last override whose predicates all
     * reach their values; a predicate with no provider reads as negative infinity).
     */
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        List<Rule> list = OVERRIDES.get(stack.method_7909());
        if (list == null) return MODEL;
        class_638 cw = world instanceof class_638 c ? c : null;
        String pick = stack.method_7909().toString();
        for (Rule o : list) {
            boolean all = true;
            for (Map.Entry<String, Float> e : o.when().entrySet()) {
                class_1800 p = class_5272.method_27878(stack, class_2960.method_60656(e.getKey()));
                float v = p == null ? Float.NEGATIVE_INFINITY : p.call(stack, cw, entity, seed);
                if (v < e.getValue()) all = false;
            }
            if (all) pick = o.model();
        }
        return NAMED.computeIfAbsent("item/" + pick, Named::new);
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
