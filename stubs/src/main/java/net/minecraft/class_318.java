// Stand-in for Minecraft's ScreenshotRecorder: writes the painted frame as a PNG under <dir>/screenshots.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public class class_318 {
    private class_318() {}

    /** saveScreenshot(gameDirectory, fileName, framebuffer, messageReceiver) */
    public static void method_22690(File gameDirectory, String fileName, class_276 framebuffer,
            Consumer<class_2561> messageReceiver) {
        File file = new File(new File(gameDirectory, "screenshots"), fileName);
        try {
            file.getParentFile().mkdirs();
            synchronized (class_332.class) {
                // The framebuffer argument is ignored. The shared frame image is written on the
                // caller's thread, where the game writes the file asynchronously.
                ImageIO.write(class_332.IMAGE, "png", file);
            }
            standin.Out.line("shot " + file.getPath());
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            standin.Out.line("shot failed " + file.getPath() + ": " + e.getMessage());
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
