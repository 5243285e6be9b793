package ignis.fight;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import org.junit.jupiter.api.BeforeEach;

import standin.Client;
import standin.Game;
import standin.Out;

/**
 * What the tests that drive the stand-in game through its console share: the fighters' ids, a freshly joined
 * world for each test, and reading what the game printed or drew. Named so that Surefire does not run it.
 */
abstract class GameDriver {
    static final UUID ME = Client.ME, ALDER = new UUID(0, 2), BIRCH = new UUID(0, 3), CEDAR = new UUID(0, 4);
    Client game;

    /** Joins a fresh world and drops what the join printed; a class that must set up first overrides it whole. */
    @BeforeEach
    void join() throws IOException {
        game = Game.start();
        Out.take();
    }

    /** Runs console commands; returns what the game printed. */
    List<String> run(String... commands) {
        for (String c : commands) game.run(c);
        return Out.take();
    }

    static boolean printed(List<String> out, String line) {
        return out.stream().anyMatch(l -> l.equals(line) || l.endsWith(" " + line));
    }

    static String hud(Pkt p) {
        return "hud " + p.hex();
    }

    /** The first draw of that text in this frame, or null. */
    static class_332.Op text(String s) {
        return class_332.texts().stream().filter(o -> o.text().equals(s)).findFirst().orElse(null);
    }

    /** A looping emote "wave" in the game directory's emotes folder, for the `emote wave` command. */
    static void waveEmote() throws IOException {
        Path dir = FabricLoader.getInstance().getGameDir().resolve("emotes");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("wave.json"),
                "{\"name\":\"wave\",\"emote\":{\"isLoop\":\"true\",\"returnTick\":2,\"endTick\":20,\"moves\":[]}}");
    }

    class_4184 camera() {
        return game.mc.field_1773.method_19418();
    }
}
