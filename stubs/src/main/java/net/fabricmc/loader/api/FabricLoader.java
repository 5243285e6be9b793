// Stand-in for Fabric Loader's FabricLoader: mods from the fabric.mod.json files on the class path, run dir paths.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import standin.Mods;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private static final MappingResolver RESOLVER = new MappingResolver() {
        @Override public String mapMethodName(String namespace, String owner, String name, String descriptor) { return name; }
    };

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** One instance per entrypoint class (reused across calls, as Fabric does), in class path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return Mods.entrypoints(key, type);
    }

    /** The run directory: the system property {@code standin.rundir} if set, else the working directory. */
    public Path getGameDir() {
        String dir = System.getProperty("standin.rundir");
        return Paths.get(dir != null ? dir : "").toAbsolutePath().normalize();
    }

    /** {@code <run dir>/config}, created if missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public MappingResolver getMappingResolver() {
        return RESOLVER;
    }
}
