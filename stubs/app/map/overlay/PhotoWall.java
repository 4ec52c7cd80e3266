// Stand-in for the map engine's photo wall: the photos of a record shown one by one, each an
// attachment (AdjunctItem).
package app.map.overlay;

import main.java.com.mz_map_adjunct.AdjunctItem;

public class PhotoWall {

    /** One photo of the wall: its attachment. */
    public static class PhotoItem {
        public final AdjunctItem adjunct;

        public PhotoItem(AdjunctItem adjunct) {
            this.adjunct = adjunct;
        }
    }
}
