// Stand-in for the GPX library's document: its tracks.
package lib.gpx.io.model;

import java.util.ArrayList;
import java.util.List;

public class Gpx {

    private final List<Track> tracks = new ArrayList<>();

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
