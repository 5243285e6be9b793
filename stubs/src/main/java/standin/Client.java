// Stand-in for the Minecraft client's main loop: loads the mods, joins a flat world, runs ticks and frames, reads the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class Client {
    /** The local player's UUID and name. */
    public static final UUID ME = new UUID(0L, 1L);
    public static final String MY_NAME = "Player";

    private static Client current;

    public final class_310 mc;
    private final class_9779 counter = new class_9779(1f);
    private long lastTick;

    private Client() {
        mc = new class_310(FabricLoader.getInstance().getGameDir().toFile(), () -> FabricLoader.getInstance()
                .getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient));
        Out.line("[standin] window 1920x1080, gui scale 2");
    }

    static void main(String[] args) throws IOException {
        Client g = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (g.mc.isRunning() && (line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.trim().equals("quit")) break;
            try {
                g.run(line.trim());
            } catch (RuntimeException e) {
                Out.line("error " + e);
            }
        }
        System.exit(0);
    }

    /** Starts the client once per JVM (after {@link Boot#boot}), then (re)joins the world. */
    static synchronized Client start() {
        if (current == null) current = new Client();
        current.join();
        return current;
    }

    /** Leaves the world (DISCONNECT) if joined, then joins a fresh flat world as the local player (JOIN). */
    public void join() {
        if (mc.field_1724 != null) disconnect();
        class_638 world = new class_638();
        class_746 p = new class_746(world, new GameProfile(ME, MY_NAME));
        p.field_3913 = new class_743(mc.field_1690);
        p.method_5808(0.5, 64, 0.5, 0f, 0f);
        p.method_24830(true);
        world.method_53875(p);
        class_634 net = new class_634();
        net.field_3693.put(ME, new class_640(new GameProfile(ME, MY_NAME)));
        mc.field_1687 = world;
        mc.field_1724 = p;
        mc.field_1719 = p;
        mc.field_1761 = new class_636();
        mc.networkHandler = net;
        if (mc.field_1755 != null) mc.method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(net, null, mc);
        Out.line("[standin] joined as " + MY_NAME + " " + ME);
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.networkHandler, mc);
        mc.field_1724 = null;
        mc.field_1719 = null;
        mc.field_1687 = null;
    }

    /** Runs one console command. */
    public void run(String line) {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "hud" -> receive(HexFormat.of().parseHex(a.length > 1 ? a[1] : ""));
            case "tick" -> ticks(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "mouse" -> mouse(d(a[1]), d(a[2]));
            case "click" -> click(d(a[1]), d(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "key" -> { key(Integer.parseInt(a[1]), 1); key(Integer.parseInt(a[1]), 0); }
            case "hold" -> key(Integer.parseInt(a[1]), 1);
            case "release" -> key(Integer.parseInt(a[1]), 0);
            case "draw" -> draw();
            case "state" -> state();
            case "join" -> join();
            case "player" -> player(UUID.fromString(a[1]), a[2], d(a[3]), d(a[4]), d(a[5]), a.length > 6 ? (float) d(a[6]) : 0f);
            default -> Out.line("unknown command " + a[0]);
        }
    }

    /** The texts of the last frame at their GUI positions; an outlined text (a run of copies around it) once. */
    private static void draw() {
        java.util.List<class_332.Op> texts = class_332.texts();
        for (int i = 0; i < texts.size(); i++) {
            class_332.Op t = texts.get(i);
            int j = i;
            while (j + 1 < texts.size() && texts.get(j + 1).text().equals(t.text())
                    && Math.abs(texts.get(j + 1).x() - t.x()) <= 2 && Math.abs(texts.get(j + 1).y() - t.y()) <= 2) j++;
            class_332.Op last = texts.get(j);
            i = j;
            Out.line(String.format(Locale.ROOT, "text %.0f %.0f %s", last.x(), last.y(), last.text()));
        }
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /** The server adds another player to the world (and the player list), or moves it. */
    public void player(UUID id, String name, double x, double y, double z, float yaw) {
        class_1297 e = mc.field_1687.method_18470(id);
        if (e == null) {
            GameProfile profile = new GameProfile(id, name);
            e = new class_745(mc.field_1687, profile);
            mc.field_1687.method_53875(e);
            mc.networkHandler.field_3693.put(id, new class_640(profile));
        }
        e.method_5808(x, y, z, yaw, 0f);
        e.method_5847(yaw);
        e.method_5636(yaw);
    }

    /** The server sends {@code votivefight:hud}: decoded by the registered codec, handed to the receiver on this thread. */
    public void receive(byte[] bytes) {
        mc.execute(() -> ClientPlayNetworking.receive(class_2960.method_60655("votivefight", "hud"), bytes, () -> mc));
    }

    /** n ticks, 50 ms apart in real time, each followed by its frame. */
    public void ticks(int n) {
        for (int i = 0; i < n && mc.isRunning(); i++) {
            long wait = lastTick + 50 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            lastTick = System.currentTimeMillis();
            tick();
            frame();
        }
    }

    private void tick() {
        mc.method_5383();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        if (mc.field_1755 != null) mc.field_1755.method_25393();
        if (mc.field_1755 == null) {
            while (mc.field_1690.field_1824.method_1436()) {
                class_5498 next = switch (mc.field_1690.method_31044()) {
                    case field_26664 -> class_5498.field_26665;
                    case field_26665 -> class_5498.field_26666;
                    default -> class_5498.field_26664;
                };
                mc.field_1690.method_31043(next);
            }
        }
        mc.field_1705.method_1823(false);
        class_746 p = mc.field_1724;
        if (p != null) {
            p.field_3913.method_225(false, 0f);
            move(p, p.field_3913);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** Walks the player by its input at walking speed, with jumps, gravity and block collision. */
    private void move(class_746 p, class_744 in) {
        p.field_6014 = p.method_23317();
        p.field_6036 = p.method_23318();
        p.field_5969 = p.method_23321();
        p.field_5982 = p.method_36454();
        p.field_6004 = p.method_36455();
        double yaw = Math.toRadians(p.method_36454());
        double f = in.field_3905 * 0.2158, s = in.field_3907 * 0.2158;
        class_243 v = p.method_18798();
        double vy = v.field_1351;
        if (in.field_3904 && p.method_24828()) vy = 0.42;
        double dx = v.field_1352 + s * Math.cos(yaw) - f * Math.sin(yaw);
        double dz = v.field_1350 + f * Math.cos(yaw) + s * Math.sin(yaw);
        double my = along(p, 0, vy, 0);
        boolean landed = vy < 0 && my > vy;
        double mx = along(p, dx, 0, 0);
        double mz = along(p, 0, 0, dz);
        p.method_5814(p.method_23317() + mx, p.method_23318() + my, p.method_23321() + mz);
        p.method_24830(landed || vy == 0 && my == 0 && !free(p, 0, -0.01, 0));
        double slow = p.method_24828() ? 0.546 : 0.91;
        p.method_18799(new class_243(v.field_1352 * slow, p.method_24828() ? 0 : (vy - 0.08) * 0.98,
                v.field_1350 * slow));
    }

    /** How far of (dx, dy, dz) the player's box can move before it meets a block (in steps of 1/100). */
    private double along(class_1297 p, double dx, double dy, double dz) {
        if (free(p, dx, dy, dz)) return dx + dy + dz;
        double len = dx + dy + dz, step = Math.signum(len) * 0.01, done = 0;
        while (Math.abs(done + step) <= Math.abs(len)
                && free(p, dx == 0 ? 0 : done + step, dy == 0 ? 0 : done + step, dz == 0 ? 0 : done + step))
            done += step;
        return done;
    }

    private boolean free(class_1297 p, double dx, double dy, double dz) {
        class_238 b = p.method_5829();
        return mc.field_1687.method_8587(p, new class_238(b.field_1323 + dx, b.field_1322 + dy, b.field_1321 + dz,
                b.field_1320 + dx, b.field_1325 + dy, b.field_1324 + dz));
    }

    private void frame() {
        mc.method_5383();
        class_332.beginFrame();
        class_4184 cam = mc.field_1773.method_19418();
        class_1297 focus = mc.field_1719 != null ? mc.field_1719 : mc.field_1724;
        class_4597.class_4598 consumers = mc.method_22940().method_23000();
        if (focus != null) {
            cam.method_19321(mc.field_1687, focus, mc.field_1690.method_31044() != class_5498.field_26664,
                    mc.field_1690.method_31044() == class_5498.field_26666, 1f);
            Matrix4f view = new Matrix4f().rotation(new Quaternionf(cam.method_23767()).conjugate());
            Matrix4f proj = mc.field_1773.method_22973(mc.field_1773.method_3196(cam, 1f, true));
            class_4587 matrices = new class_4587();
            WorldRenderContext ctx = new WorldRenderContext() {
                @Override public class_4587 matrixStack() { return matrices; }
                @Override public class_9779 tickCounter() { return counter; }
                @Override public class_4184 camera() { return cam; }
                @Override public Matrix4f positionMatrix() { return view; }
                @Override public Matrix4f projectionMatrix() { return proj; }
                @Override public class_4597 consumers() { return consumers; }
            };
            WorldRenderEvents.START.invoker().onStart(ctx);
            WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
            WorldRenderEvents.END.invoker().onEnd(ctx);
        }
        class_332 ctx = new class_332(mc, consumers);
        mc.field_1705.method_1753(ctx, counter);
        HudRenderCallback.EVENT.invoker().onHudRender(ctx, counter);
        if (mc.field_1755 != null) {
            int mx = (int) (mc.field_1729.method_1603() / 2), my = (int) (mc.field_1729.method_1604() / 2);
            mc.field_1755.method_25394(ctx, mx, my, 1f);
            if (mc.field_1755 != null)
                ScreenEvents.afterRender(mc.field_1755).invoker().afterRender(mc.field_1755, ctx, mx, my, 1f);
        }
    }

    /** Moves the cursor to GUI (x, y); with no screen open the cursor is captured and the mouse is not moved. */
    public void mouse(double x, double y) {
        if (mc.field_1755 != null) mc.field_1729.method_1600(mc.method_22683().method_4490(), x * 2, y * 2);
    }

    /** A press and release at GUI (x, y): to the open screen, else to the attack (0) or use (1) key. */
    public void click(double x, double y, int button) {
        mouse(x, y);
        long w = mc.method_22683().method_4490();
        mc.field_1729.method_1601(w, button, 1, 0);
        mc.field_1729.method_1601(w, button, 0, 0);
    }

    /** A GLFW key event: 1 press, 0 release. */
    public void key(int code, int action) {
        mc.field_1774.method_1466(mc.method_22683().method_4490(), code, 0, action, 0);
    }

    private void state() {
        class_746 p = mc.field_1724;
        class_4184 c = mc.field_1773.method_19418();
        Out.line("open " + (mc.field_1755 == null ? "none" : mc.field_1755.getClass().getSimpleName()));
        if (p != null) Out.line(String.format(Locale.ROOT, "player %.2f %.2f %.2f yaw %.1f pitch %.1f",
                p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), p.method_36455()));
        class_243 cp = c.method_19326();
        Out.line(String.format(Locale.ROOT, "camera %.2f %.2f %.2f yaw %.1f pitch %.1f",
                cp.field_1352, cp.field_1351, cp.field_1350, c.method_19330(), c.method_19329()));
    }
}
