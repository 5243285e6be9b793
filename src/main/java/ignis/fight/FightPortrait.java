/*
 * Keeps the portrait poses for the fight queue: the player's own pose and snapshot, and the poses
 * and snapshots received for others. Pose values stay within the limits below both for local edits
 * (set) and for incoming ones (remote). A snapshot is 36 floats taken from six model parts.
 * Setting capturing makes the next applyOrCapture for the local player record one, save it and
 * send it. The own pose and snapshot persist in a properties file in the config folder and go to
 * the server through FightNet.
 */
package ignis.fight;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;

/** Поза 3D-портрета в очереди боя: своя и чужие, плюс точные снимки позы модели. */
public final class FightPortrait {
    /**
     * Bounds for each pose value, passed with it to class_3532.method_15363 in set and remote.
     */
    static final float TURN_MIN = -60, TURN_MAX = 60;
    static final float ZOOM_MIN = 0.7f, ZOOM_MAX = 1.8f;
    static final float LIFT_MIN = -0.35f, LIFT_MAX = 0.35f;
    static final float TILT_MIN = -25, TILT_MAX = 25;

    private FightPortrait() {}

    record Pose(float turn, float zoom, float lift, float tilt) {
        /**
         * Used for players with no received pose and as the start value of mine.
         */
        static final Pose DEFAULT = new Pose(22f, 1f, 0f, 0f);
    }

    /**
     * The local player's pose, which of returns instead of any entry in others.
     */
    static Pose mine = Pose.DEFAULT;
    static final Map<UUID, Pose> others = new HashMap<>();

    /** Свой снимок позы модели: 6 частей по 6 чисел (три угла и три смещения). */
    static float[] mySnap;
    /**
     * Snapshots of other players by UUID; the local player's own is mySnap.
     */
    static final Map<UUID, float[]> snaps = new HashMap<>();

    /** Снять позу своей модели при следующей отрисовке. */
    static boolean capturing;

    /** Открыт экран настройки портрета. */
    static boolean editing;

    static int windowStyle;

    /**
     * The local player's UUID always resolves to mySnap, even if the map has an entry for it.
     */
    static float[] snapOf(UUID u) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(u)) return mySnap;
        return snaps.get(u);
    }

    /** Ключ снимка для кэша; 0 — снимка нет. */
    static int snapKey(UUID u) {
        float[] s = snapOf(u);
        // Equal contents give equal keys, so the key changes only when the snapshot array's values
        // change.
        return s == null ? 0 : Arrays.hashCode(s);
    }

    /**
     * Снимает позу своей модели, если это запрошено, иначе накладывает на модель
     * сохранённый снимок игрока и подтягивает к частям их верхние слои.
     */
    public static void applyOrCapture(UUID u, class_591<?> m) {
        class_310 mc = class_310.method_1551();
        boolean me = mc.field_1724 != null && mc.field_1724.method_5667().equals(u);
        // The order of this array fixes the layout: part i uses slots i*6 to i*6+5.
        class_630[] parts = {m.field_3398, m.field_3391, m.field_3401, m.field_27433, m.field_3392, m.field_3397};
        if (me && capturing) {
            float[] s = new float[36];
            for (int i = 0; i < 6; i++) {
                class_630 p = parts[i];
                // The first three fields of each part go to the angle slots and the next three to
                // the offset slots, matching the scaling in FightNet.snap.
                s[i * 6]     = p.field_3654;
                s[i * 6 + 1] = p.field_3675;
                s[i * 6 + 2] = p.field_3674;
                s[i * 6 + 3] = p.field_3657;
                s[i * 6 + 4] = p.field_3656;
                s[i * 6 + 5] = p.field_3655;
            }
            // The flag is cleared before saving so each request records exactly one snapshot.
            capturing = false;
            mySnap = s;
            save();
            FightNet.snap(s);
            return;
        }
        float[] s = me ? mySnap : snaps.get(u);
        // A snapshot shorter than 36 is ignored, and the model keeps the pose it already has.
        if (s != null && s.length >= 36) {
            for (int i = 0; i < 6; i++) {
                class_630 p = parts[i];
                p.field_3654 = s[i * 6];
                p.field_3675 = s[i * 6 + 1];
                p.field_3674 = s[i * 6 + 2];
                p.field_3657 = s[i * 6 + 3];
                p.field_3656 = s[i * 6 + 4];
                p.field_3655 = s[i * 6 + 5];
            }
            // Each second model part takes method_17138 from its matching first part, in the same
            // order as parts.
            m.field_3394.method_17138(m.field_3398);
            m.field_3483.method_17138(m.field_3391);
            m.field_3486.method_17138(m.field_3401);
            m.field_3484.method_17138(m.field_27433);
            m.field_3479.method_17138(m.field_3392);
            m.field_3482.method_17138(m.field_3397);
            return;
        }
    }

    static void clearSnap() {
        mySnap = null;
        // save then omits the snap key, and a null snapshot tells the server to drop it.
        save();
        FightNet.snap(null);
    }

    static Pose of(UUID u) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(u)) return mine;
        return others.getOrDefault(u, Pose.DEFAULT);
    }

    /** Поза другого игрока с сервера; свою не принимаем. */
    static void remote(UUID u, float turn, float zoom, float lift, float tilt) {
        class_310 mc = class_310.method_1551();
        // The server's copy of the own pose is ignored, so it never overwrites mine.
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(u)) return;
        others.put(u, new Pose(
                class_3532.method_15363(turn, TURN_MIN, TURN_MAX),
                class_3532.method_15363(zoom, ZOOM_MIN, ZOOM_MAX),
                class_3532.method_15363(lift, LIFT_MIN, LIFT_MAX),
                class_3532.method_15363(tilt, TILT_MIN, TILT_MAX)));
    }

    static void send() {
        FightNet.pose(mine.turn, mine.zoom, mine.lift, mine.tilt);
        // Pose first, then snapshot; with mySnap null this sends the clear flag.
        FightNet.snap(mySnap);
    }

    static void set(Pose p) {
        mine = new Pose(
                class_3532.method_15363(p.turn, TURN_MIN, TURN_MAX),
                class_3532.method_15363(p.zoom, ZOOM_MIN, ZOOM_MAX),
                class_3532.method_15363(p.lift, LIFT_MIN, LIFT_MAX),
                class_3532.method_15363(p.tilt, TILT_MIN, TILT_MAX));
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("votivefight-portrait.properties");
    }

    /** Ошибки чтения молча пропускаются. */
    static void load() {
        Path f = file();
        if (!Files.exists(f)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f)) {
            p.load(r);
            set(new Pose(num(p, "turn", 22f), num(p, "zoom", 1f),
                    num(p, "lift", 0f), num(p, "tilt", 0f)));
            String sn = p.getProperty("snap", "");
            if (!sn.isBlank()) {
                String[] a = sn.split(",");
                // Only exactly 36 comma-separated values count. A number that fails to parse
                // throws into the catch below and leaves mySnap unchanged.
                if (a.length == 36) {
                    float[] s = new float[36];
                    for (int i = 0; i < 36; i++) s[i] = Float.parseFloat(a[i].trim());
                    mySnap = s;
                }
            }
        } catch (Exception ignored) {}
    }

    static void save() {
        // Демо на диск не пишет.
        if (FightDemo.ON) return;
        Properties p = new Properties();
        p.setProperty("turn", String.valueOf(mine.turn));
        p.setProperty("zoom", String.valueOf(mine.zoom));
        p.setProperty("lift", String.valueOf(mine.lift));
        p.setProperty("tilt", String.valueOf(mine.tilt));
        if (mySnap != null) {
            StringBuilder sb = new StringBuilder();
            // Values are comma-joined with Float's string form, which load parses back.
            for (int i = 0; i < mySnap.length; i++) sb.append(i == 0 ? "" : ",").append(mySnap[i]);
            p.setProperty("snap", sb.toString());
        }
        try (Writer w = Files.newBufferedWriter(file())) {
            p.store(w, "VotiveFight: свой портрет в очереди боя");
        } catch (Exception ignored) {}
    }

    private static float num(Properties p, String k, float def) {
        try {
            // A missing key parses the default's own string form and so returns def.
            return Float.parseFloat(p.getProperty(k, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
