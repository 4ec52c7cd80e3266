package com.draderio.base.util;

import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

/**
 * App-wide flags: the screen orientation chosen at start, the layout (2 on a tablet-sized screen,
 * 1 otherwise, which also picks the side attribute panel and the wider photo grid) and whether the
 * GPS is switched on.
 */
public class AppFlags {

    private static int orientationMode;
    private static int layoutMode = 1;

    /** Reads the layout from the screen: 600dp or more on its short side is a tablet. */
    public static void init() {
        layoutMode = Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
    }

    public static void setScreenOrientation(int orientation) {
        orientationMode = orientation;
    }

    public static int getOrientationMode() {
        return orientationMode;
    }

    public static int getLayoutMode() {
        return layoutMode;
    }

    public static boolean isTabletLayout() {
        return layoutMode == 2;
    }

    /** Whether records open in the side attribute panel of the main screen. */
    public static boolean isEnabled() {
        return isTabletLayout();
    }

    public static int getAppType() {
        return layoutMode;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled(Context context) {
        return isGpsEnabled(context);
    }

    public static boolean isGpsOpen(Context context) {
        return isGpsEnabled(context);
    }
}
