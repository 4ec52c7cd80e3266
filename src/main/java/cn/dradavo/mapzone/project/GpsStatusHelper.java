package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.content.Intent;

import cn.dradavo.mapzone.activity.GpsControlActivity;

/**
 * The satellite status of the map page: a tap on it opens the GNSS screen.
 */
public class GpsStatusHelper {
    public static void openGpsStatus(Activity activity) {
        activity.startActivity(new Intent(activity, GpsControlActivity.class));
    }
}
