// Stand-in for Minecraft's RenderPhase: named phases, no GL state.
package net.minecraft;

public class class_4668 {
    protected final String name;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        // The begin and end actions are ignored, whereas Minecraft's RenderPhase runs them before
        // and after drawing with the phase.
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Shader program phase (an emissive entity program). */
    protected static final class_5942 field_29414 = new class_5942("entity_translucent_emissive");
    /** Transparency phase (glint blending). */
    protected static final class_4685 field_21367 = new class_4685("glint_transparency");
    /** Write mask phase: colour only. */
    protected static final class_4686 field_21350 = new class_4686("color_mask");

    public static class class_5939 extends class_4668 {
        public class_5939(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class class_4683 extends class_5939 {
        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            // The blur and mipmap flags are ignored here.
            super("texture[" + id + "]");
        }
    }

    public static class class_5942 extends class_4668 {
        public class_5942(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class class_4685 extends class_4668 {
        public class_4685(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class class_4686 extends class_4668 {
        public class_4686(String name) {
            super(name, () -> {}, () -> {});
        }
    }
}
