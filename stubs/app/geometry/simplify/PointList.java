// Stand-in for the map engine's track thinning: a line of integer x,y pairs (micro-degrees) is
// reduced by Douglas-Peucker between two pair indexes, keeping the points that stray more than
// the tolerance (10 units, about a metre) from the chord.
package app.geometry.simplify;

import java.util.ArrayList;
import java.util.List;

public class PointList {

    private static final double TOLERANCE = 10;

    private final List<Integer> data = new ArrayList<>();
    private boolean[] kept = new boolean[0];

    public void setData(List<Integer> coordinates) {
        data.clear();
        data.addAll(coordinates);
        kept = new boolean[data.size() / 2];
        java.util.Arrays.fill(kept, true);
    }

    /** Drops the points between pairs from and to (inclusive ends kept) that the line does not need. */
    public void reduce(int from, int to) {
        if (to - from < 2) {
            return;
        }
        for (int i = from + 1; i < to; i++) {
            kept[i] = false;
        }
        mark(from, to);
    }

    private void mark(int from, int to) {
        double ax = data.get(2 * from), ay = data.get(2 * from + 1);
        double bx = data.get(2 * to), by = data.get(2 * to + 1);
        double length = Math.hypot(bx - ax, by - ay);
        int far = -1;
        double farDistance = TOLERANCE;
        for (int i = from + 1; i < to; i++) {
            double px = data.get(2 * i), py = data.get(2 * i + 1);
            double d = length == 0 ? Math.hypot(px - ax, py - ay)
                    : Math.abs((bx - ax) * (ay - py) - (ax - px) * (by - ay)) / length;
            if (d > farDistance) {
                far = i;
                farDistance = d;
            }
        }
        if (far >= 0) {
            kept[far] = true;
            mark(from, far);
            mark(far, to);
        }
    }

    /** Writes the kept pairs into the list, in place of what it held. */
    public void save(List<Integer> coordinates) {
        coordinates.clear();
        for (int i = 0; i < kept.length; i++) {
            if (kept[i]) {
                coordinates.add(data.get(2 * i));
                coordinates.add(data.get(2 * i + 1));
            }
        }
    }
}
