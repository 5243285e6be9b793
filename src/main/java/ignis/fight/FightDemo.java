/*
 * Runs a scripted client-side demo of the fight interface when the votivefight.demo property is
 * set, and writes a PNG frame for each scripted moment into the directory that property names.
 * tick is the only driver: it waits out a startup delay, calls setup once to fix time and weather
 * and spawn three fake players around the player, then advances through timed steps keyed on
 * milliseconds since the current step began. The scene property picks one of three single-step
 * scenes instead of the main step sequence. Static state (step, stepAt, the done set and the
 * fakes) is shared across ticks, and once turns each timed moment into a single action. Every path
 * ends by setting step to 99, after which tick does nothing.
 */
package ignis.fight;

import com.mojang.authlib.GameProfile;
import com.votive.oblik.gui.SpellClientState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.IntToDoubleFunction;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2588;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_745;
import org.lwjgl.glfw.GLFW;

final class FightDemo {
    /**
     * True whenever the property exists at all, even if empty; OUT reuses the same value as the
     * frame directory, so the "." default only applies when the demo is off.
     */
    static final boolean ON = System.getProperty("votivefight.demo") != null;
    private static final File OUT = new File(System.getProperty("votivefight.demo", "."));

    // сцена прогона: nearby, throw_area, hotbar; пусто — основной сценарий
    private static final String SCENE = System.getProperty("votivefight.demo.scene", "");

    /**
     * Fixed ids so the fake players and the HUD entries that name them refer to the same UUIDs on
     * every run.
     */
    private static final UUID ELIAN = UUID.fromString("bd27b4f2-c085-4ac9-a599-e3580d3a2dc6");
    private static final UUID MIRA = UUID.fromString("1df99531-3d2b-4a36-a7cc-1752de27660b");
    private static final UUID OSVIN = UUID.fromString("0cdbbb62-365f-4c2c-a849-dddd1c43af35");

    private static final String ME_NAME = "Кайрен";

    static boolean potionHint;

    /**
     * -1 means setup has not run yet; next moves it to 0, and 99 marks a finished run.
     */
    private static int step = -1;
    private static long stepAt;
    /**
     * Zero means the startup delay has not been armed; the first tick with a world sets it and
     * returns.
     */
    private static long readyAt;

    private static final List<class_745> fakes = new ArrayList<>();
    private static class_745 elian, mira, osvin;
    /**
     * Player position and yaw captured once in setup; later steps place fakes and aim relative to
     * this anchor, not to where the player has since moved.
     */
    private static class_243 base;
    private static float baseYaw;

    private FightDemo() {}

    /**
     * Called every client tick; all timing is wall-clock, so a slow frame only delays when a once
     * threshold is seen, never skips it.
     */
    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // окно запроса серверного ресурспака закрываем сразу
        if (mc.field_1755 instanceof class_410 cs && cs.method_25440().method_10851() instanceof class_2588 tt
                && tt.method_11022().startsWith("multiplayer.texturePrompt")) cs.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        long now = System.currentTimeMillis();
        if (readyAt == 0) {
            // Default delay 9000 ms: a tick at now = 1000 arms readyAt = 10000, and nothing else
            // happens until a tick at or after 10000.
            readyAt = now + Long.getLong("votivefight.demo.delay", 9_000);
            return;
        }
        if (now < readyAt) return;
        if (step < 0) {
            setup(mc);
            // setup and next run in the same tick, so step 0 starts its clock at the moment the
            // fakes appear.
            next(now);
            return;
        }
        // An ended run (step 99) does nothing more; under step 99 every once key would be new.
        if (step >= 99) return;
        // Milliseconds since the current step began; each once(t, x) below fires on the first tick
        // where t reaches x.
        long t = now - stepAt;
        if (SCENE.equals("nearby")) {
            nearbyScene(mc, t);
            return;
        }
        if (SCENE.equals("throw_area")) {
            throwAreaScene(mc, t);
            return;
        }
        if (SCENE.equals("hotbar")) {
            hotbarScene(mc, t);
            return;
        }
        switch (step) {
            case 0 -> { // портреты: вид полос, режим голов, поворот
                // Skips a tick that lands in the same millisecond the step started, so thresholds
                // are only tested after time has passed.
                if (t == 0) return;
                if (once(t, 50)) {
                    FightSkin.buttonStyle = 2;
                    var s = state(FightState.PH_TURN, 1, 47, 60, entry(MIRA, "Мира", 4, 4, 321), entry(me(mc), ME_NAME, 3, 3, 0),
                            entry(ELIAN, "Элиан Виль", 2, 3, 0), entry(OSVIN, "Освин", 3, 3, 0));
                    FightState.state = s;
                    FightConfig.follow = true;
                }
                // Eight variants, one per combination of three bits: bit 0 picks bar style 0 or 3,
                // bit 1 picks head mode 1 or 0, bit 2 picks a portrait turn of 22 or 0. For i = 5
                // (binary 101) that is bar style 3, mode 0, turn 0; the frames are q6_portrait_1
                // to q6_portrait_8 and the step ends once t passes 2600 + 8·1200 = 12200.
                if (variantsTimed(mc, t, 2600, "q6_portrait", 8, i -> {
                    FightHud.barStyle = (i & 1) == 0 ? 0 : 3;
                    FightHeads.mode = ((i & 2) != 0) ? 1 : 0;
                    FightPortrait.mine = new FightPortrait.Pose((i & 4) == 0 ? 22f : 0f, 1f, 0f, 0f);
                })) {
                    // Restores head mode 1 and the default pose so later steps do not inherit the
                    // last variant.
                    FightHeads.mode = 1;
                    FightPortrait.mine = FightPortrait.Pose.DEFAULT;
                    next(now);
                }
            }
            case 1 -> { // тактика: путь, бросок по цели, возврат
                if (once(t, 50)) {
                    // Moves Elian to 1.7 blocks ahead of the base point along baseYaw, facing back
                    // toward it, keeping his current height.
                    var f = class_243.method_1030(0, baseYaw);
                    var at = base.method_1019(f.method_1021(1.7));
                    elian.method_5808(at.field_1352, elian.method_23318(), at.field_1350, baseYaw + 180, 0);
                    elian.method_43391(at.field_1352, elian.method_23318(), at.field_1350);
                    var s = state(FightState.PH_TURN, 1, 47, 60, entry(me(mc), ME_NAME, 3, 3, 0), entry(ELIAN, "Элиан Виль", 2, 3, 0),
                            entry(MIRA, "Мира", 4, 4, 0), entry(OSVIN, "Освин", 3, 3, 0));
                    // The player is listed first here, unlike step 0, and the ring, start point
                    // and move limit of 6 are set so the tactical view has a path to draw from the
                    // player's position.
                    s.opts = 1;
                    s.ring = true;
                    s.sx = mc.field_1724.method_23317();
                    s.sy = mc.field_1724.method_23318();
                    s.sz = mc.field_1724.method_23321();
                    s.moveMax = 6;
                    FightState.state = s;
                }
                if (once(t, 1600)) {
                    if (!FightTactical.on) FightTactical.toggle();
                    // Cursor positions are offsets from the screen centre (70 right and 10 down,
                    // later 40 left and 30 down) so the two path frames show different targets.
                    FightTactical.mx = FightUi.width(mc) / 2.0 + 70;
                    FightTactical.my = FightUi.height(mc) / 2.0 + 10;
                }
                if (once(t, 3400)) shot(mc, "tac_path");
                if (once(t, 3600)) {
                    FightTactical.mx = FightUi.width(mc) / 2.0 - 40;
                    FightTactical.my = FightUi.height(mc) / 2.0 + 30;
                }
                if (once(t, 4800)) shot(mc, "tac_path2");
                if (once(t, 5000)) {
                    // Parking the cursor at -1 before the roll, so the path preview does not
                    // overlap the roll frames.
                    FightTactical.mx = FightTactical.my = -1;
                    FightRolls.focus(me(mc), OSVIN, 1, 0);
                }
                if (once(t, 7000)) shot(mc, "tac_shot");
                if (once(t, 7200)) FightRolls.result(1, 0);
                if (once(t, 11500)) shot(mc, "tac_back");
                // 11900 leaves 400 ms after the tac_back frame before moving on.
                if (t > 11900) next(now);
            }
            case 2 -> { // сброс боя и завершение прогона
                // Resets the fight state before the closing call and step 99, the same end
                // sequence every scene uses.
                if (t > 1500) {
                    FightState.reset();
                    mc.method_1592();
                    step = 99;
                }
            }
            default -> {}
        }
    }

    /** сцена «рядом идёт бой»: табло наблюдателя вблизи и издалека. */
    private static void nearbyScene(class_310 mc, long t) {
        // The board is built from the fakes' current x and z, so it must run after setup has
        // spawned them.
        if (once(t, 50)) {
            FightState.state = null; // сам игрок не в бою — только табло
            var nb = new FightState.Nearby();
            nb.fightId = 7;
            nb.round = 2;
            nb.lobby = false;
            nb.joinRange = 16;
            nb.block = 0;
            nb.at = System.currentTimeMillis();
            nb.entries = List.of(
                    new FightState.NearEntry(ELIAN, "Элиан Виль", 2, 3, 1, elian.method_23317(), elian.method_23321()),
                    new FightState.NearEntry(MIRA, "Мира", 4, 4, 64, mira.method_23317(), mira.method_23321()),
                    new FightState.NearEntry(OSVIN, "Освин", 3, 3, 0, osvin.method_23317(), osvin.method_23321()));
            FightState.nearby = nb;
        }
        if (once(t, 2600)) shot(mc, "nearby_fight");
        // Only block changes between the near and far frames, with 800 ms for the board to redraw.
        if (once(t, 2800)) FightState.nearby.block = 3;
        if (once(t, 3600)) shot(mc, "nearby_fight_far");
        // The step < 99 check makes this ending run once even though tick already stops at 99.
        if (t > 4200 && step < 99) {
            FightState.nearby = null;
            mc.method_1592();
            step = 99;
        }
    }

    /** мышь держится на цели только в сцене throw_area, пока курсор ведёт демо. */
    private static boolean aimMouse;

    /**
     * Requires ON as well, so the aim flag cannot hold the mouse when the demo is disabled.
     */
    static boolean holdMouse() {
        return ON && aimMouse;
    }

    /** сцена броска зелья по площади: облако и огонь в тактике, затем облако от первого лица. */
    private static void throwAreaScene(class_310 mc, long t) {
        // All placement uses the yaw returned by flattest rather than baseYaw, so the throw target
        // sits on the flattest of the four compass sides.
        if (once(t, 50)) {
            float yaw = flattest(mc);
            var fwd = class_243.method_1030(0, yaw);
            var right = class_243.method_1030(0, yaw + 90);
            var at = base.method_1019(fwd.method_1021(4.5));
            place(mc, elian, at, yaw + 180);
            // остальных ставим на высоту Элиана
            var ey = new class_243(0, elian.method_23318() - at.field_1351, 0);
            place(mc, mira, at.method_1019(right.method_1021(-1.1)).method_1019(fwd.method_1021(-0.3)).method_1019(ey),
                    yaw + 200);
            place(mc, osvin, at.method_1019(right.method_1021(3.2)).method_1019(fwd.method_1021(-1.5)).method_1019(ey),
                    yaw + 155);
            turn(mc, yaw, 30);
            var s = state(FightState.PH_TURN, 2, 41, 60, entry(me(mc), ME_NAME, 3, 3, 1), entry(ELIAN, "Элиан Виль", 3, 3, 0),
                    entry(MIRA, "Мира", 4, 4, 0), entry(OSVIN, "Освин", 2, 3, 0));
            // Bit pattern is passed through as set; the bonuses, potion flags and area sizes give
            // the throw preview values to draw (1.5 for the cloud, 4.5 for fire).
            s.opts = 0x800001;
            s.ring = true;
            s.sx = mc.field_1724.method_23317();
            s.sy = mc.field_1724.method_23318();
            s.sz = mc.field_1724.method_23321();
            s.moveMax = 8;
            s.atkBonus = 3;
            s.matkBonus = 0;
            s.defBonus = Map.of(ELIAN, 1, MIRA, 0, OSVIN, 2, me(mc), 1);
            s.potionsOn = true;
            s.v15 = true;
            s.potionArea = 1.5f;
            s.potionAreaFire = 4.5f;
            s.v16 = true;
            s.handKind = FightState.TK_CLOUD;
            FightState.state = s;
            // Tactical view must be on before aimMouse is set, since the cursor written below is
            // the tactical cursor.
            if (!FightTactical.on) FightTactical.toggle();
            aimMouse = true;
            FightHud.watchOn();
        }
        if (step >= 99) return;
        if (t > 50) {
            // держим полдень и ясную погоду
            mc.field_1687.method_8435(6000);
            mc.field_1687.method_8519(0);
            mc.field_1687.method_8496(0);
            // в руку — зелье под текущий вид броска
            int k = FightState.state == null ? FightState.TK_CLOUD : FightState.state.handKind;
            mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().field_7545,
                    class_1844.method_57400(class_1802.field_8436, k == FightState.TK_FIRE
                            ? class_1847.field_8987
                            : class_1847.field_8996));
            // курсор — на Элиана
            if (aimMouse) {
                float[] q = FightProject.toUi(elian.method_19538().method_1031(0, 1, 0));
                // A null projection means the point is not on screen this frame; the cursor keeps
                // its previous position.
                if (q != null) {
                    FightTactical.mx = FightHud.mouseX = q[0];
                    FightTactical.my = FightHud.mouseY = q[1];
                }
            }
        }
        if (once(t, 400)) {
            SpellAim.startThrow("Метнуть: Туманное зелье");
        }
        if (once(t, 3600)) shot(mc, "throw_area_cloud");
        if (once(t, 3800)) {
            // Changing handKind before starting the throw makes both the held potion and the
            // preview switch to fire.
            FightState.state.handKind = FightState.TK_FIRE;
            SpellAim.startThrow("Метнуть: Алхимический огонь");
        }
        if (once(t, 5600)) shot(mc, "throw_area_fire");
        // вторая часть: без тактики, камера сама смотрит на Элиана
        if (once(t, 5800)) {
            FightState.state.handKind = FightState.TK_CLOUD;
            aimMouse = false;
            // toggle flips the view, so this relies on it having been turned on at 50 ms.
            FightTactical.toggle();
            SpellAim.startThrow("Метнуть: Туманное зелье");
        }
        // Same yaw/pitch formula as lookAt but aimed 0.6 above Elian's feet, repeated each tick so
        // the camera stays on him until just after the 7600 frame.
        if (t > 5800 && t < 7700) {
            var eye = mc.field_1724.method_33571();
            var to = elian.method_19538().method_1031(0, 0.6, 0);
            double dx = to.field_1352 - eye.field_1352, dy = to.field_1351 - eye.field_1351, dz = to.field_1350 - eye.field_1350;
            turn(mc, (float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        }
        if (once(t, 7600)) shot(mc, "throw_area_cloud_fp");
        // Cancels the pending throw before clearing state so nothing from the aim outlives the
        // run.
        if (t > 8200) {
            SpellAim.cancel();
            FightState.reset();
            mc.method_1592();
            step = 99;
        }
    }

    /** сцена хотбара: клики, колесо и клавиши над тактикой и над экраном слежения; итог каждого шага — в лог. */
    private static void hotbarScene(class_310 mc, long t) {
        // Nine items go into slots 0–8 and slot 0 is selected, so every later log line can compare
        // the selected slot with an expected one.
        var inv = mc.field_1724.method_31548();
        if (once(t, 50)) {
            var items = new class_1792[] {class_1802.field_8371, class_1802.field_8102, class_1802.field_8399,
                    class_1802.field_8475, class_1802.field_49814, class_1802.field_8547, class_1802.field_8255,
                    class_1802.field_8279, class_1802.field_8810};
            for (int i = 0; i < 9; i++) inv.method_5447(i, new class_1799(items[i]));
            inv.field_7545 = 0;
            var s = state(FightState.PH_TURN, 2, 41, 60, entry(ELIAN, "Элиан Виль", 3, 3, 1), entry(me(mc), ME_NAME, 3, 3, 0),
                    entry(MIRA, "Мира", 4, 4, 0), entry(OSVIN, "Освин", 2, 3, 0));
            s.opts = 0;
            FightState.state = s;
            if (!FightTactical.on) FightTactical.toggle();
        }
        if (step >= 99) return;
        final var W = mc.method_22683().method_4486();
        final var H = mc.method_22683().method_4502();
        double cy = H - 11; // по центру хотбара
        // Centre x of hotbar cell slot: W/2 − 91 + 1 + 20·slot + 10; with W = 480, slot 4 gives
        // 240 − 91 + 1 + 80 + 10 = 240, the screen centre.
        IntToDoubleFunction cx = slot -> W / 2.0 - 91 + 1 + slot * 20 + 10;
        double mid = W / 2.0;
        // Read every tick, so s0 is whatever screen is open at that moment; the null checks skip
        // input when no screen is open.
        var s0 = mc.field_1755;
        // ── 1. тактический экран
        if (once(t, 1500)) hb(mc, "сверху: экран " + name(s0) + ", слот в начале", 0);
        // The want argument is the zero-based slot the input should leave selected, for example 4
        // after clicking cell 5; hb logs the mismatch instead of stopping.
        if (once(t, 1700) && s0 != null) { s0.method_25402(cx.applyAsDouble(4), cy, 0); hb(mc, "сверху, чужой ход: ЛКМ по ячейке 5", 4); }
        if (once(t, 1900) && s0 != null) { s0.method_25401(cx.applyAsDouble(4), cy, 0, -1); hb(mc, "сверху: колесо вниз над хотбаром", 5); }
        if (once(t, 2100) && s0 != null) { s0.method_25404(key(mc, 1), 0, 0); hb(mc, "сверху, чужой ход: клавиша 2", 1); }
        if (once(t, 2300) && s0 != null) { s0.method_25401(mid, H / 2.0, 0, 1); hb(mc, "сверху: колесо вверх посреди экрана (приближение)", 1); }
        if (once(t, 2900)) shot(mc, "hotbar_tac");
        // ── 2. свой ход: клавиша 7 на тактическом экране
        if (once(t, 3100) && s0 != null) { FightState.state.opts = 1; s0.method_25404(key(mc, 6), 0, 0);
            hb(mc, "сверху, свой ход: клавиша 7 (рывок, слот не меняется)", 1); FightState.state.opts = 0; }
        // ── 3. экран слежения
        if (once(t, 3300)) {
            // All watch-screen inputs are sent in this one tick on the newly opened screen, each
            // followed by its log line so the results stay in order.
            FightTactical.toggle();
            mc.method_1507(new FightWatchScreen(false));
            var ws = mc.field_1755;
            hb(mc, "слежение: экран " + name(ws), 1);
            ws.method_25404(key(mc, 2), 0, 0); hb(mc, "слежение, чужой ход: клавиша 3", 2);
            ws.method_25402(cx.applyAsDouble(7), cy, 0); hb(mc, "слежение: ЛКМ по ячейке 8", 7);
            ws.method_25401(cx.applyAsDouble(7), cy, 0, 1); hb(mc, "слежение: колесо вверх над хотбаром", 6);
            ws.method_25401(mid, H / 2.0, 0, -1); hb(mc, "слежение: колесо посреди экрана (приближение камеры)", 6);
        }
        if (once(t, 3800)) shot(mc, "hotbar_watch");
        // Also closes the open screen, which the other scenes do not need since they open none.
        if (t > 4600) { FightState.reset(); mc.method_1507(null); mc.method_1592(); step = 99; }
    }

    /**
     * Key code of entry i in the options key array field_1852; callers pair index i with hotbar
     * slot i, so key(mc, 6) is logged as key 7.
     */
    private static int key(class_310 mc, int i) {
        return class_3675.method_15981(mc.field_1690.field_1852[i].method_1428()).method_1444();
    }

    private static String name(class_437 s) {
        return s == null ? "нет" : s.getClass().getSimpleName();
    }

    private static void hb(class_310 mc, String what, int want) {
        // Logs the one-based slot, the held item and OK or the expected one-based slot when they
        // differ.
        int got = mc.field_1724.method_31548().field_7545;
        FightFx.LOG.info("[hotbar-demo] {} → слот {} ({}) {}", what, got + 1, mc.field_1724.method_6047().method_7909(),
                got == want ? "OK" : "НЕ ТО: ждали " + (want + 1));
    }

    // из четырёх сторон света выбирает ту, где вокруг точки броска больше ровного пола
    private static float flattest(class_310 mc) {
        // Fallback yaw if no side has a floor: baseYaw rounded to a multiple of 90, for example
        // 130 → 90.
        float best = Math.round(baseYaw / 90f) * 90f;
        int bestN = -1;
        for (int i = 0; i < 4; i++) {
            // Candidates are the rounded yaw plus 0, 90, 180 and 270, so with baseYaw 130 they are
            // 90, 180, 270 and 360.
            float yaw = Math.round(baseYaw / 90f) * 90f + i * 90;
            var at = base.method_1019(class_243.method_1030(0, yaw).method_1021(4.5));
            double ey = floorY(mc, at.field_1352, at.field_1350, at.field_1351);
            if (Double.isNaN(ey)) continue; // пола нет — сторону пропускаем
            int n = 0;
            // Counts the 81 columns in a 9×9 square around the point whose floor lies within one
            // block of the centre floor.
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                double y = floorY(mc, at.field_1352 + dx, at.field_1350 + dz, ey);
                if (!Double.isNaN(y) && Math.abs(y - ey) <= 1) n++;
            }
            // Strict greater-than keeps the earlier side on a tie.
            if (n > bestN) { bestN = n; best = yaw; }
        }
        return best;
    }

    /** поверхность, на которой можно стоять, в столбце (x,z) возле высоты yRef: поиск вверх/вниз до ±3.
     * NaN — пола нет. */
    private static double floorY(class_310 mc, double x, double z, double yRef) {
        var p = new class_2338.class_2339();
        // The 0.01 nudge keeps a height just under a whole number from being floored one block
        // low.
        int by = class_3532.method_15357(yRef + 0.01);
        for (int i = 0; i <= 6; i++) {
            // Offsets are tried in the order 0, +1, −1, +2, −2, +3, −3, so the closest standable
            // block wins and upward wins a tie.
            p.method_10103(class_3532.method_15357(x), by + ((i & 1) == 1 ? (i + 1) / 2 : -(i / 2)), class_3532.method_15357(z));
            if (FightTactical.standable(mc.field_1687, p))
                return p.method_10264() + FightTactical.floorOffset(mc.field_1687, p);
        }
        return Double.NaN;
    }

    /** ставит фейка в точку ногами на пол; без пола — на верх столбца, если он рядом по высоте. */
    private static void place(class_310 mc, class_745 e, class_243 at, float yaw) {
        double y = floorY(mc, at.field_1352, at.field_1350, at.field_1351);
        // Without a floor, the heightmap top is used only when it is under 4 blocks away from the
        // target height; otherwise the fake keeps the target height.
        if (Double.isNaN(y)) {
            int top = mc.field_1687.method_8624(class_2902.class_2903.field_13203,
                    class_3532.method_15357(at.field_1352), class_3532.method_15357(at.field_1350));
            y = Math.abs(top - at.field_1351) < 4 ? top : at.field_1351;
        }
        e.method_5808(at.field_1352, y, at.field_1350, yaw, 0);
        e.method_43391(at.field_1352, y, at.field_1350);
        e.method_5847(yaw);
        e.method_5636(yaw);
    }

    /** по варианту каждые 1.2 с: применить, сбросить статистику голов, затем вывести её и снять кадр.
     * Вернуть true, когда все варианты отсняты. */
    private static boolean variantsTimed(class_310 mc, long t, long at, String name, int count, IntConsumer set) {
        // Each variant gets a 1200 ms slot: apply at 0, clear head stats at 200, print stats and
        // take a frame at 1100.
        for (int i = 0; i < count; i++) {
            long base = at + i * 1200L;
            if (once(t, base)) set.accept(i);
            if (once(t, base + 200)) FightHeads.statAndReset();
            if (once(t, base + 1100)) {
                System.out.println("[VotiveFight] " + name + "_" + (i + 1)
                        + " (вид " + FightHud.barStyle + ", режим " + FightHeads.mode + ", поворот " + FightPortrait.mine.turn() + "): "
                        + FightHeads.statAndReset());
                shot(mc, name + "_" + (i + 1));
            }
        }
        // True only once t passes the last slot's end, so the caller moves on after the final
        // frame.
        return t > at + count * 1200L;
    }

    /**
     * Same pattern with 450 ms per variant and a frame 350 ms after each, with no head statistics.
     */
    private static boolean variants(class_310 mc, long t, long at, String name, int count, IntConsumer set) {
        for (int i = 0; i < count; i++) {
            long base = at + i * 450L;
            if (once(t, base)) set.accept(i);
            if (once(t, base + 350)) shot(mc, name + "_" + (i + 1));
        }
        return t > at + count * 450L;
    }

    private static void demoSpells() {
        // Any Throwable is swallowed, so on failure the spell list and hasData stay as they were.
        try {
            SpellClientState.spells = List.of(
                    new SpellClientState.SpellEntry("wolf", "Волчий облик",
                            "Обратиться в волка. Внутри — сесть, лечь, рык.", "wolf", 0, true, "", 0, List.of()),
                    new SpellClientState.SpellEntry("wings", "Крылья", "Раскрыть крылья.", "wings", 30, true, "", 0, List.of()),
                    new SpellClientState.SpellEntry("snake", "Змеиный облик", "Обратиться в змею.", "snake", 60, false, "Сейчас нельзя", 0, List.of()));
            SpellClientState.hasData = true;
        } catch (Throwable ignored) {}
    }

    private static void setup(class_310 mc) {
        cmd(mc, "time set 6000");
        cmd(mc, "weather clear");
        cmd(mc, "gamerule doDaylightCycle false");
        cmd(mc, "gamerule doWeatherCycle false");
        // Commands go through cmd, so on a connection without an integrated server none of these
        // run and the world keeps its own time and weather.
        cmd(mc, "gamemode survival @p");

        base = mc.field_1724.method_19538();
        baseYaw = mc.field_1724.method_36454();
        var f = class_243.method_1030(0, baseYaw);
        var r = class_243.method_1030(0, baseYaw + 90);

        // Offsets are along baseYaw (f) and to its side (r): Elian 2.6 ahead, Mira 4.6 ahead and
        // 2.2 to the negative side, Osvin 7.0 ahead and 2.4 to the other side, each turned roughly
        // toward the player.
        elian = fake(mc, ELIAN, "Элиан Виль", base.method_1019(f.method_1021(2.6)), baseYaw + 180, -1001);
        mira = fake(mc, MIRA, "Мира", base.method_1019(f.method_1021(4.6)).method_1019(r.method_1021(-2.2)),
                baseYaw + 150, -1002);
        osvin = fake(mc, OSVIN, "Освин", base.method_1019(f.method_1021(7.0)).method_1019(r.method_1021(2.4)),
                baseYaw + 200, -1003);

        turn(mc, baseYaw, 5);
    }

    /**
     * The distinct negative ids passed by setup keep the three fakes apart from each other.
     */
    private static class_745 fake(class_310 mc, UUID id, String name, class_243 at, float yaw, int eid) {
        int top = mc.field_1687.method_8624(class_2902.class_2903.field_13203,
                class_3532.method_15357(at.field_1352), class_3532.method_15357(at.field_1350));
        // Uses the heightmap top only when it is under 4 blocks from the requested height; a
        // roofed or deep column keeps the requested height.
        double y = Math.abs(top - at.field_1351) < 4 ? top : at.field_1351;
        var e = new class_745(mc.field_1687, new GameProfile(id, name));
        e.method_5838(eid);
        e.method_5808(at.field_1352, y, at.field_1350, yaw, 0);
        e.method_43391(at.field_1352, y, at.field_1350);
        e.method_5847(yaw);
        e.method_5636(yaw);
        mc.field_1687.method_53875(e);
        // Kept in fakes as well as added to the world, so the list holds every spawned fake.
        fakes.add(e);
        return e;
    }

    private static void lookAt(class_310 mc, class_745 t) {
        var eye = mc.field_1724.method_33571();
        var to = t.method_19538().method_1031(0, 1.2, 0);
        double dx = to.field_1352 - eye.field_1352, dy = to.field_1351 - eye.field_1351, dz = to.field_1350 - eye.field_1350;
        // For a target straight along +z, dx = 0 and dz > 0 gives yaw 0; a target along +x gives
        // atan2(−1, 0) = −90. Pitch is negative when the target is above eye level.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        turn(mc, yaw, pitch);
    }

    private static void turn(class_310 mc, float yaw, float pitch) {
        mc.field_1724.method_36456(yaw);
        mc.field_1724.method_36457(pitch);
        // The same angles go into field_5982 and field_6004 too, along with the method_5847 call.
        mc.field_1724.field_5982 = yaw;
        mc.field_1724.field_6004 = pitch;
        mc.field_1724.method_5847(yaw);
    }

    private static void cmd(class_310 mc, String c) {
        var srv = mc.method_1576();
        // Returns without running when method_1576 yields null; otherwise the command is queued
        // with srv.execute rather than run on the calling thread.
        if (srv == null) return;
        srv.execute(() -> srv.method_3734().method_44252(srv.method_3739(), c));
    }

    private static UUID me(class_310 mc) {
        return mc.field_1724.method_5667();
    }

    private static FightState.Entry entry(UUID u, String n, int h, int m, int flags) {
        // The sixth Entry argument is always 0 here.
        return new FightState.Entry(u, n, h, m, flags, 0);
    }

    private static FightState.NearEntry near(class_745 e, String n, int h, int m, int flags) {
        return new FightState.NearEntry(e.method_5667(), n, h, m, flags, e.method_23317(), e.method_23321());
    }

    private static FightState.State state(int phase, int round, int secLeft, int secTotal, FightState.Entry... list) {
        var s = new FightState.State();
        s.phase = phase;
        s.round = round;
        s.secLeft = secLeft;
        s.secTotal = secTotal;
        // Melee, ranged and special values are fixed for every demo state; only phase, round,
        // timer and entries differ between calls.
        s.melee = 3.3f;
        s.ranged = 14.0f;
        s.special = 3.3f;
        s.entries = List.of(list);
        // Timestamped at creation, so a state built in one step carries that step's time.
        s.at = System.currentTimeMillis();
        return s;
    }

    /**
     * Keys are "step:at", so the same threshold in a different step is a new key; nothing is ever
     * removed during a run.
     */
    private static final Set<String> done = new HashSet<>();

    private static boolean once(long t, long at) {
        // Fires on the first call with t at or past at for this step and threshold, and never
        // again for that pair.
        return t >= at && done.add(step + ":" + at);
    }

    private static void next(long now) {
        step++;
        stepAt = now;
        // Clears the HUD's demo cursor and hover so nothing left from the previous step shows up
        // in the next step's frames.
        FightHud.demoCursor = false;
        FightHud.demoHover = null;
        FightHud.demoPark();
    }

    private static void shot(class_310 mc, String name) {
        // Creates the output directory if needed, then writes name.png there; the result callback
        // ignores the outcome.
        OUT.mkdirs();
        class_318.method_22690(OUT, name + ".png", mc.method_1522(), t -> {});
    }
}
