// Stand-in for Minecraft's EntityModelLoader: every layer bakes to a bare part (there is no model geometry).
package net.minecraft;

public class class_5599 {
    /** getModelPart */
    public class_630 method_32072(class_5601 layer) {
        return new class_630();
    }
}
