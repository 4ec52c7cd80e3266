/*
 * Receives each location change together with a TrackPoint.
 */
package cn.dradavo.mapzone.callback;

import android.location.Location;

import app.track.TrackPoint;

public interface LocationCallback {
    void onLocationChanged(Location location, TrackPoint trackPoint);
}
