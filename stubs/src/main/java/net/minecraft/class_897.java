// Stand-in for Minecraft's EntityRenderer.
package net.minecraft;

public class class_897<T extends class_1297> {
    /** renderLabelIfPresent: the name tag is drawn, printed as {@code label <text>}. */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers,
                               int light, float tickDelta) {
        standin.Out.line("label " + text.getString());
    }
}
