// Stand-in for Minecraft's Entity.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_1297 implements dev.tr7zw.entityculling.versionless.access.Cullable {
    private static int nextId = 1;

    private final class_1937 world;
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    /** prevX, prevY, prevZ: the position at the start of the tick (for lerp). */
    public double field_6014, field_6036, field_5969;
    private float yaw, pitch;
    /** prevYaw. */
    public float field_5982;
    /** prevPitch. */
    public float field_6004;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    private boolean removed;
    private boolean sneaking;
    private boolean invisible;
    private boolean glowing;
    private final float width, height, eyeHeight;
    private class_238 box;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1937 world, float width, float height, float eyeHeight) {
        this.world = world;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.box = boxAt(0, 0, 0);
    }

    private class_238 boxAt(double x, double y, double z) {
        double w = width / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + height, z + w);
    }

    /** getWorld. */
    public class_1937 method_37908() { return world; }

    /** getId. */
    public int method_5628() { return id; }

    /** setId. */
    public void method_5838(int id) { this.id = id; }

    /** getUuid. */
    public UUID method_5667() { return uuid; }

    /** getName. */
    public class_2561 method_5477() { return class_2561.method_43470(getClass().getSimpleName()); }

    /** getX. */
    public final double method_23317() { return x; }

    /** getY. */
    public final double method_23318() { return y; }

    /** getZ. */
    public final double method_23321() { return z; }

    /** getPos. */
    public final class_243 method_19538() { return new class_243(x, y, z); }

    /** getBlockPos. */
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }

    /** getLerpedPos(tickDelta): between the previous and the current position. */
    public final class_243 method_30950(float delta) {
        return new class_243(field_6014 + (x - field_6014) * delta, field_6036 + (y - field_6036) * delta,
                field_5969 + (z - field_5969) * delta);
    }

    /** setPosition: moves the entity and its bounding box. */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.box = boxAt(x, y, z);
    }

    /** refreshPositionAndAngles: places the entity, with no motion to lerp over. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        method_36456(yaw);
        method_36457(pitch);
        field_5982 = this.yaw;
        field_6004 = this.pitch;
    }

    /** updateTrackedPosition: the position last sent by the server; nothing here depends on it. */
    public void method_43391(double x, double y, double z) {
    }

    /** addVelocity. */
    public void method_18800(double dx, double dy, double dz) {
        velocity = velocity.method_1031(dx, dy, dz);
    }

    /** getVelocity. */
    public class_243 method_18798() { return velocity; }

    /** setVelocity. */
    public void method_18799(class_243 v) { velocity = v; }

    /** getYaw. */
    public float method_36454() { return yaw; }

    /** getPitch. */
    public float method_36455() { return pitch; }

    /** setYaw. */
    public void method_36456(float yaw) {
        if (Float.isFinite(yaw)) this.yaw = yaw;
    }

    /** setPitch: clamped to [-90, 90]. */
    public void method_36457(float pitch) {
        if (Float.isFinite(pitch)) this.pitch = Math.max(-90.0F, Math.min(90.0F, pitch % 360.0F));
    }

    /** setHeadYaw: plain entities have no separate head. */
    public void method_5847(float headYaw) {
    }

    /** setBodyYaw: plain entities have no separate body. */
    public void method_5636(float bodyYaw) {
    }

    /** getRotationVec(tickDelta): the unit look vector at the lerped yaw and pitch. */
    public class_243 method_5828(float delta) {
        float p = field_6004 + (pitch - field_6004) * delta;
        float yw = field_5982 + (yaw - field_5982) * delta;
        return rotationVector(p, yw);
    }

    private static class_243 rotationVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch), yw = Math.toRadians(-yaw);
        double c = Math.cos(p);
        return new class_243(Math.sin(yw) * c, -Math.sin(p), Math.cos(yw) * c);
    }

    /** getBoundingBox. */
    public final class_238 method_5829() { return box; }

    /** setBoundingBox (printed as {@code box <class> <id>: <min> .. <max>}). */
    public final void method_5857(class_238 box) {
        this.box = box;
        standin.Out.line(String.format(java.util.Locale.ROOT, "box %s %d: %.2f %.2f %.2f .. %.2f %.2f %.2f",
                getClass().getSimpleName(), id, box.field_1323, box.field_1322, box.field_1321, box.field_1320,
                box.field_1325, box.field_1324));
    }

    /** getHeight. */
    public float method_17682() { return height; }

    /** getStandingEyeHeight. */
    public float method_5751() { return eyeHeight; }

    /** getEyePos. */
    public final class_243 method_33571() { return new class_243(x, y + eyeHeight, z); }

    /** getCameraPosVec(tickDelta): the lerped eye position. */
    public final class_243 method_5836(float delta) {
        return method_30950(delta).method_1031(0, eyeHeight, 0);
    }

    /** squaredDistanceTo(Entity). */
    public double method_5858(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceTo(Entity). */
    public float method_5739(class_1297 o) { return (float) Math.sqrt(method_5858(o)); }

    /** isOnGround. */
    public boolean method_24828() { return onGround; }

    /** setOnGround. */
    public void method_24830(boolean onGround) { this.onGround = onGround; }

    /** isRemoved. */
    public boolean method_31481() { return removed; }

    /** isAlive. */
    public boolean method_5805() { return !removed; }

    /** isSneaking. */
    public boolean method_5715() { return sneaking; }

    /** isInvisible. */
    public boolean method_5767() { return invisible; }

    /** setSneaking. */
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    /** isTouchingWater: a fluid's shape in the world meets the box (shrunk by 0.001). */
    public boolean method_5799() {
        return world.meets(box.method_1014(-0.001), pos -> world.method_8316(pos).shape);
    }

    /** startRiding(vehicle, force): this entity becomes the vehicle's passenger. */
    public boolean method_5873(class_1297 vehicle, boolean force) {
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** stopRiding. */
    public void method_5848() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    /** hasVehicle. */
    public boolean method_5765() { return vehicle != null; }

    /** getVehicle. */
    public class_1297 method_5854() { return vehicle; }

    /** getPassengerList. */
    public List<class_1297> method_5685() { return List.copyOf(passengers); }

    /** EntityCulling's Cullable: until this time (ms) the entity is drawn whatever the culling finds. */
    public long cullTimeout;

    @Override
    public void setTimeout() { cullTimeout = System.currentTimeMillis() + 1000; }

    /** getTeamColorValue: white, as no team sets a colour. */
    public int method_22861() { return 0xFFFFFF; }

    /** isGlowing: the server's glowing flag (the world pass draws an outline in the team colour). */
    public boolean method_5851() { return glowing; }

    /** setGlowing. */
    public void method_5834(boolean glowing) { this.glowing = glowing; }
}
