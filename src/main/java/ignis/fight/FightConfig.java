/*
 * Keeps the client's fight options in static fields and reads and writes them as a properties file
 * in the loader's config directory. load keeps the defaults when the file is missing, and each key
 * falls back on its own. rp-line is stored as one of three words and mapped to its index, and
 * cycleRpLine advances the mode and saves at once.
 */
package ignis.fight;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Настройки клиента. Хранятся в {@code config/votivefight.properties}.
 */
public final class FightConfig {
    private FightConfig() {}

    /** Камера следует за ходящим бойцом. */
    public static boolean follow = true;
    public static boolean tacticalStart = true;
    public static boolean tacticalCut = true;
    /** Когда показывать строку реплики: всегда, только с зельем или никогда. */
    public static final int RP_ALWAYS = 0, RP_POTION = 1, RP_NEVER = 2;
    public static int rpLine = RP_ALWAYS;

    /**
     * Index order matches the RP_ constants, so the file word and the int convert through this
     * array both ways.
     */
    private static final String[] RP_KEYS = {"always", "potion", "never"};

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("votivefight.properties");
    }

    static void load() {
        Path f = file();
        if (!Files.exists(f)) return;        // нет файла — остаются значения по умолчанию
        Properties p = new Properties();
        // Read or parse errors are swallowed, so fields assigned before the failure keep their new
        // values and the rest keep the old ones.
        try (Reader r = Files.newBufferedReader(f)) {
            p.load(r);
            follow = Boolean.parseBoolean(p.getProperty("follow", "true"));
            tacticalStart = Boolean.parseBoolean(p.getProperty("tactical-start", "true"));
            tacticalCut = Boolean.parseBoolean(p.getProperty("tactical-cut", "true"));
            String rl = p.getProperty("rp-line", RP_KEYS[0]).trim();
            // Unknown words fall back to ALWAYS; matching ignores case, so "Potion" gives 1.
            rpLine = RP_ALWAYS;
            for (int i = 0; i < RP_KEYS.length; i++)
                if (RP_KEYS[i].equalsIgnoreCase(rl)) rpLine = i;
        } catch (Exception ignored) {}
    }

    /** Записать настройки в файл. */
    static void save() {
        Properties p = new Properties();
        p.setProperty("follow", String.valueOf(follow));
        p.setProperty("tactical-start", String.valueOf(tacticalStart));
        p.setProperty("tactical-cut", String.valueOf(tacticalCut));
        // Out-of-range rpLine is clamped before lookup, e.g. 5 is written as never.
        p.setProperty("rp-line", RP_KEYS[Math.max(0, Math.min(RP_KEYS.length - 1, rpLine))]);
        // Write errors are ignored, and the values in memory stay as they are.
        try (Writer w = Files.newBufferedWriter(file())) { p.store(w, "VotiveFight"); } catch (Exception ignored) {}
    }

    /** Следующая линия реплики по кругу ALWAYS -> POTION -> NEVER -> ALWAYS и сохранить. */
    static void cycleRpLine() { rpLine = (rpLine + 1) % RP_KEYS.length; save(); }

    static String rpLineName() {
        // Any value other than POTION or NEVER shows as always.
        return switch (rpLine) { case RP_POTION -> "только зелье"; case RP_NEVER -> "никогда"; default -> "всегда"; };
    }
}
