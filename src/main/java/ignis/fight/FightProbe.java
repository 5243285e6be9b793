package ignis.fight;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1297;
import net.minecraft.class_310;

/**
 * Диагностика: пишет в лог состояние экрана, камеры и боя, только когда оно меняется,
 * и выполняет отладочные команды из файла probe_cmd.txt в каталоге игры.
 */
final class FightProbe {

    /** Включается системным свойством votivefight.probe с любым значением. */
    static final boolean ON = System.getProperty("votivefight.probe") != null;

    /**
     * Last logged state line. It starts empty, so the first tick always logs.
     */
    private static String last = "";

    private FightProbe() {
    }

    static void tick(class_310 mc) {
        if (mc.field_1724 == null) return;
        // Commands are handled every tick before the state line is built.
        command(mc);
        FightState.State s = FightState.state;
        class_1297 cam = mc.method_1560();
        String now = "экран " + (mc.field_1755 == null ? "нет" : mc.field_1755.getClass().getSimpleName())
                + ", камера " + (cam == null ? "нет"
                : (cam == mc.field_1724 ? "игрок" : cam.getClass().getSimpleName()))
                + ", freecam " + freecamOn()
                + ", бой " + (s == null ? "нет"
                : "фаза " + s.phase + (s.myTurn() ? ", мой ход" : ", чужой ход"))
                + ", сверху " + FightTactical.active()
                + ", слежение " + FightCamera.isFollowing();
        if (now.equals(last)) return; // состояние не изменилось — не пишем
        last = now;
        FightFx.LOG.info("[probe] {}", now);
    }

    /**
     * Выполняет команду из probe_cmd.txt («drink» или «slot N») и удаляет файл.
     */
    private static void command(class_310 mc) {
        // The command file is looked up in the game run directory.
        Path f = mc.field_1697.toPath().resolve("probe_cmd.txt");
        if (!Files.exists(f)) return;
        try {
            String c = Files.readString(f).trim();
            // The file is deleted before the command runs, so a failing command is tried once, not
            // every tick.
            Files.delete(f);
            if (c.equals("drink")) {
                FightInput.drink(mc);
            } else if (c.startsWith("slot ")) {
                // N is 1-based: "slot 1" selects index 0. A non-number throws and is logged by the
                // catch.
                FightHotbar.select(mc, Integer.parseInt(c.substring(5).trim()) - 1);
            }
            FightFx.LOG.info("[probe] команда «{}»: в руке {}, пьёт {}", c,
                    mc.field_1724.method_6047().method_7909(), FightInput.drinking(mc));
        } catch (Exception e) {
            FightFx.LOG.warn("[probe] команда не выполнена: {}", e.toString());
        }
    }

    /** Пишет в лог нажатие клавиши, место и то, отдана ли она модам. */
    static void key(String where, int keyCode, boolean down, boolean passed) {
        if (!ON) return;
        FightFx.LOG.info("[probe] клавиша {} {} в {}: {}", keyCode,
                down ? "нажата" : "отпущена", where,
                passed ? "отдана модам" : "не отдана");
    }

    /**
     * Freecam is queried by reflection, so it is not needed at runtime. Any failure, including a
     * missing class, yields "?".
     */
    private static String freecamOn() {
        try {
            return String.valueOf(Class.forName("net.xolt.freecam.Freecam")
                    .getMethod("isEnabled").invoke(null));
        } catch (Throwable t) {
            return "?";
        }
    }
}
