// Stand-in for Mojang's RenderSystem: GL state setters do nothing; getters give back what was last set.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_8251;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private RenderSystem() {}

    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Null until setProjectionMatrix is called in this stub, whereas Minecraft's RenderSystem
     * starts with a default sorting already set.
     */
    private static class_8251 vertexSorting;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void setShaderTexture(int slot, int textureId) {}

    public static void setShader(Supplier<?> program) {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red; shaderColor[1] = green; shaderColor[2] = blue; shaderColor[3] = alpha;
    }

    /** The colour last set (red, green, blue, alpha); DrawContext tints textures with it. */
    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static class_8251 getVertexSorting() {
        return vertexSorting;
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {}
}
