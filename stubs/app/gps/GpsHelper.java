// Stand-in for the map engine's GPS provider over Android's LocationManager: starts GPS updates,
// keeps the last fix and GNSS status and hands each fix, and each status's count of satellites used
// (as the count and as the signal that the status icons grade), to its listeners (in runs
// Robolectric's shadow feeds it).
package app.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.location.GpsStatusSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GpsHelper implements LocationListener, GpsStatusSource {
    private static GpsHelper instance;
    private static boolean autoFixed;
    private final Context context;
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    private boolean started;
    private Location lastLocation;
    private GnssStatus lastStatus;
    private final GnssStatus.Callback statusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            lastStatus = status;
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) used++;
            }
            for (LocationListener l : listeners) {
                if (l instanceof GpsListener) ((GpsListener) l).onSatelliteStatus(used, used);
            }
        }
    };

    private GpsHelper(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** One provider per application (a host that starts a new application gets a new one). */
    public static synchronized GpsHelper getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new GpsHelper(context);
        return instance;
    }

    public static GpsHelper create(Context context) {
        return getInstance(context);
    }

    /** Whether the last fix came with a differential (RTK) solution. */
    public static boolean isAutoFixed() {
        return autoFixed;
    }

    public static void setAutoFixed(boolean fixed) {
        autoFixed = fixed;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        if (started) return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            lm.registerGnssStatusCallback(statusCallback, new Handler(Looper.getMainLooper()));
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) lastLocation = last;
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            started = false;
        }
    }

    public synchronized void stop() {
        if (!started) return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(this);
        lm.unregisterGnssStatusCallback(statusCallback);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void addListener(LocationListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void addGpsListener(LocationListener l) {
        addListener(l);
    }

    public void removeListener(LocationListener l) {
        listeners.remove(l);
    }

    public void removeGpsListener(LocationListener l) {
        removeListener(l);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean hasLocation() {
        return lastLocation != null;
    }

    /** The satellites of the receiver's last status (none before its first); LocationManager's GpsStatus API is refused from Android 12. */
    public GpsStatus getGpsStatus() {
        return GpsStatus.create(lastStatus == null ? new GnssStatus.Builder().build() : lastStatus, 0);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        for (LocationListener l : listeners) l.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        for (LocationListener l : listeners) l.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (LocationListener l : listeners) l.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (LocationListener l : listeners) l.onProviderDisabled(provider);
    }
}
