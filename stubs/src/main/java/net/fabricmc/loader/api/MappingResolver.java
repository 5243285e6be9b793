// Stand-in for Fabric Loader's MappingResolver: the runtime namespace is intermediary, so names map to themselves.
package net.fabricmc.loader.api;

public interface MappingResolver {
    String mapMethodName(String namespace, String owner, String name, String descriptor);
}
