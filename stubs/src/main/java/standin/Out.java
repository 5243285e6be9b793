// Stand-in game's console output: each line the game prints (sends, sounds, screens...), also kept for tests to take.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private Out() {}

    /** Lines printed since the last {@link #take()}. */
    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void line(String s) {
        System.out.println(s);
        LINES.add(s);
    }

    /** The lines printed since the last call, oldest first. */
    public static synchronized List<String> take() {
        List<String> l = new ArrayList<>(LINES);
        LINES.clear();
        return l;
    }
}
