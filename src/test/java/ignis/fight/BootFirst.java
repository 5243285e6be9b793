package ignis.fight;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Boots the stand-in's mixins when the test session opens, before JUnit loads any test class. */
public class BootFirst implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        standin.Boot.boot();
    }
}
