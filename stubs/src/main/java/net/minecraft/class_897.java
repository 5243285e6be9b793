// Stand-in for Minecraft's EntityRenderer.
package net.minecraft;

public class class_897<T extends class_1297> {
    /** renderLabelIfPresent: a nametag would be drawn here; world drawing draws nothing. */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers,
                               int light, float tickDelta) {
    }
}
