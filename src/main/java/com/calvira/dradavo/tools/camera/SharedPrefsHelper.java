package com.calvira.dradavo.tools.camera;

import android.content.Context;

/**
 * Text values the measuring tools keep between runs (camera height, help shown).
 */
public class SharedPrefsHelper {
    private static final String PREFS_NAME = "SG_MEASURE_SETTING";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * An empty string when nothing is stored under key.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
