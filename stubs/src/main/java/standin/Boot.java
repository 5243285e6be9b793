// Stand-in for Fabric Loader's start-up: reads the fabric.mod.json files and boots the mixins, once per JVM.
package standin;

public final class Boot {
    private Boot() {}

    private static boolean done;
    private static Throwable failure;

    /** Idempotent; call it before any stand-in game or mod class loads (mixin targets must load after it). */
    public static synchronized void boot() {
        if (failure != null) {
            throw new IllegalStateException("stand-in boot failed earlier", failure);
        }
        if (done) {
            return;
        }
        try {
            MixinBoot.start(Mods.mixinConfigs());
            done = true;
        } catch (Throwable t) {
            failure = t;
            throw new IllegalStateException("stand-in boot failed", t);
        }
    }
}
