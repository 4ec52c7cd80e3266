// Stand-in for the map engine's coordinate transform between two systems, done by proj4j.
package app.map.geometry.srs;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

public class GeometryCursor {
    private final CoordinateSystem from;
    private final CoordinateSystem to;
    private final CoordinateTransform transform;
    private final ProjCoordinate in = new ProjCoordinate();
    private final ProjCoordinate out = new ProjCoordinate();

    public GeometryCursor(CoordinateSystem from, CoordinateSystem to) {
        this.from = from;
        this.to = to;
        if (from == null || to == null || from.equals(to)) {
            transform = null;
        } else {
            double[] shift = CoordinateSystem.getShift(from, to);
            String a = null, b = null;
            if (shift != null) {
                a = shift[0] + "," + shift[1] + "," + shift[2];
                b = "0,0,0";
            }
            transform = new BasicCoordinateTransform(CoordinateSystem.crsOf(from, a), CoordinateSystem.crsOf(to, b));
        }
    }

    public CoordinateSystem getSource() {
        return from;
    }

    public CoordinateSystem getTarget() {
        return to;
    }

    /** Converts the x,y pairs of xy in place. */
    public synchronized void transformPoint(double[] xy) {
        if (transform == null) return;
        for (int i = 0; i + 1 < xy.length; i += 2) {
            in.x = xy[i];
            in.y = xy[i + 1];
            transform.transform(in, out);
            xy[i] = out.x;
            xy[i + 1] = out.y;
        }
    }

    /** Converts xy in place; false when either system is unknown (xy then stays as it was). */
    public boolean transform(double[] xy) {
        transformPoint(xy);
        return from != null && to != null;
    }

    public void transform(GeoPoint p) {
        double[] xy = {p.getX(), p.getY()};
        transformPoint(xy);
        p.setXY(xy[0], xy[1]);
        p.setCoordinateSystem(to);
    }

    public void transform(CoordinateList list) {
        double[] c = list.getCoordinates();
        transformPoint(c);
        list.setCoordinates(list.getPointCount(), c);
        list.setCoordinateSystem(to);
    }

    /** Converts the geometry in place into the target system. */
    public void transform(Geometry2 g) {
        if (g == null) return;
        if (g instanceof GeoPoint) {
            transform((GeoPoint) g);
            return;
        }
        if (g instanceof CoordinateList) {
            transform((CoordinateList) g);
            return;
        }
        if (transform != null && g.getInternalGeometry() != null) g.getInternalGeometry().transformCoords(this::transformPoint);
        g.setCoordinateSystem(to);
    }

    public void apply(Geometry2 g) {
        transform(g);
    }

    public boolean transformGeometry(Geometry2 g) {
        try {
            transform(g);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
