// Stand-in for the map engine's map listener: told when a redraw of the map starts, progresses
// and ends, when a project's map has loaded, and when the view's scale or extent changed.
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

    /** The view's scale or extent changed (a zoom, a pan, a new centre); told on the map view's thread. */
    default void onExtentChanged() {
    }
}
