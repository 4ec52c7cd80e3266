// Stand-in for the GPX library's track: its points in order.
package lib.gpx.io.model;

import java.util.ArrayList;

public class Track {

    private ArrayList<Waypoint> trackPoints = new ArrayList<>();

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
