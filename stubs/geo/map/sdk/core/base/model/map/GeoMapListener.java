// Stand-in for the map engine's map listener: told when a redraw of the map starts, progresses
// and ends, and when a project's map has loaded.
package geo.map.sdk.core.base.model.map;

public interface GeoMapListener {
    default void onDrawStart() {
    }

    default void onUpdate() {
    }

    default void onFinish() {
    }

    default void onMapLoaded() {
    }
}
