/*
 * Small device helpers: one saves the preferred screen orientation through AppSettings, the other
 * reports whether location services are on.
 */
package com.calvira.dradavo.common;

import android.content.Context;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class DeviceUtils {

	private static HashMap<String, Object> lon = new HashMap<>();
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");


	/**
	 * 设置本程序的屏幕方向
	 *
	 * @param screenOrientation 屏幕方向
	 */
	public static void setScreenOrientation(int screenOrientation) {
		// Goes through setInt, so the value is written to preferences and every AppSettings
		// listener is told of it.
		AppSettings.getInstance().setInt("AppScreenOrientation", screenOrientation);

	}



	/**
	 * 当前定位是否开启（GPS或网络定位任一可用）
	 *
	 * @param context
	 * @return
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

}
