/*
 * Bound service that requests GPS updates from LocationManager as soon as it is created, keeps the
 * newest fix, and passes fixes and satellite counts to each GpsListener in gpsListeners. Clients
 * reach the instance through LocalBinder.getService and read the fix with getLocation or
 * getCachedLocation. onDestroy removes both the location and the GNSS status registrations.
 */
package main.com.mapzone_utils_camera;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class LocationService extends Service implements LocationListener {

	private final IBinder binder = new LocalBinder();
	private LocationManager locationManager;
	private Location lastLocation;

	private boolean gpsRunning;
	private final ArrayList<GpsListener> gpsListeners = new ArrayList<GpsListener>();
	/**
	 * 0 and 0 ask for every update the provider delivers, with no time or distance filter.
	 */
	private long minTime = 0;
	private float minDistance = 0;

	/**
	 * 接口
	 */
	public interface GpsListener {

		public void onGpsSatellites(int numSatellites,
									int numSatellitesUsedInFix);

		public void onLocation(Location location);
	}

	/**
	 * 返回本服务实例的Binder
	 */
	public class LocalBinder extends Binder {

		public LocationService getService() {

			return LocationService.this;
		}
	}

	/**
	 * Returns null when location permission is missing.
	 */
	public GpsStatus getGpsStatus() {

		GpsStatus gpsStatus = null;
		try {
			gpsStatus = locationManager.getGpsStatus(null);
		} catch (SecurityException e) {
		}
		return gpsStatus;
	}

	/**
	 * 返回缓存的GPS定位
	 * 
	 * @return 已缓存的定位, 或者没有定位为null
	 */
	public synchronized Location getCachedLocation() {

		return lastLocation;
	}

	// 初始化GPS
	public void initLocationManager() {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		requestGpsUpdates();
	}

	public synchronized boolean isGpsRunning() {

		return gpsRunning;
	}

	/**
	 * 开启GPS监听
	 */
	public synchronized void startGps() {

		// 注册监听
		try {
			// 最小间隔时间和最小距离
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTime, minDistance, this);
			locationManager.registerGnssStatusCallback(gpsStatusListener);
		} catch (SecurityException e) {
			// NOOP user must accept permission dialog
		}
		// gpsRunning is set here even when permission was refused; requestGpsUpdates clears it in
		// that case instead.
		gpsRunning = true;
	}

	public synchronized void startGpsIfNeeded() {

		if (!isGpsRunning()) {

			startGps();
		}
	}

	/**
	 * GPS 状态监听 (the satellite status; GpsStatus listeners are refused from target SDK 31 on)
	 */
	private final GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {

			// Counts the satellites in view and those used in the current fix; for example, 12 in
			// view with 7 marked usedInFix gives onGpsSatellites(12, 7).
			int satsInView = status.getSatelliteCount();
			int satsUsed = 0;
			for (int i = 0; i < satsInView; i++) {
				if (status.usedInFix(i)) {
					satsUsed++;
				}
			}
			for (GpsListener gpsListener : gpsListeners) {
				gpsListener.onGpsSatellites(satsInView, satsUsed);
			}
		}
	};


	/**
	 * Returns whether both registrations succeeded. Without location permission it returns false
	 * and gpsRunning is cleared.
	 */
	public boolean requestGpsUpdates() {

		// 注册监听
		try {
			// 最小距离和最小时长
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTime, minDistance, this);
			locationManager.registerGnssStatusCallback(gpsStatusListener);
			gpsRunning = true;
		} catch (SecurityException e) {
			gpsRunning = false;
		}
		return gpsRunning;
	}

	@Override
	public void onLocationChanged(Location location) {

		// The fix is stored before listeners are told, so getCachedLocation already returns it
		// inside their callbacks.
		lastLocation = location;

		for (GpsListener gpsListener : gpsListeners) {
			gpsListener.onLocation(lastLocation);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		initLocationManager();
	}

	@Override
	public void onDestroy() {

		locationManager.removeUpdates(this);
		locationManager.unregisterGnssStatusCallback(gpsStatusListener);
		gpsRunning = false;
		super.onDestroy();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onRebind(Intent intent) {

		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}


	public Location getLocation() {

		return getCachedLocation();
	}
}
