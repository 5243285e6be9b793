/*
 * Checks that FightConfig.load reads config/votivefight.properties under the run directory. For
 * the class, the run-directory system property points at a JUnit temporary folder. Once all its
 * tests are done, the old property and the static defaults are put back.
 */
package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FightConfigTest {
    @TempDir static Path run;
    static String runDir;

    @BeforeAll
    static void useTempRunDir() {
        runDir = System.getProperty("standin.rundir");
        System.setProperty("standin.rundir", run.toString());
    }

    /** The other tests share this JVM: give back the run dir and the defaults. */
    @AfterAll
    static void restore() {
        if (runDir != null) System.setProperty("standin.rundir", runDir);
        else System.clearProperty("standin.rundir");
        FightConfig.follow = FightConfig.tacticalStart = FightConfig.tacticalCut = true;
        FightConfig.rpLine = FightConfig.RP_ALWAYS;
    }

    @Test
    void unknownRpLineFallsBackToAlways() throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/votivefight.properties"), "rp-line=sometimes\ntactical-cut=no\n");
        // Set to NEVER first, so the assertion can only pass if load replaced the value, not if it
        // kept the one already there.
        FightConfig.rpLine = FightConfig.RP_NEVER;
        FightConfig.load();
        assertEquals(FightConfig.RP_ALWAYS, FightConfig.rpLine);
        assertFalse(FightConfig.tacticalCut);
    }
}
