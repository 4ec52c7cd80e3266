package cn.dradavo.mapzone.activity;

import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * The map registration screen; while it registers a basemap, the basemap lists take no clicks.
 */
public class MapRegistrationActivity extends MzTitleBarActivity {
    public static boolean isRegistering;
}
