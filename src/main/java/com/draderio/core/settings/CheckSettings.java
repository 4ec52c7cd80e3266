package com.draderio.core.settings;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Settings of the check screens and the sizes of their rows, from the screen's density and height.
 */
public class CheckSettings {

    /** The AppSettings key of the chosen list text size. */
    public static final String FORMAT_SIZE_KEY = "FORMAT_SIZE";

    /** 0 shows every check rule, 1 only those that did not pass. */
    public static int showType;

    /** The mode the check result screen starts in. */
    public static int checkMode;

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A title bar: 48dp. */
    public static int getTitleHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(48 * metrics.density);
    }

    /** A list row: 56dp. */
    public static int getItemHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(56 * metrics.density);
    }
}
