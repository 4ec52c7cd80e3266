// Stand-in for the map engine's receiver of collected sketch points.
package app.sketch.tool;

import android.graphics.PointF;

import app.geometry.GeoPoint;

public interface PointCollectorListener {
    void onPointAdded(GeoPoint point);

    void onFreehandPoint(PointF screenPoint);

    void onStartPoint(GeoPoint point);

    void onPointPreview(GeoPoint point);

    void onStreamPoint(GeoPoint point);

    void onTouchPoint(GeoPoint point);
}
