// Stand-in for the map engine's map view that follows the GPS: a MapControl (which draws the
// my-location point) centring on each fix while tracking.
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
        getGeoMap().getGpsProvider().addListener(follower);
        locateCurrentPosition();
    }

    public void stopTracking() {
        tracking = false;
        getGeoMap().getGpsProvider().removeListener(follower);
    }

    public boolean isTracking() {
        return tracking;
    }

    /** Shows the same map as the given control. */
    public void setMapControl(MapControl other) {
        setGeoMap(other.getGeoMap());
    }

}
