package com.calvira.dradavo.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GPS fix time correction and current time texts.
 */
public class TimeUtils {
    /**
     * 1024 GPS weeks: receivers with an old week counter report times one such period too early.
     */
    private static final long GPS_WEEK_ROLLOVER_MS = 1024L * 7 * 24 * 3600 * 1000;

    /**
     * A fix time more than half a rollover period before the system clock is moved on by whole
     * rollover periods; other times are kept.
     */
    public static long normalizeTime(long time) {
        long now = System.currentTimeMillis();
        while (now - time > GPS_WEEK_ROLLOVER_MS / 2) {
            time += GPS_WEEK_ROLLOVER_MS;
        }
        return time;
    }

    private static final String[] PATTERNS = {"yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS"};

    /**
     * The current time with the given number of fields: 1 year ... 6 second, 7 millisecond (6 gives
     * 2024-05-01 12:30:45).
     */
    public static String getCurrentTime(int fields) {
        int index = Math.max(0, Math.min(fields - 1, PATTERNS.length - 1));
        return new SimpleDateFormat(PATTERNS[index]).format(new Date());
    }
}
