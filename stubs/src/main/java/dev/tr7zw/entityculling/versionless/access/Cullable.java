// Stand-in for EntityCulling's Cullable (its mixin adds it to every entity).
package dev.tr7zw.entityculling.versionless.access;

public interface Cullable {
    /** The entity is drawn for the next second whatever the culling finds. */
    void setTimeout();
}
