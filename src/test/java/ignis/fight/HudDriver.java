package ignis.fight;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Out;

/** What the HUD tests share: no tactical view at a fight's start, the cursor key let go and the defaults back after. */
abstract class HudDriver extends GameDriver {
    @BeforeEach
    void noTacticalStart() {
        FightConfig.tacticalStart = false;
    }

    @AfterEach
    void restore() {
        game.run("release 342");
        FightConfig.tacticalStart = true;
        FightConfig.follow = true;
        Out.take();
    }
}
