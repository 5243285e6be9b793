// Stand-in for Fabric Loader's mixin bootstrap: Mixin + MixinExtras, applied to classes as they load via an in-process agent.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

public final class MixinBoot {
    private MixinBoot() {}

    /** Offered by Mixin to the stand-in service during {@link MixinBootstrap#init()}. */
    static volatile IMixinTransformerFactory factory;

    private static volatile IMixinTransformer transformer;

    /** Names of classes defined so far (those loaded before the agent, then each one as it loads). */
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    /** Libraries and the boot code itself: never mixin targets, and must not re-enter the transformer. */
    private static final String[] SKIP = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "com/llamalad7/mixinextras/", "com/google/", "org/slf4j/", "net/bytebuddy/", "org/junit/",
        "org/opentest4j/", "org/apiguardian/", "org/jetbrains/", "org/intellij/", "net/kyori/", "org/joml/",
        "org/apache/maven/", "standin/Boot", "standin/MixinBoot", "standin/Mods", "standin/StandinMixin",
        "standin/StandinGlobal",
    };

    /** Mixins being applied to each class (by the audit trail), printed when its transform succeeds. */
    private static final Map<String, List<String>> APPLYING = new ConcurrentHashMap<>();

    /** Mixin names a mixin "config.json:Name from mod x"; the Name (its class in the config's package) is printed. */
    static void applying(String className, String mixinName) {
        String name = mixinName.substring(mixinName.indexOf(':') + 1).replaceFirst(" from mod .*", "");
        APPLYING.computeIfAbsent(className.replace('/', '.'), k -> new ArrayList<>()).add(name);
    }

    static boolean isLoaded(String className) {
        return LOADED.contains(className.replace('/', '.'));
    }

    /** Once per JVM (called by {@link Boot#boot()}): agent, Mixin, the configs, MixinExtras, DEFAULT phase. */
    static synchronized void start(List<String> configs) throws ReflectiveOperationException {
        if (transformer != null) {
            return;
        }
        // Our service and bootstrap, whatever the order of META-INF/services files on the class path.
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", StandinMixinService.class.getName());
        }
        if (System.getProperty("mixin.bootstrapService") == null) {
            System.setProperty("mixin.bootstrapService", StandinMixinBootstrap.class.getName());
        }
        Instrumentation inst = ByteBuddyAgent.install();
        for (Class<?> c : inst.getAllLoadedClasses()) {
            LOADED.add(c.getName());
        }

        MixinBootstrap.init();
        if (factory == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory to the stand-in service"
                    + " (service in use: " + org.spongepowered.asm.service.MixinService.getService().getName() + ")");
        }
        // Created before MixinExtras, which registers its extensions on the active transformer.
        transformer = factory.createTransformer();
        MixinEnvironment env = MixinEnvironment.getDefaultEnvironment();
        env.setSide(MixinEnvironment.Side.CLIENT);
        // The refmap's context as Loom writes it ("data" section); a refmap with only "mappings" is used as is.
        env.setObfuscationContext("named:intermediary");
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        // Mixin selects and prepares the configs on the first class it sees: do it here, with a class that no
        // mixin targets, so that a config error (or a target loaded before the boot) fails the boot itself.
        try (InputStream in = Mods.loader().getResourceAsStream("standin/Boot.class")) {
            transformer.transformClassBytes("standin.Boot", "standin.Boot", in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        inst.addTransformer(new Transformer(), false);
    }

    /** Runs Mixin over each class as the JVM defines it. */
    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (internalName == null || loader == null || redefined != null || skipped(internalName)) {
                return null;
            }
            String name = internalName.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                for (String mixin : APPLYING.getOrDefault(name, List.of())) {
                    System.out.println("[standin] mixins applied: " + mixin + " -> " + name);
                }
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM would silently load the class unchanged: say so loudly.
                System.err.println("[standin] MIXIN FAILED while loading " + name + " (it loads unchanged): " + t);
                t.printStackTrace();
                return null;
            } finally {
                APPLYING.remove(name);
                LOADED.add(name);
            }
        }

        private static boolean skipped(String internalName) {
            if (internalName.contains("$$Lambda")) {
                return true;
            }
            for (String p : SKIP) {
                if (internalName.startsWith(p)) {
                    return true;
                }
            }
            return false;
        }
    }
}
