package ignis.fight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * Отложенные звуки боя.
 * <p>
 * Одинаковые звуки (то же имя и высота), попавшие в одно окно {@link #MERGE},
 * сливаются в один, немного громче.
 */
public final class FightSounds {
    private FightSounds() {
    }

    /** Общий множитель громкости. */
    static final float GAIN = 1f;

    /** Окно в миллисекундах, внутри которого одинаковые звуки сливаются. */
    static final long MERGE = 40;

    /** Звук, опоздавший на столько миллисекунд и больше, уже не играется. */
    private static final long STALE = 300;

    private record Job(long at, String name, float pitch, float volume, Object tag) {
    }

    private record Call(long at, Runnable run) {
    }

    /**
     * These are plain collections, touched from the callers and from the render and tick
     * callbacks.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    private static final List<Call> CALLS = new ArrayList<>();
    private static final Map<String, class_2960> IDS = new HashMap<>();
    private static final Map<String, Long> PLAYED = new HashMap<>();

    static {
        // frame() runs from both hooks. It returns at once when both queues are empty.
        WorldRenderEvents.START.register(ctx -> frame());
        ClientTickEvents.END_CLIENT_TICK.register(c -> frame());
    }

    /**
     * Запланировать звук на момент {@code at} (время в миллисекундах, как
     * {@link System#currentTimeMillis()}).
     */
    public static void at(String name, long at, float pitch, float volume) {
        at(name, at, pitch, volume, null);
    }

    /** То же, с меткой для {@link #cancel(Object)}. */
    public static void at(String name, long at, float pitch, float volume, Object tag) {
        JOBS.add(new Job(at, name, pitch, volume, tag));
    }

    /** Сыграть сразу, если такой же звук не звучал в последние {@link #MERGE} мс. */
    public static void now(String name, float pitch, float volume) {
        long now = System.currentTimeMillis();
        String key = key(name, pitch);
        Long p = PLAYED.get(key);
        // The gap is checked in both directions, so a merge still happens if the recorded time is
        // slightly in the future.
        if (p != null && Math.abs(now - p) < MERGE) {
            return;
        }
        PLAYED.put(key, now);
        play(name, pitch, volume);
    }

    /** Снять ещё не прозвучавшие звуки с этой меткой; {@code null} ничего не снимает. */
    public static void cancel(Object tag) {
        if (tag != null) {
            JOBS.removeIf(j -> Objects.equals(j.tag(), tag));
        }
    }

    /** Выполнить действие в момент {@code at}. */
    static void call(long at, Runnable run) {
        CALLS.add(new Call(at, run));
    }

    static void frame() {
        if (JOBS.isEmpty() && CALLS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();

        // Действия не сливаются, выполняются все наступившие.
        if (!CALLS.isEmpty()) {
            // Due actions are collected first and run after the scan. An action that calls call()
            // therefore does not disturb the iterator, and its new action waits for a later frame.
            List<Call> due = new ArrayList<>();
            Iterator<Call> it = CALLS.iterator();
            while (it.hasNext()) {
                Call c = it.next();
                if (c.at() <= now) {
                    it.remove();
                    due.add(c);
                }
            }
            for (Call c : due) {
                try {
                    c.run().run();
                } catch (RuntimeException e) {
                    FightFx.LOG.warn("[votivefight] звук боя: {}", e.toString());
                }
            }
        }

        // Наступившие звуки берутся по одному, начиная с самого раннего.
        while (true) {
            Job j = null;
            for (Job x : JOBS) {
                // Strict < means that of several jobs with the same time, the first in list order
                // is taken.
                if (x.at() <= now && (j == null || x.at() < j.at())) {
                    j = x;
                }
            }
            if (j == null) {
                break;
            }
            JOBS.remove(j);
            // Example: a job due at 1000 seen at 1300 is dropped.
            if (now - j.at() >= STALE) {
                continue; // слишком опоздал
            }
            // Сливаем с такими же звуками из окна MERGE.
            String key = key(j.name(), j.pitch());
            int n = 1;
            float vol = j.volume();
            Iterator<Job> it = JOBS.iterator();
            while (it.hasNext()) {
                Job x = it.next();
                // j is the earliest due job, so every match lies 0 to 39 ms after it. Matches not
                // yet due are pulled forward and removed as well.
                if (x.at() - j.at() < MERGE && key(x.name(), x.pitch()).equals(key)) {
                    it.remove();
                    n++;
                    // The loudest volume is kept and multiplied by sqrt(n), capped at 1.4. Since
                    // sqrt(2) ≈ 1.414, any merge of two or more gives exactly ×1.4.
                    vol = Math.max(vol, x.volume());
                }
            }
            // Такой звук уже звучал в пределах окна.
            Long p = PLAYED.get(key);
            // This compares the scheduled time, not the current time, against the last play.
            if (p != null && Math.abs(j.at() - p) < MERGE) {
                continue;
            }
            PLAYED.put(key, j.at());
            play(j.name(), j.pitch(), vol * (float) Math.min(1.4, Math.sqrt(n)));
        }
    }

    private static String key(String name, float pitch) {
        // Высота округляется до сотых.
        return name + "@" + Math.round(pitch * 100);
    }

    /** Забыть все запланированные звуки и действия. */
    static void reset() {
        JOBS.clear();
        CALLS.clear();
        PLAYED.clear();
    }

    private static void play(String name, float pitch, float volume) {
        class_310 mc = class_310.method_1551();
        // Without a sound manager the sound is dropped, not requeued.
        if (mc.method_1483() == null) {
            return; // играть некуда
        }
        // Ids are built once per name in the votivefight namespace and then reused.
        class_2960 id = IDS.computeIfAbsent(name, n -> class_2960.method_60655("votivefight", n));
        mc.method_1483()
                .method_4873(new class_1109(id,
                        class_3419.field_15248, volume * GAIN,
                        pitch, class_1113.method_43221(),
                        false, 0,
                        class_1113.class_1114.field_5478,
                        0.0, 0.0, 0.0, true));
    }
}
