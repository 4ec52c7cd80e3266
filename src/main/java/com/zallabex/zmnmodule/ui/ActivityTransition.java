/*
 * Shared UI helpers for the icon directory path and the slide animations used when switching
 * activities.
 */
package com.zallabex.zmnmodule.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.R;

public class ActivityTransition {

	public static boolean enabled = false;

	public static long timeout = 30 * 1000;

	public static int maxCount = 100;

	/**
	 * 获取ico目录
	 */
	public static final String getIcoDir(){
		// The path ends with a slash, so callers append a bare file name.
		return AppSettings.getInstance().getBaseDir() + "/ico/";
	}

	public static void slideInFromRight(Context c){
		Activity activity = (Activity)c;
		// Build.VERSION.SDK is the API level as text, and the animation is applied only above
		// level 5. The argument c must be an Activity, or the cast throws.
		if(Integer.valueOf(Build.VERSION.SDK) > 5){
			activity.overridePendingTransition(R.anim.xh_activity_in_from_right, R.anim.xh_activity_out_to_left);
		}
	}
	
	public static void slideInFromLeft(Context c){
		Activity activity = (Activity)c;
		if(Integer.valueOf(Build.VERSION.SDK) > 5){
			activity.overridePendingTransition(R.anim.xh_activity_in_from_left, R.anim.xh_activity_out_to_right);
		}
	}	
}
