// Stand-in for LWJGL's GLFW: the constants and cursor-mode calls the mod uses, no natives (modes kept in a field).
package org.lwjgl.glfw;

import java.util.HashMap;
import java.util.Map;

public final class GLFW {
    private GLFW() {}

    public static final int GLFW_KEY_E = 69;
    public static final int GLFW_KEY_Q = 81;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_F1 = 290;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_ALT = 342;

    public static final int GLFW_CURSOR = 0x00033001;
    public static final int GLFW_CURSOR_NORMAL = 0x00034001;
    public static final int GLFW_CURSOR_HIDDEN = 0x00034002;

    /** Input modes by window handle; a window starts with the normal cursor. */
    private static final Map<Long, Map<Integer, Integer>> MODES = new HashMap<>();

    public static synchronized int glfwGetInputMode(long window, int mode) {
        Map<Integer, Integer> m = MODES.get(window);
        Integer v = m == null ? null : m.get(mode);
        if (v != null) return v;
        return mode == GLFW_CURSOR ? GLFW_CURSOR_NORMAL : 0;
    }

    public static synchronized void glfwSetInputMode(long window, int mode, int value) {
        MODES.computeIfAbsent(window, w -> new HashMap<>()).put(mode, value);
    }
}
