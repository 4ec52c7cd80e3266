package app.track;

import app.geometry.GeoPoint;

/**
 * The route the direction overlay points along: from its start to its end point, one for the app.
 */
public class RouteTracker {
    private static final RouteTracker instance = new RouteTracker();
    private GeoPoint start;
    private GeoPoint end;

    public static RouteTracker getInstance() {
        return instance;
    }

    public void setRoute(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }
}
