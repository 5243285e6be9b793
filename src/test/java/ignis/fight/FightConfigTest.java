package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FightConfigTest {
    @TempDir static Path run;

    @BeforeAll
    static void boot() {
        System.setProperty("standin.rundir", run.toString());
        standin.Boot.boot();
    }

    @Test
    void savedSettingsLoadBackFromTheConfigDir() throws Exception {
        FightConfig.follow = false;
        FightConfig.rpLine = FightConfig.RP_ALWAYS;
        FightConfig.cycleRpLine(); // always -> potion, saved
        Path f = run.resolve("config/votivefight.properties");
        assertTrue(Files.readString(f).contains("rp-line=potion"));
        FightConfig.follow = true;
        FightConfig.rpLine = FightConfig.RP_NEVER;
        FightConfig.load();
        assertFalse(FightConfig.follow);
        assertEquals(FightConfig.RP_POTION, FightConfig.rpLine);
    }

    @Test
    void unknownRpLineFallsBackToAlways() throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/votivefight.properties"), "rp-line=sometimes\ntactical-cut=no\n");
        FightConfig.rpLine = FightConfig.RP_NEVER;
        FightConfig.load();
        assertEquals(FightConfig.RP_ALWAYS, FightConfig.rpLine);
        assertFalse(FightConfig.tacticalCut);
    }
}
