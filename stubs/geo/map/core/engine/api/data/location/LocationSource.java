// Stand-in for the map engine's location source: one per application, it hands each fix of
// GpsHelper to its listeners as speed and a WGS84 point.
package geo.map.core.engine.api.data.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;

public class LocationSource implements LocationListener {

    public interface OnLocationChangeListener {
        void onLocationChange(float speed, GeoPoint point);
    }

    private static LocationSource instance;
    private final List<OnLocationChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized LocationSource getInstance(Context context) {
        if (instance == null) {
            instance = new LocationSource();
            GpsHelper.getInstance(context).addListener(instance);
        }
        return instance;
    }

    public void addListener(OnLocationChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        GeoPoint point = new GeoPoint(CoordinateSystem.fromSrid(CoordinateSystem.WGS84), location.getLongitude(),
                location.getLatitude());
        for (OnLocationChangeListener listener : listeners) {
            listener.onLocationChange(location.getSpeed(), point);
        }
    }
}
