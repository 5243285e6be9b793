// Stand-in for Minecraft's VertexConsumerProvider.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Immediate: hands out buffer builders that drop what they are given; each draw notes what every layer got. */
    class class_4598 implements class_4597 {
        private final java.util.Map<String, java.util.List<class_287>> pending = new java.util.LinkedHashMap<>();
        private java.util.Map<String, int[]> drawn = java.util.Map.of();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            class_287 b = new class_287();
            pending.computeIfAbsent(layer.name, n -> new java.util.ArrayList<>()).add(b);
            return b;
        }

        /** draw: the batches end; what each layer got is kept until the next draw. */
        public void method_22993() {
            java.util.Map<String, int[]> m = new java.util.LinkedHashMap<>();
            pending.forEach((name, list) -> {
                int[] v = m.computeIfAbsent(name, n -> new int[2]);
                for (class_287 b : list) {
                    v[0] += b.vertices();
                    v[1] = Math.max(v[1], b.bright);
                }
            });
            drawn = m;
            pending.clear();
        }

        /** What the last draw got per layer name: {vertices, brightest colour channel 0-255}. */
        public java.util.Map<String, int[]> drawn() {
            return drawn;
        }
    }
}
