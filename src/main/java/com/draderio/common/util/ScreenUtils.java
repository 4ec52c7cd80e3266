package com.draderio.common.util;

import android.app.Activity;

/**
 * Screen sizes the menus lay out by.
 */
public class ScreenUtils {

    /** The height of one menu row: 48dp. */
    public static int getUnitHeight(Activity activity) {
        return Math.round(48 * activity.getResources().getDisplayMetrics().density);
    }
}
