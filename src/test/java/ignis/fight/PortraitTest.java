/*
 * Checks the fighter portraits drawn on fight cards and the editor for the player's own portrait.
 * Each test feeds the client fake server packets through hud commands, ticks the game, and then
 * reads the printed output lines and the recorded draw frame. Portrait settings live in a
 * properties file in the Fabric config directory and in the static fields of FightPortrait. Those
 * statics survive from one test to the next, so restore puts them back after every test. The tests
 * cover the posed model on a card, the snapshot and save flow in the editor, and loading a saved
 * file when the client starts.
 */
package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The fighters' portraits on their cards and the portrait editor. */
class PortraitTest extends GameDriver {
    /**
     * Properties file where the editor saves the player's portrait. restore deletes it, so each
     * test begins with no saved portrait unless the test writes one itself.
     */
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("votivefight-portrait.properties");

    /**
     * The statics reset here outlive the game instance. Without this, a portrait or snapshot left
     * by one test would be sent or drawn in the next.
     */
    @AfterEach
    void restore() throws IOException {
        // Both flags go back to true, which TacticalTest also leaves them at; the editor test
        // turns them off.
        FightConfig.tacticalStart = true;
        FightConfig.follow = true;
        // Rejoining drops the fight state that fight() installed, so no fight is running when the
        // next test starts.
        run("join", "tick 1");
        Files.deleteIfExists(FILE);
        FightPortrait.mine = FightPortrait.Pose.DEFAULT;
        FightPortrait.mySnap = null;
    }

    /**
     * Turn-phase state with three fighters. The trailing 1 on Alder's entry is the active flag
     * (TacticalTest.fight sets it the same way), so it is Alder's turn. Birch is listed but never
     * placed in the world.
     */
    static String fight() {
        return "hud " + Pkt.state(FightState.PH_TURN, 1, 40, 0, 3).entry(ME, "Player", 5, 0)
                .entry(ALDER, "Alder", 5, 1).entry(BIRCH, "Birch", 5, 0).noVote().hex();
    }

    /**
     * Screen point dx pixels right of a drawn op's left edge and 4 below its top, which lands
     * inside a single text line. For example, an op at 120,80 with dx 6 gives "126 84".
     */
    String at(class_332.Op o, int dx) {
        return (int) o.x() + dx + " " + ((int) o.y() + 4);
    }

    @Test
    void eachCardDrawsItsFightersPosedModelWithoutTheNameTag() {
        // Only Alder gets a world entity, so Alder's card can pose a live model and Birch's card
        // cannot.
        run("player " + ALDER + " Alder 0.5 64 3.5", fight());
        List<String> out = run("tick 3");
        // The portrait line lists six body parts, each as three angles. rest holds the five parts
        // after the first, all at zero.
        String rest = " 0.00,0.00,0.00 0.00,0.00,0.00 0.00,0.00,0.00 0.00,0.00,0.00 0.00,0.00,0.00";
        assertTrue(out.contains("portrait Alder 0.00,0.00,0.00" + rest), out.toString());
        // Birch is not in the world: the card shows the skin's face.
        assertTrue(class_332.FRAME.stream().anyMatch(o -> o.kind().equals("skin")));
        // Alder's stored snapshot (head 0.5, right arm -1.2 and 0.3 of roll) poses the portrait; its removal
        // leaves the model's own pose.
        Pkt snap = Pkt.type(12).u8(1).uuid(ALDER).u8(1);
        // Each part gets six u16 values: three angles scaled by 1000, then three more values. Part
        // 0 pitch 500 comes back as 0.50. Part 2 gets -1200 and 300, shown as -1.20 and 0.30, so
        // the negative value survives the u16 write.
        for (int part = 0; part < 6; part++) {
            int pitch = part == 0 ? 500 : part == 2 ? -1200 : 0;
            snap.u16(pitch).u16(0).u16(part == 2 ? 300 : 0).u16(0).u16(0).u16(0);
        }
        out = run("hud " + snap.hex(), "tick 3");
        assertTrue(out.contains("portrait Alder 0.50,0.00,0.00 0.00,0.00,0.00 -1.20,0.00,0.30 0.00,0.00,0.00 "
                + "0.00,0.00,0.00 0.00,0.00,0.00"), out.toString());
        // Output from both ticks is kept together so the check for no label covers the posed
        // frames and the unposed frames.
        out.addAll(run("hud " + Pkt.type(12).u8(1).uuid(ALDER).u8(0).hex(), "tick 3"));
        assertTrue(out.contains("portrait Alder 0.00,0.00,0.00" + rest), out.toString());
        // A label line would be a name tag. None may show on any portrait.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("label")), out.toString());
    }

    @Test
    void theEditorTurnsTheOwnPortraitTakesASnapshotWhileAnEmotePlaysAndSavesAndSendsOnClose() throws IOException {
        // With both off, the tactical screen and the camera follow stay out of the way while the
        // editor opens.
        FightConfig.tacticalStart = false;
        FightConfig.follow = false;
        // Registers the wave emote so that "emote wave" below has a clip to play.
        waveEmote();
        run("player " + ALDER + " Alder 0.5 64 3.5", fight(), "tick 2");
        // Holding key 342 frees the mouse (the cursor key, as in TurnTest.hud), so the click
        // reaches the player's own card and opens the editor.
        List<String> out = run("hold 342", "tick 1", "click " + at(text("Player"), 6), "release 342", "tick 1");
        assertTrue(out.contains("screen FightPortraitScreen"), out.toString());
        // The turn slider dragged to its middle: 0°.
        class_332.Op turn = text("Поворот");
        // Presses 70 px into the slider row, then drags to 118 px with button 0. The existing
        // comment above says this lands on the middle, 0°.
        run("mouse " + at(turn, 70), "drag " + at(turn, 118) + " 0", "tick 1");
        assertNotNull(text("0°"));
        // Nothing playing (the blank stance clip's fade-in over): the snapshot button does nothing.
        for (int i = 0; i < 20 && text("включите эмоцию") == null; i++) run("tick 1");
        out = run("click " + at(text("Сделать снимок"), 4), "tick 1");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("send")), out.toString());
        out = run("emote wave", "tick 1", "click " + at(text("Сделать снимок"), 4), "tick 2");
        // During the emote a snapshot is taken and sent at once, using the "1901" form that
        // carries the part data.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("send votivefight:act 1901")), out.toString());
        assertNotNull(text("снимок готов"));
        out = run("click " + at(text("Готово"), 4), "tick 1");
        // 22: turn 0, zoom 1 (x50), lift 0, tilt 0; 25 with the snapshot.
        assertTrue(out.contains("send votivefight:act 1600320000") && out.contains("screen none"), out.toString());
        // Closing the editor sends the snapshot again, next to the settings packet.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("send votivefight:act 1901")), out.toString());
        Properties p = new Properties();
        try (var r = Files.newBufferedReader(FILE)) { p.load(r); }
        assertEquals("0.0", p.getProperty("turn"));
        // 36 values: six parts with six values each, the same layout as the snapshot packet built
        // in the first test.
        assertEquals(36, p.getProperty("snap").split(",").length);
    }

    @Test
    void theSavedPortraitIsReadAtStartAndSentWhenAFightStarts() throws IOException {
        // 35 copies of "0.5," followed by one "0.5" give exactly the 36 values a full snapshot
        // needs.
        Files.writeString(FILE, "turn=-30\nzoom=1.5\nlift=0.1\ntilt=10\nsnap=" + "0.5,".repeat(35) + "0.5\n");
        // What the client's start does.
        FightPortrait.load();
        List<String> out = run(fight(), "tick 1");
        assertTrue(out.contains("send votivefight:act 16e24b0a0a"), out.toString());
        // Angles are sent x1000, pivots x100.
        assertTrue(out.contains("send votivefight:act 1901" + "01f401f401f4003200320032".repeat(6)), out.toString());
        // Out-of-range values are held to the sliders' limits; a short snapshot is not taken.
        run("join", "tick 1");
        // Cleared by hand, so the snapshot from the first load cannot carry into the check of the
        // short one.
        FightPortrait.mySnap = null;
        // Each setting is outside its slider's range. The snapshot has 3 values instead of 36.
        Files.writeString(FILE, "turn=90\nzoom=3\nlift=-1\ntilt=-40\nsnap=1,2,3\n");
        FightPortrait.load();
        out = run(fight(), "tick 1");
        assertTrue(out.contains("send votivefight:act 163c5adde7") && out.contains("send votivefight:act 1900"),
                out.toString());
        // With the short snapshot dropped, only the empty "1900" form goes out and no part data is
        // sent.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("send votivefight:act 1901")));
    }
}
