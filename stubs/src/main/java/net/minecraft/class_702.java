// Stand-in for Minecraft's ParticleManager: particles are drawing only, so nothing is kept.
package net.minecraft;

public class class_702 {
    /** addParticle(parameters, x, y, z, velocityX, velocityY, velocityZ) */
    public void method_3056(class_2394 parameters, double x, double y, double z, double vx, double vy, double vz) {
    }

    /** addEmitter(entity, parameters) */
    public void method_3061(class_1297 entity, class_2394 parameters) {
    }
}
