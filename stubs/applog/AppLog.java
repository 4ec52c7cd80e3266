// Stand-in for the map engine's debug log: lines written to Android's log under a tag.
package applog;

import android.util.Log;

public class AppLog {
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }

    public static void log(String tag, Object... parts) {
        Log.d(tag == null || tag.isEmpty() ? "AppLog" : tag, join(parts));
    }

    public static void write(String tag, Object... parts) {
        log(tag, parts);
    }

    public static void logError(String tag, Object... parts) {
        Log.e(tag == null || tag.isEmpty() ? "AppLog" : tag, join(parts));
    }
}
