// Stand-in for the map engine's sketch callback: told of a sketch's changes and its end.
package gis.map.sdk.core.engine.data.tool.sketch;

import java.util.List;

import app.geometry.GeoPoint;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import measure.unit.MeasureType;

public interface SketchCallback {
    MeasureType getMeasureType();

    SketchType getSketchType();

    boolean onSketchChanged(List<GeoPoint> points);

    /** A SketchErrorType code. */
    int onSketchFinished(List<GeoPoint> points);

    boolean onSketchCompleted(List<GeoPoint> points);

    boolean onSketchCanceled(List<GeoPoint> points);

    Object getExtra();
}
