package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The switches read once when the game starts (demo, effect shots, probe, config file): each test starts the
 * game in its own JVM with its run directory and console input, and reads what it printed.
 */
class DemoTest {
    static final UUID ALDER = new UUID(0, 2);
    @TempDir Path run;

    /** Runs standin.Game with these -D options and console lines until it ends; returns its output lines. */
    List<String> game(List<String> props, String... input) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:+EnableDynamicAgentLoading", "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8",
                "-Dstandin.rundir=" + run));
        cmd.addAll(props);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Game"));
        Path log = run.resolve("out.txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (var in = p.outputWriter(StandardCharsets.UTF_8)) {
            in.write(String.join("\n", input) + "\n");
        }
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "the game did not end");
        return Files.readAllLines(log);
    }

    /** Alder joins the world; then the fight, where he has the turn and the local player waits. */
    static final String ALDER_AT = "player " + ALDER + " Alder 3 64 6", FIGHT = "hud "
            + Pkt.state(FightState.PH_TURN, 2, 40, 0, 2).entry(standin.Client.ME, "Player", 5, 0)
                    .entry(ALDER, "Alder", 3, 1).noVote().hex();

    @Test
    void demoSceneShootsItsHudSendsNothingAndStopsTheGame() throws Exception {
        Path dir = run.resolve("demo");
        List<String> out = game(List.of("-Dvotivefight.demo=" + dir, "-Dvotivefight.demo.scene=nearby",
                "-Dvotivefight.demo.delay=0"), "play", "state");
        assertTrue(out.contains("shot " + dir.resolve("screenshots/nearby_fight.png")), out.toString());
        assertTrue(Files.size(dir.resolve("screenshots/nearby_fight_far.png")) > 0);
        // Stopped by the scene: the command after play is never read.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("open ") || l.startsWith("send ")), out.toString());
    }

    @Test
    void effectShotsFollowACombatAction() throws Exception {
        String action = "hud " + Pkt.type(10).u8(1).uuid(ALDER).u8(2).u8(0).hex();
        List<String> out = game(List.of("-Dvotivefight.fxshots=true"), ALDER_AT, FIGHT, "tick 2", action, "tick 12");
        assertTrue(out.contains("shot " + run.resolve("screenshots/fx01_m2_a350.png")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("[vfstand] pos " + ALDER)));
        assertTrue(out.stream().anyMatch(l -> l.contains("[vfstand] hits ")));
        assertTrue(out.stream().anyMatch(l -> l.contains("[vfstand] chat ")));
    }

    @Test
    void probeLogsChangesAndRunsItsCommandFile() throws Exception {
        Files.writeString(run.resolve("probe_cmd.txt"), "slot 3\n");
        List<String> out = game(List.of("-Dvotivefight.probe"), "tick 1", FIGHT, "tick 3");
        assertTrue(out.stream().anyMatch(l -> l.contains("[probe] команда «slot 3»")), out.toString());
        assertFalse(Files.exists(run.resolve("probe_cmd.txt")));
        assertTrue(out.stream().anyMatch(l -> l.contains("[probe] экран нет") && l.contains("бой нет")));
        assertTrue(out.stream().anyMatch(l -> l.contains("[probe] ") && l.contains("бой фаза 3, чужой ход")));
    }

    @Test
    void configFileTurnsOffTheTacticalStartAndTheFollowCamera() throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/votivefight.properties"), "tactical-start=false\nfollow=false\n");
        List<String> out = game(List.of(), ALDER_AT, FIGHT, "tick 20", "state");
        // Without the file the tactical view opens at the fight's start and the camera follows Alder.
        assertTrue(out.contains("open none"), out.toString());
        assertTrue(out.contains("camera 0.50 65.62 0.50 yaw 0.0 pitch 0.0"), out.toString());
    }
}
