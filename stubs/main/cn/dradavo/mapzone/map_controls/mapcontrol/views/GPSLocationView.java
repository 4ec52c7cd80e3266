// Stand-in for the map engine's map view that follows the GPS: a MapControl laid over the map it
// shows, drawing only the my-location point, centring on each fix while tracking.
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.util.AttributeSet;

import app.geometry.GeoPoint;

public class GPSLocationView extends MapControl {
    public GPSLocationView(Context context) {
        this(context, null);
    }

    public GPSLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean tracking;
    private app.gps.GpsHelper locationProvider;
    private final android.location.LocationListener follower = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            GeoPoint p = getMyLocationGeoPoint();
            if (tracking && p != null) showPoint(p);
        }
    };

    /** Follows the GPS: the map centres on each fix. */
    public void startTracking() {
        tracking = true;
        provider().addListener(follower);
        locateCurrentPosition();
    }

    public void stopTracking() {
        tracking = false;
        provider().removeListener(follower);
    }

    public boolean isTracking() {
        return tracking;
    }

    /** The fixes followed: those of the given provider, else of the map's. */
    public void setmMyLocationProvider(app.gps.GpsHelper provider) {
        locationProvider = provider;
    }

    private app.gps.GpsHelper provider() {
        return locationProvider != null ? locationProvider : getGeoMap().getGpsProvider();
    }

    private MapControl shown;

    /** Shows the same map as the given control, its base map too; that control stays the map's own. */
    public void setMapControl(MapControl other) {
        shown = other;
        setGeoMap(other.getGeoMap());
        other.getGeoMap().setMapControl(other);
    }

    /** Laid over the map it shows: it draws only the my-location point, the map below shows through. */
    @Override
    public void draw(android.graphics.Canvas canvas, MapViewport viewport) {
        drawLocation(canvas, viewport);
    }

    /** Touches go through to the map below. */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) {
        return false;
    }

    @Override
    public map.tile.layers.TileLayerManager getTileLayerManager() {
        return shown != null ? shown.getTileLayerManager() : super.getTileLayerManager();
    }

    /** A fix from another source (the patrol card): while tracking, the map centres on it. */
    public void updateLocation(android.location.Location location) {
        GeoPoint p = new GeoPoint(getCoordinateSystem(), 0, 0);
        app.geometry.crs.CoordinateSystem.transform(new GeoPoint(app.geometry.crs.CoordinateSystem.getDefault(),
                location.getLongitude(), location.getLatitude()), p);
        if (tracking) showPoint(p);
    }
}
