package com.draderio.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * The panels open on the screen, the newest first to hear the back key. While unregistered the
 * screen handles back itself.
 */
public class BackPressRegistry {
    private static final List<BackPressHandler> handlers = new ArrayList<>();
    private static boolean enabled = true;

    public static synchronized void register(BackPressHandler handler) {
        handlers.remove(handler);
        handlers.add(handler);
    }

    /**
     * Panels hear the back key again.
     */
    public static synchronized void register() {
        enabled = true;
    }

    /**
     * The screen handles the back key, not its panels.
     */
    public static synchronized void unregister() {
        enabled = false;
    }

    /**
     * @return the newest panel, or null when none is open or panels are unregistered
     */
    public static synchronized BackPressHandler getCurrentHandler() {
        if (!enabled || handlers.isEmpty()) {
            return null;
        }
        return handlers.get(handlers.size() - 1);
    }

    public static synchronized void clear() {
        handlers.clear();
        enabled = true;
    }

    public static void reset() {
        clear();
    }

    public static void release() {
        clear();
    }
}
