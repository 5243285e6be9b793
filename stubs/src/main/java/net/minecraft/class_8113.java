// Stand-in for Minecraft's DisplayEntity.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    private class_8229 renderState;

    protected class_8113(class_1937 world) {
        super(world, 0.0F, 0.0F, 0.0F);
    }

    /** getRenderState: null until the display has been given its state. */
    public class_8229 method_49777() { return renderState; }

    /** Sets the render state, as the server's tracked data does. */
    public void setRenderState(class_8229 state) { this.renderState = state; }

    /** Stand-in for DisplayEntity.AbstractInterpolator: a value at a tick delta. */
    public interface class_8227<T> {
        /** interpolate. */
        T method_48888(float delta);
    }

    /** Stand-in for DisplayEntity.RenderState: the transformation and the glow colour override. */
    public record class_8229(class_8227<class_4590> comp_1328, int comp_1333) {
    }

    /** Stand-in for DisplayEntity.ItemDisplayEntity. */
    public static class class_8122 extends class_8113 {
        private class_8228 data;

        public class_8122(class_1937 world) {
            super(world);
        }

        /** getData: null until the display has been given its item. */
        public class_8228 method_49782() { return data; }

        /** Sets the shown item, as the server's tracked data does. */
        public void setData(class_8228 data) { this.data = data; }

        /** Stand-in for ItemDisplayEntity.Data: the shown stack. */
        public record class_8228(class_1799 comp_1322) {
        }
    }
}
