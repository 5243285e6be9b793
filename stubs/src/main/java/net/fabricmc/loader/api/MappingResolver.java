// Stand-in for Fabric Loader's MappingResolver: the runtime namespace is intermediary, so names map to themselves.
package net.fabricmc.loader.api;

public interface MappingResolver {
    String mapClassName(String namespace, String className);

    String unmapClassName(String targetNamespace, String className);

    String mapFieldName(String namespace, String owner, String name, String descriptor);

    String mapMethodName(String namespace, String owner, String name, String descriptor);
}
