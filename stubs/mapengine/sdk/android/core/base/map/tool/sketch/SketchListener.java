// Stand-in for the map engine's sketch input source: registers handlers, locates by GPS, follows
// GPS fixes and asks for typed coordinates.
package mapengine.sdk.android.core.base.map.tool.sketch;

import app.geometry.GeoPoint;

public interface SketchListener {
    void onSketchEnd(SketchHandler sketch);

    void addListener(SketchHandler handler);

    void removeListener(SketchHandler handler);

    GeoPoint getCenter();

    void locate(SketchHandler handler);

    void showCoordinateInput(SketchHandler handler);

    boolean hasLocation();

    void startFollowing(SketchHandler handler);
}
