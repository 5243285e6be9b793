// Stand-in for Minecraft's MinecraftClient: the client singleton, its parts and the open screen.
package net.minecraft;

import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 implements java.util.concurrent.Executor {
    /** IS_SYSTEM_MAC */
    public static final boolean field_1703 = false;
    private static class_310 instance;

    /** runDirectory */
    public final File field_1697;
    /** options */
    public final class_315 field_1690;
    private final class_1041 window;
    /** mouse, keyboard */
    public final class_312 field_1729;
    public final class_309 field_1774;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** inGameHud, gameRenderer, worldRenderer, particleManager */
    public final class_329 field_1705;
    public final class_757 field_1773;
    public final class_761 field_1769 = new class_761();
    public final class_702 field_1713 = new class_702();
    /** world, player, interactionManager, crosshairTarget: set by the game when it joins */
    public class_638 field_1687;
    public class_746 field_1724;
    public class_636 field_1761;
    public class_239 field_1765;
    /** cameraEntity */
    public class_1297 field_1719;
    /** currentScreen */
    public class_437 field_1755;
    /** The connection to the server (the player's network handler in Minecraft); set by the game on join. */
    public class_634 networkHandler;

    private final class_276 framebuffer = new class_276();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_5599 entityModelLoader = new class_5599();
    private final class_3300 resourceManager = new class_3300();
    private final class_918 itemRenderer = new class_918();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private final Thread thread = Thread.currentThread();

    private static final Map<Class<?>, String> SCREEN_NAMES = Map.of(class_408.class, "ChatScreen",
            class_433.class, "GameMenuScreen", class_490.class, "InventoryScreen", class_410.class, "ConfirmScreen");

    /**
     * startMods runs where Fabric Loader starts the client entrypoints: the instance and run directory are set,
     * the options are not made yet (so they take in the key bindings the mods registered).
     */
    public class_310(File runDirectory, Runnable startMods) {
        instance = this;
        this.field_1697 = runDirectory;
        startMods.run();
        this.field_1690 = new class_315();
        this.window = new class_1041();
        this.field_1729 = new class_312(this);
        this.field_1774 = new class_309(this);
        this.field_1773 = new class_757(this);
        this.field_1705 = new class_329(this);
        field_1729.method_1612();
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: the old screen is removed, the new one initialised at the GUI size; printed. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        String name = screenName(screen);
        standin.Out.line("screen " + name);
        if (screen != null) {
            field_1729.method_1610();
            class_304.method_1437();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        } else {
            field_1729.method_1612();
        }
    }

    /** The name the stand-in prints for a screen: Minecraft's class name for its own screens, "none" for no screen. */
    public static String screenName(class_437 screen) {
        return screen == null ? "none" : SCREEN_NAMES.getOrDefault(screen.getClass(), screen.getClass().getSimpleName());
    }

    /** openChatScreen(text) (the mod calls it by reflection). */
    private void method_29041(String text) {
        method_1507(new class_408(text));
    }

    /** send(task): run later, on the game's next task pass. */
    public void method_18858(Runnable task) {
        tasks.add(task);
    }

    /** execute(task): now when on the game's thread, otherwise queued like send. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** runTasks: runs the queued tasks (the game calls it once per frame). */
    public void method_5383() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** scheduleStop */
    public void method_1592() {
        running = false;
    }

    /** False once the mod asked the game to stop. */
    public boolean isRunning() {
        return running;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getFramebuffer */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getCameraEntity */
    public class_1297 method_1560() {
        return field_1719;
    }

    /** getNetworkHandler: null while there is no player */
    public class_634 method_1562() {
        return field_1724 == null ? null : networkHandler;
    }

    /** getServer: there is no integrated server (the game is joined to a remote one). */
    public class_1132 method_1576() {
        return null;
    }

    /** getBufferBuilders */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getEntityModelLoader */
    public class_5599 method_31974() {
        return entityModelLoader;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** getSoundManager */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }
}
