// Stand-in for the map engine's point collector of a MapControl: turns taps, freehand drags,
// the screen centre, typed coordinates and GPS fixes into sketch points for its listener; touches
// and fixes go to it only while it is the map's current tool.
package app.sketch.tool;

import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class PointCollector implements LocationListener {
    public static final int MODE_NONE = 0;
    public static final int MODE_TOUCH = 1;
    public static final int MODE_GPS_STREAM = 2;
    public static final int MODE_GPS_POINT = 3;
    public static final int MODE_COORDINATE = 4;

    private final MapControl mapControl;
    private PointCollectorListener listener;
    private int mode = MODE_NONE;
    private boolean gpsSubscribed;

    public PointCollector(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void setListener(PointCollectorListener listener) {
        this.listener = listener;
    }

    public PointCollectorListener getListener() {
        return listener;
    }

    public int getMode() {
        return mode;
    }

    public void startTouchInput(PointCollectorListener l) {
        listener = l;
        mode = MODE_TOUCH;
    }

    public void stopCollecting(PointCollectorListener l) {
        mode = MODE_NONE;
        unsubscribe();
    }

    public void startGpsStream(PointCollectorListener l) {
        listener = l;
        mode = MODE_GPS_STREAM;
        subscribe();
    }

    /** Hands the last GPS fix on as a point, or the next one when none is known yet. */
    public void requestGpsPoint(PointCollectorListener l) {
        listener = l;
        GpsHelper gps = mapControl.getGeoMap().getGpsProvider();
        if (gps.getLastLocation() != null) {
            l.onPointAdded(toMapPoint(gps.getLastLocation()));
        } else {
            mode = MODE_GPS_POINT;
            subscribe();
        }
    }

    public void startCoordinateInput(PointCollectorListener l) {
        listener = l;
        mode = MODE_COORDINATE;
    }

    /** A typed coordinate in the default geographic system. */
    public void inputCoordinate(double x, double y) {
        if (listener == null) return;
        GeoPoint p = new GeoPoint(CoordinateSystem.getDefault(), x, y);
        GeoPoint m = new GeoPoint(mapControl.getGeoMap().getCoordinateSystem(), 0, 0);
        CoordinateSystem.transform(p, m);
        listener.onPointAdded(m);
    }

    /** The map point at the screen centre. */
    public GeoPoint getCurrentPoint() {
        return mapControl.getCenterPoint();
    }

    public boolean isReady() {
        return mode != MODE_NONE || mapControl.getGeoMap().getGpsProvider().hasLocation();
    }

    /** Whether the listener is the map's current tool: a tool swapped out is handed no more points. */
    private boolean serving() {
        return listener != null && listener == mapControl.getCurrentTool();
    }

    // Touches, from MapControl.
    public void onDown(PointF screen) {
        if (mode == MODE_TOUCH && serving()) listener.onPointPreview(mapControl.toMapPoint(screen));
    }

    public boolean onMove(PointF screen) {
        if (mode == MODE_TOUCH && mapControl.isFreehandMode() && serving()) {
            listener.onFreehandPoint(screen);
            return true;
        }
        return false;
    }

    public boolean onTap(PointF screen) {
        if (mode == MODE_TOUCH && serving()) {
            listener.onPointAdded(mapControl.toMapPoint(screen));
            return true;
        }
        return false;
    }

    private GeoPoint toMapPoint(Location loc) {
        GeoPoint p = new GeoPoint(CoordinateSystem.getDefault(), loc.getLongitude(), loc.getLatitude());
        GeoPoint m = new GeoPoint(mapControl.getGeoMap().getCoordinateSystem(), 0, 0);
        CoordinateSystem.transform(p, m);
        return m;
    }

    private void subscribe() {
        if (!gpsSubscribed) {
            GpsHelper gps = mapControl.getGeoMap().getGpsProvider();
            gps.start();
            gps.addListener(this);
            gpsSubscribed = true;
        }
    }

    private void unsubscribe() {
        if (gpsSubscribed) {
            mapControl.getGeoMap().getGpsProvider().removeListener(this);
            gpsSubscribed = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!serving()) return;
        if (mode == MODE_GPS_STREAM) {
            listener.onStreamPoint(toMapPoint(location));
        } else if (mode == MODE_GPS_POINT) {
            mode = MODE_NONE;
            unsubscribe();
            listener.onPointAdded(toMapPoint(location));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
