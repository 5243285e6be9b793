// Stand-in for the game's launcher: boots the mixins before any game class loads, then starts the client.
package standin;

import java.io.IOException;

/** Kept free of game types, so that loading it loads none of the classes the mixins target. */
public final class Game {
    private Game() {}

    public static void main(String[] args) throws IOException {
        Boot.boot();
        Client.main(args);
    }

    /** Boots once per JVM, then (re)joins the world (a join resets the mod as a real join does). */
    public static Client start() {
        Boot.boot();
        return Client.start();
    }
}
