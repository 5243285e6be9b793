// Stand-in for Minecraft's RenderLayer: a named layer; draws nothing.
package net.minecraft;

public class class_1921 extends class_4668 {
    public class_1921(String name, class_293 format, class_293.class_5596 mode, int expectedBufferSize,
                      boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
    }

    /** getEntityCutoutNoCull */
    public static class_1921 method_23578(class_2960 texture) {
        return method_24049("entity_cutout_no_cull[" + texture + "]", class_290.field_1580,
            class_293.class_5596.field_27382, 1536, true, false, null);
    }

    /** getEntityTranslucent */
    public static class_1921 method_23580(class_2960 texture) {
        return method_24049("entity_translucent[" + texture + "]", class_290.field_1580,
            class_293.class_5596.field_27382, 1536, true, true, null);
    }

    /** of */
    public static class_1921 method_24049(String name, class_293 format, class_293.class_5596 mode, int expectedBufferSize,
                                          boolean hasCrumbling, boolean translucent, class_4688 phases) {
        // Unlike Minecraft, whose layer sets up and tears down its phases' render state, this stub
        // ignores the phases and runs start and end actions that do nothing.
        return new class_1921(name, format, mode, expectedBufferSize, hasCrumbling, translucent, () -> {}, () -> {});
    }

    /** MultiPhaseParameters. */
    public static final class class_4688 {
        private class_4688() {
        }

        public static class_4689 method_23598() {
            return new class_4689();
        }

        /** Builder. */
        public static final class class_4689 {
            private class_4689() {
            }

            /**
             * Unlike Minecraft's builder, these steps ignore their argument.
             */
            public class_4689 method_34578(class_4668.class_5942 program) { return this; }
            public class_4689 method_34577(class_4668.class_5939 texture) { return this; }
            public class_4689 method_23615(class_4668.class_4685 transparency) { return this; }
            public class_4689 method_23616(class_4668.class_4686 writeMask) { return this; }

            public class_4688 method_23617(boolean affectsOutline) {
                return new class_4688();
            }
        }
    }
}
