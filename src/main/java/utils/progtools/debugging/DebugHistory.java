/*
 * Keeps a growing text log per id in a static map, each append adding one line prefixed with the
 * bracketed id and the current date; every access to the map holds one shared lock.
 */
package utils.progtools.debugging;

import java.util.Date;
import java.util.HashMap;

public class DebugHistory {
    private static final Object debugHistory_LOCK = new Object();
    private static final HashMap<String, StringBuffer> debugHistories = new HashMap<>();

    /**
     * Creates an entry on read too, so getDebugHistory for an unknown id returns an empty string
     * and leaves an empty entry; callers hold the lock.
     */
    private static StringBuffer makeHistory(String id) {
        return debugHistories.computeIfAbsent(id, k -> new StringBuffer());
    }

    public static void appendDebugHistory(String id, String s) {
        synchronized (debugHistory_LOCK) {
            makeHistory(id).append('[').append(id).append(']').append(new Date()).append(": ").append(s).append('\n');
        }
    }

    public static String getDebugHistory(String id) {
        synchronized (debugHistory_LOCK) {
            return makeHistory(id).toString();
        }
    }

    public static void resetDebugHistory(String id) {
        synchronized (debugHistory_LOCK) {
            // The next append for this id starts a fresh buffer.
            debugHistories.remove(id);
        }

    }
}
