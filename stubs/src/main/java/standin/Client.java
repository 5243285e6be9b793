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
import com.votive.oblik.api.PlayerCardActions;
import com.votive.oblik.gui.SpellClientState;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5250;
import net.minecraft.class_5498;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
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
    /** Better Third Person's camera for the joined player. */
    private static io.socol.betterthirdperson.api.CustomCamera btp;

    public final class_310 mc;
    private final class_9779 counter = new class_9779(1f);
    private long lastTick;

    private Client() {
        mc = new class_310(FabricLoader.getInstance().getGameDir().toFile(), () -> {
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
            // Freecam is installed too (the class path has room for only the Oblik stand-in's fabric.mod.json).
            new net.xolt.freecam.Freecam().onInitializeClient();
        });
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

    /** Better Third Person's camera while it is in use (third person, from behind), else null. */
    public static io.socol.betterthirdperson.api.CustomCamera btp(class_310 mc) {
        return mc.field_1690.method_31044() == class_5498.field_26665 ? btp : null;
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
        btp = new io.socol.betterthirdperson.api.CustomCamera(p);
        mc.field_1761 = new class_636();
        mc.networkHandler = net;
        if (mc.field_1755 != null) mc.method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(net, null, mc);
        Out.line("[standin] joined as " + MY_NAME + " " + ME);
        // The world ticks before the server's first packets arrive.
        ticks(1);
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
            case "play" -> ticks(Integer.MAX_VALUE);
            case "mouse" -> mouse(d(a[1]), d(a[2]));
            case "click" -> click(d(a[1]), d(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "key" -> { key(Integer.parseInt(a[1]), 1); key(Integer.parseInt(a[1]), 0); }
            case "hold" -> press(a[1], 1);
            case "release" -> press(a[1], 0);
            case "draw" -> draw();
            case "state" -> state();
            case "block" -> block(a);
            case "scroll" -> scroll(d(a[1]), d(a[2]), d(a[3]));
            case "drag" -> drag(d(a[1]), d(a[2]), Integer.parseInt(a[3]));
            case "join" -> join();
            case "player" -> player(UUID.fromString(a[1]), a[2], d(a[3]), d(a[4]), d(a[5]), a.length > 6 ? (float) d(a[6]) : 0f);
            case "give" -> give(Integer.parseInt(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1);
            case "chat" -> chat(a.length > 1 ? line.substring(line.indexOf(' ') + 1) : "");
            case "card" -> card(UUID.fromString(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : -1);
            case "oblik" -> oblik(a);
            case "emote" -> emote(a[1]);
            case "mount" -> mount(UUID.fromString(a[1]), a.length < 3 || !a[2].equals("off"));
            case "message" -> message(line.split("\\s+", 3));
            case "glow" -> entity(a[1]).method_5834(a[2].equals("on"));
            case "display" -> display(d(a[1]), d(a[2]), d(a[3]), a[4], Integer.parseInt(a[5], 16), a.length > 6 ? (float) d(a[6]) : 1f);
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
                    && Math.abs(texts.get(j + 1).x() - t.x()) <= 4 && Math.abs(texts.get(j + 1).y() - t.y()) <= 4) j++;
            class_332.Op last = texts.get(j);
            i = j;
            Out.line(String.format(Locale.ROOT, "text %.0f %.0f %s", last.x(), last.y(), last.text()));
        }
    }

    /**
     * The server spawns a glowing item display of the item (a registry id) at (x, y, z), with that glow colour and scale,
     * and a 1x1 interaction entity 0.03 below it.
     */
    public void display(double x, double y, double z, String item, int glow, float scale) {
        class_1792 it = item(item);
        net.minecraft.class_8113.class_8122 d = new net.minecraft.class_8113.class_8122(mc.field_1687);
        net.minecraft.class_4590 tr = new net.minecraft.class_4590(new org.joml.Matrix4f().scaling(scale));
        d.setRenderState(new net.minecraft.class_8113.class_8229(delta -> tr, glow));
        d.setData(new net.minecraft.class_8113.class_8122.class_8228(new class_1799(it)));
        d.method_5834(true);
        d.method_5808(x, y, z, 0f, 0f);
        net.minecraft.class_8150 box = new net.minecraft.class_8150(mc.field_1687, 1f, 1f);
        box.method_5808(x, y - 0.03, z, 0f, 0f);
        mc.field_1687.method_53875(d);
        mc.field_1687.method_53875(box);
        Out.line("display " + d.method_5628() + " " + item + ", interaction " + box.method_5628());
    }

    /** EmoteCraft's emote menu: the emote of that name from the game directory's emotes folder, played locally. */
    private void emote(String name) {
        java.nio.file.Path f = FabricLoader.getInstance().getGameDir().resolve("emotes").resolve(name + ".json");
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(f)) {
            io.github.kosmx.emotes.main.network.ClientEmotePlay.clientStartLocalEmote(
                    dev.kosmx.playerAnim.minecraftApi.codec.EmotecraftGsonCodec.INSTANCE.decode(in).get(0));
        } catch (IOException | RuntimeException e) {
            Out.line("emote " + name + ": " + e);
        }
    }

    /** The item of a registry id (e.g. bow or minecraft:potion). */
    private static class_1792 item(String id) {
        class_1792 it = class_1802.byId(class_2960.method_60654(id));
        if (it == null) throw new IllegalArgumentException("no item " + id);
        return it;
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

    /** A player by UUID, or any entity by its id. */
    private class_1297 entity(String ref) {
        return ref.contains("-") ? mc.field_1687.method_18470(UUID.fromString(ref)) : mc.field_1687.method_8469(Integer.parseInt(ref));
    }

    /** The server seats a player on a new living mount under it (printed as {@code mount <id>}), or takes it off. */
    public void mount(UUID id, boolean on) {
        class_1297 p = mc.field_1687.method_18470(id), v = p.method_5854();
        if (!on) {
            p.method_5848();
            mc.field_1687.entities.remove(v);
            p.method_5808(v.method_23317(), v.method_23318(), v.method_23321(), p.method_36454(), p.method_36455());
            return;
        }
        v = new class_1309(mc.field_1687, 1.4f, 1.6f, 1.52f, 15f) {
            @Override public class_1799 method_5998(class_1268 hand) { return class_1799.field_8037; }
            @Override public class_2561 method_5477() { return class_2561.method_43470("Horse"); }
        };
        v.method_5808(p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), 0f);
        mc.field_1687.method_53875(v);
        p.method_5873(v, true);
        seat(p);
        Out.line("mount " + v.method_5628());
    }

    /** Entity.tickRiding: a passenger sits on its vehicle, 0.75 of the vehicle's height up. */
    private static void seat(class_1297 e) {
        class_1297 v = e.method_5854();
        e.method_5808(v.method_23317(), v.method_23318() + v.method_17682() * 0.75, v.method_23321(), e.method_36454(),
                e.method_36455());
    }

    /**
     * The server sends a chat line, or an overlay (action bar) line:
     * {@code message <chat|overlay> <text>[ | <hover text>[ | <click command>]]}.
     */
    public void message(String[] a) {
        String[] p = a[2].split(" \\| ");
        class_5250 t = (class_5250) class_2561.method_43470(p[0]);
        if (p.length > 1) t.method_10862(new class_2583(p[1].isEmpty() ? null : new class_2568(class_2561.method_43470(p[1])),
                p.length > 2 ? new class_2558(p[2]) : null));
        if (a[1].equals("overlay")) mc.field_1705.method_34004(t, false);
        else mc.field_1705.method_1743().method_1812(t);
    }

    /** The server sends {@code votivefight:hud}: decoded by the registered codec, handed to the receiver on this thread. */
    public void receive(byte[] bytes) {
        mc.execute(() -> ClientPlayNetworking.receive(class_2960.method_60655("votivefight", "hud"), bytes,
                new ClientPlayNetworking.Context() {}));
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
        mc.field_1773.method_3190(1f);
        if (p != null && mc.field_1755 == null) input(p);
        if (p != null) {
            p.field_3913.method_225(false, 0f);
            p.method_5660(p.field_3913.field_3903);
            io.socol.betterthirdperson.api.CustomCamera c = btp(mc);
            if (c != null) {
                c.handleMovementInputs(p.field_3913);
                c.tick();
            }
            if (!p.method_5765()) move(p, p.field_3913);
            p.method_6076();
        }
        if (mc.field_1687 != null) for (class_1297 e : mc.field_1687.entities) if (e.method_5765()) seat(e);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /**
     * The attack and use keys, as Minecraft's handleInputEvents (run with no screen open): the attack presses
     * go first to Fabric's pre-attack callback (the plain world has nothing to hit); an item in use is let
     * go when the use key is up, otherwise each use press uses the main-hand item; the chat and command keys
     * open the chat.
     */
    private void input(class_746 p) {
        int clicks = 0;
        while (mc.field_1690.field_1886.method_1436()) clicks++;
        if (clicks > 0) ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(mc, p, clicks);
        if (p.method_6115()) {
            if (!mc.field_1690.field_1904.method_1434()) mc.field_1761.method_2897(p);
        } else {
            while (mc.field_1690.field_1904.method_1436()) mc.field_1761.method_2919(p, class_1268.field_5808);
        }
        if (mc.field_1690.field_1890.method_1436()) mc.method_1507(new net.minecraft.class_408(""));
        else if (mc.field_1690.field_1845.method_1436()) mc.method_1507(new net.minecraft.class_408("/"));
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
        mc.field_1769.meshScheduled(mc.field_1687);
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
            Entities.world(mc, 1f);
            WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
            WorldRenderEvents.END.invoker().onEnd(ctx);
            consumers.method_22993();
        }
        class_332 ctx = new class_332(mc, consumers);
        mc.field_1705.method_1753(ctx, counter);
        HudRenderCallback.EVENT.invoker().onHudRender(ctx, counter);
        com.votive.oblik.sense.SenseHud.render(ctx, counter.method_60637(false));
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

    /** The mouse wheel turned by amount at GUI (x, y): to the open screen, else to the hotbar slot. */
    public void scroll(double x, double y, double amount) {
        mouse(x, y);
        mc.field_1729.method_1598(mc.method_22683().method_4490(), 0, amount);
    }

    /**
     * The button pressed where the cursor is, the mouse moved to GUI (x, y) in steps of at most 4, the button let
     * go: the open screen gets the drag; with none, the captured mouse turns the view.
     */
    public void drag(double x, double y, int button) {
        long w = mc.method_22683().method_4490();
        double fx = mc.field_1729.method_1603(), fy = mc.field_1729.method_1604(), tx = x * 2, ty = y * 2;
        int n = (int) Math.max(1, Math.ceil(Math.hypot(tx - fx, ty - fy) / 8));
        mc.field_1729.method_1601(w, button, 1, 0);
        for (int i = 1; i <= n; i++) mc.field_1729.method_1600(w, fx + (tx - fx) * i / n, fy + (ty - fy) * i / n);
        mc.field_1729.method_1601(w, button, 0, 0);
    }

    /** {@code block x y z <air|stone|...>}, or a box {@code block x1 y1 z1 x2 y2 z2 <name>}: the server sets blocks. */
    public void block(String[] a) {
        net.minecraft.class_2248 b = net.minecraft.class_2246.byName(a[a.length - 1]);
        if (b == null) throw new IllegalArgumentException("no block " + a[a.length - 1]);
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[a.length == 5 ? 1 + i % 3 : 1 + i]);
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++)
                    mc.field_1687.setBlock(new net.minecraft.class_2338(x, y, z), b.method_9564());
    }

    /** {@code hold}/{@code release}: a GLFW key code, or {@code m<button>} for a mouse button (m0 attack, m1 use). */
    private void press(String code, int action) {
        if (code.startsWith("m")) mc.field_1729.method_1601(mc.method_22683().method_4490(), Integer.parseInt(code.substring(1)), action, 0);
        else key(Integer.parseInt(code), action);
    }

    /** Puts count of the item (a registry id, e.g. bow or minecraft:potion) into the local inventory's slot. */
    public void give(int slot, String item, int count) {
        class_1792 it = item(item);
        mc.field_1724.method_31548().method_5447(slot, new class_1799(it, count));
    }

    /** Types the text into the open chat screen and presses Enter, which sends it. */
    public void chat(String text) {
        long w = mc.method_22683().method_4490();
        text.codePoints().forEach(c -> mc.field_1774.method_1457(w, c, 0));
        key(257, 1);
        key(257, 0);
    }

    /** Oblik's player card for that player: its rows are listed, or row n is pressed (a greyed-out row does nothing). */
    public void card(UUID id, int row) {
        class_1297 e = mc.field_1687.method_18470(id);
        if (!(e instanceof class_742 target)) throw new IllegalArgumentException("no player " + id);
        java.util.List<PlayerCardActions.Action> rows = new java.util.ArrayList<>();
        for (PlayerCardActions.Provider pr : PlayerCardActions.providers()) rows.addAll(pr.actions(target));
        if (row < 0) {
            for (int i = 0; i < rows.size(); i++) {
                PlayerCardActions.Action r = rows.get(i);
                Out.line("card " + i + " " + r.label() + " · " + r.hint() + (r.disabled() ? " (off)" : ""));
            }
        } else if (!rows.get(row).disabled()) {
            rows.get(row).run().run();
        }
    }

    /** Oblik's server sends the ability list: groups of {@code <id> <name> <cooldown s> <1|0 available>}, _ for a space. */
    public void oblik(String[] a) {
        java.util.List<SpellClientState.SpellEntry> list = new java.util.ArrayList<>();
        for (int i = 1; i + 3 < a.length; i += 4) {
            boolean on = !a[i + 3].equals("0");
            list.add(new SpellClientState.SpellEntry(a[i], a[i + 1].replace('_', ' '), "", a[i], Integer.parseInt(a[i + 2]),
                    on, "", 0, java.util.List.of()));
        }
        SpellClientState.spells = java.util.List.copyOf(list);
    }

    /** A GLFW key event: 1 press, 0 release. */
    public void key(int code, int action) {
        mc.field_1774.method_1466(mc.method_22683().method_4490(), code, 0, action, 0);
    }

    private void state() {
        class_746 p = mc.field_1724;
        class_4184 c = mc.field_1773.method_19418();
        Out.line("open " + class_310.screenName(mc.field_1755));
        if (p != null) Out.line(String.format(Locale.ROOT, "player %.2f %.2f %.2f yaw %.1f pitch %.1f",
                p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), p.method_36455()));
        if (p != null) Out.line("hotbar " + (p.method_31548().field_7545 + 1));
        class_243 cp = c.method_19326();
        Out.line(String.format(Locale.ROOT, "camera %.2f %.2f %.2f yaw %.1f pitch %.1f",
                cp.field_1352, cp.field_1351, cp.field_1350, c.method_19330(), c.method_19329()));
    }
}
