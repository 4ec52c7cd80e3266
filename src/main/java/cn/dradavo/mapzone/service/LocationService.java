/*
 * Keeps one GpsHelper running inside a bound service and passes each of its GPS callbacks on to a
 * list of registered GpsListener objects. onCreate puts the service in the foreground with
 * notification 2000 on API 26 and later, then calls startLocating. startLocating creates or
 * restarts the helper and registers the service as its listener. Clients reach the instance
 * through LocationBinder.getService, or through a static ServiceConnection that onStartCommand
 * calls directly. onDestroy clears the listeners, stops and detaches the helper, and cancels
 * notification 2000.
 */
package cn.dradavo.mapzone.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.gps.RequestPool;
import com.calvira.dradavo.error.StartupTask;

import app.gps.GpsHelper;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.notify.NotificationHelper;

public class LocationService extends Service implements GpsListener, RequestPool {

	private final IBinder binder = new LocationBinder();
	/**
	 * Stays null until startLocating runs, so resumeLocating, ensureLocating and getGpsStatus
	 * depend on onCreate having run first.
	 */
	private GpsHelper locator;

	private void startForegroundNotification() {
		startForeground(2000, NotificationHelper.buildLocationNotification(this));
	}

	@Override
	public void addListener(GpsListener listener) {
		// The contains check keeps one entry per listener, so registering the same listener twice
		// still delivers each event to it once.
		if (listeners != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private ArrayList<GpsListener> listeners = new ArrayList<GpsListener>();

	/**
	 * The first call creates the helper; later calls stop it before starting again, so this also
	 * works as a restart.
	 */
	public void startLocating() {

		if (this.locator == null) {
			this.locator = GpsHelper.create((Context) this);
		} else {
			this.locator.stop();
		}

		this.locator.start();
		this.locator.addListener(this);
	}

	public synchronized void resumeLocating() {
		locator.start();
	}

	/**
	 * Starts the helper only when it reports not started, so a running helper is not restarted.
	 */
	public synchronized void ensureLocating() {
		if (!this.locator.isStarted()) {
			this.resumeLocating();
		}
	}

	public class LocationBinder extends Binder {

		public LocationService getService() {
			return LocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On API 26 and later the service becomes foreground with id 2000, the same id that
		// onDestroy cancels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundNotification();
		}

		this.startLocating();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listeners != null) {
			listeners.clear();
		}

		if (locator != null) {
			locator.stop();
			locator.removeListener(this);
		}

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2000);
	}


	@Override
	public void onProviderDisabled(String provider) {
		for (GpsListener listener : listeners) {
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		for (GpsListener listener : listeners) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		int result = super.onStartCommand(intent, flags, startId);

		// On API 26 and later a statically registered connection is called directly with a null
		// component name and this binder, so the caller gets the service without binding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && connection != null) {
			connection.onServiceConnected(null, binder);
		}

		return result;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (GpsListener listener : listeners) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

	@Override
	public void onLocationChanged(final Location location) {

		// The loop runs in the body of a StartupTask, and each listener receives its own copy of
		// the fix, so changes one listener makes to it do not reach the others.
		new StartupTask(this) {
			@Override
			public void run_try(Context context) throws Exception {
				for (GpsListener listener : listeners) {
					listener.onLocationChanged(new Location(location));
				}
			}
		};
	}

	@Override
	public void onSatelliteStatus(int inuse, int inview) {
		for (GpsListener listener : listeners) {
			listener.onSatelliteStatus(inuse, inview);
		}
	}

	public GpsHelper getLocator() {

		return locator;
	}

	@Override
	public void onNmeaMessage(long timestamp, String nmeaSentence) {
		for (GpsListener listener : listeners) {
			listener.onNmeaMessage(timestamp, nmeaSentence);
		}
	}

	/**
	 * Static, so it is shared by every instance and has to be set before the service receives a
	 * start command.
	 */
	private static ServiceConnection connection;

	public static void setServiceConnection(ServiceConnection connection) {
		LocationService.connection = connection;
	}

	@Override
	public void removeListener(GpsListener listener) {
		// Removes the listener only if it is present; an unknown listener leaves the list
		// unchanged.
		if (listeners != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public GpsStatus getGpsStatus() {
		return locator.getGpsStatus();
	}

}
