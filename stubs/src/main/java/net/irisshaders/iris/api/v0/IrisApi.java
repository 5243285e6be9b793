// Stand-in for Iris's IrisApi: whether a shader pack is in use (the pack named by -Diris.pack=<name>, if any).
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        String pack = System.getProperty("iris.pack");
        return pack != null && !pack.isBlank();
    }
}
