// Stand-in for Iris: the name of the shader pack in use (-Diris.pack=<name>), printed as it is asked for.
package net.irisshaders.iris;

public final class Iris {
    private Iris() {}

    public static String getCurrentPackName() {
        String pack = System.getProperty("iris.pack", "");
        standin.Out.line("iris pack " + pack);
        return pack;
    }
}
