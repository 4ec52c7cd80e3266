// Stand-in for the map engine's receiver of sketch input from GpsLocationHandler.
package mapengine.sdk.android.core.base.map.tool.sketch;

import android.graphics.PointF;

import app.geometry.GeoPoint;

public interface SketchHandler {
    default void onDown(GeoPoint point) {
    }

    default void onMove(GeoPoint point) {
    }

    default void onFreehandPoint(PointF screen) {
    }

    default void onGpsPoint(GeoPoint point) {
    }

    default void onLocate(GeoPoint point) {
    }

    default void addPoint(GeoPoint point) {
    }
}
