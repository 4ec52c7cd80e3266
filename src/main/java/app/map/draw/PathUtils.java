/*
 * Builds Android Path objects from flat float arrays of x,y pairs. toPath joins the pairs into one
 * polyline. splitPath returns that full polyline together with a second path that leaves out each
 * segment whose two ends both lie near the edge of a rectangle. Both methods read points as
 * pts[2i], pts[2i+1] and ignore a trailing odd value.
 */
package app.map.draw;

import android.graphics.Path;
import android.graphics.Rect;

public class PathUtils {
    /**
     * 将观测位置点转成Path
     * @param pts 数组
     * @param closed 是否需要close()
     * @return Path
     */
    public static Path toPath(float[] pts, boolean closed) {
        Path path = new Path();
        // The loop runs over pts.length / 2 points, so an array of 5 floats gives 2 points and the
        // last value is unused.
        for (int i = 0; i < pts.length / 2; i++) {
            float x = pts[2 * i];
            float y = pts[2 * i + 1];
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (closed) {
            path.close();
        }
        return path;
    }

    /**
     * 裁剪路径
     * @param pts 数组
     * @param closed 是否闭合
     * @param bound 裁剪边界
     * @return 裁剪结果
     */
    public static Path[] splitPath(float[] pts, boolean closed, Rect bound, float borderLimit) {
        Path inside = new Path();
        Path outside = new Path();

        boolean lastAtEdge = false;

        for (int i = 0; i < pts.length / 2; i++) {
            float x = pts[2 * i];
            float y = pts[2 * i + 1];
            if (i == 0) {
                inside.moveTo(x, y);
                outside.moveTo(x, y);
                lastAtEdge = isNearEdge(x, y, bound, borderLimit);
            } else {
                // When both this point and the previous one are within borderLimit of a side, the
                // pen jumps instead of drawing. For example, with bound 0..100 and limit 5, the
                // segment from (2,50) to (3,80) is missing from outside.
                if (lastAtEdge && isNearEdge(x, y, bound, borderLimit)) {
                    outside.moveTo(x, y);
                } else {
                    outside.lineTo(x, y);
                }
                lastAtEdge = isNearEdge(x, y, bound, borderLimit);
                // inside gets every segment, so index 0 of the result is the same polyline toPath
                // would build.
                inside.lineTo(x, y);
            }
        }

        if (closed) {
            inside.close();
            // close() on outside closes only its last contour, back to its most recent moveTo.
            outside.close();
        }

        return new Path[]{inside, outside};
    }

    private static boolean isNearEdge(float x, float y, Rect bound, float borderLimit) {
        // A point counts as near when it is within borderLimit of any side or beyond it, so x =
        // −10 also qualifies.
        return (x <= (bound.left + borderLimit)) ||
                (y <= (bound.top + borderLimit)) ||
                (x >= (bound.right - borderLimit)) ||
                (y >= (bound.bottom - borderLimit));
    }
}
