// Stand-in for Fabric Loader's mod discovery: every fabric.mod.json on the class path (ids, entrypoints, mixin configs).
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Mods {
    private Mods() {}

    /** One fabric.mod.json: its id, entrypoint class names by key, and mixin config file names. */
    public record Mod(String id, Map<String, List<String>> entrypoints, List<String> mixins) {}

    private static List<Mod> mods;
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    /** The class loader the mods, the stand-in and the mixin service share. */
    public static ClassLoader loader() {
        ClassLoader cl = Mods.class.getClassLoader();
        return cl != null ? cl : ClassLoader.getSystemClassLoader();
    }

    /** All fabric.mod.json files on the class path, read once, in class path order. */
    public static synchronized List<Mod> all() {
        if (mods == null) {
            List<Mod> list = new ArrayList<>();
            try {
                Enumeration<URL> urls = loader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    list.add(read(urls.nextElement()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = Collections.unmodifiableList(list);
        }
        return mods;
    }

    private static Mod read(URL url) throws IOException {
        JsonObject json;
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        String id = json.has("id") ? json.get("id").getAsString() : "";
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> names = new ArrayList<>();
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    names.add(v.getAsString());
                }
                entrypoints.put(e.getKey(), names);
            }
        }
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement v : json.getAsJsonArray("mixins")) {
                mixins.add(v.getAsString());
            }
        }
        return new Mod(id, entrypoints, mixins);
    }

    /** The mixin config file names of all mods. */
    public static List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        for (Mod m : all()) {
            out.addAll(m.mixins());
        }
        return out;
    }

    /** Instances of the classes named under {@code key}; one instance per class, reused on later calls. */
    public static synchronized <T> List<T> entrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod m : all()) {
            for (String name : m.entrypoints().getOrDefault(key, List.of())) {
                Object inst = INSTANCES.get(name);
                if (inst == null) {
                    try {
                        Class<?> c = Class.forName(name, true, loader());
                        var ctor = c.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        inst = ctor.newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create entrypoint " + name + " of mod " + m.id(), e);
                    }
                    INSTANCES.put(name, inst);
                }
                out.add(type.cast(inst));
            }
        }
        return out;
    }
}
