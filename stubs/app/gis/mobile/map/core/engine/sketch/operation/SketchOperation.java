// Stand-in for the map engine's sketch operation: what SketchTool's collected points become when
// the sketch finishes (a new feature, a split, a trim, a buffer, a copy, a measurement).
package app.gis.mobile.map.core.engine.sketch.operation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.util.GeoUtils;
import app.sketch.tool.SketchErrorType;
import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import geo.map.core.engine.api.model.event.SketchEvent;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import measure.unit.MeasureType;

import org.locationtech.jts.geom.Geometry;

public abstract class SketchOperation {
    protected SketchType sketchType;
    protected MeasureType measureType;
    protected SketchEvent.SketchEventData result;

    public SketchType getSketchType() { return sketchType; }
    public MeasureType getMeasureType() { return measureType; }

    /** The data of the last successful finish. */
    public Object getResult() { return result; }

    public boolean canCancel(List<GeoPoint> points) { return true; }

    public void cancel(List<GeoPoint> points) {
        result = null;
    }

    /** Enough points for the sketch type. */
    public boolean canFinish(List<GeoPoint> points) {
        int n = points == null ? 0 : points.size();
        if (sketchType == SketchType.SketchSimplePolygon) return n >= 3;
        if (sketchType == SketchType.SketchSimplePolyline) return n >= 2;
        return n >= 1;
    }

    /** A SketchErrorType code; 0 on success. */
    public abstract int finish(List<GeoPoint> points);

    protected static int ok() { return SketchErrorType.SketchSuccessfull.getCode(); }

    protected static int error(SketchErrorType t) { return t.getCode(); }

    /** The points (in cs) as a point, line or polygon of the sketch type. */
    public static Geometry2 toGeometry(SketchType type, List<GeoPoint> points, CoordinateSystem cs) {
        double[] c = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            GeoPoint p = points.get(i);
            c[i * 2] = p.getX();
            c[i * 2 + 1] = p.getY();
            if (p.getCoordinateSystem() != null && cs != null && !p.getCoordinateSystem().equals(cs)) {
                double[] xy = {p.getX(), p.getY()};
                CoordinateSystem.createTransform(p.getCoordinateSystem(), cs).transformPoint(xy);
                c[i * 2] = xy[0];
                c[i * 2 + 1] = xy[1];
            }
        }
        if (type == SketchType.SketchSimplePoint) return GeoUtils.toGeometry(cs, new mzPoint(c[0], c[1]));
        mzPath path = type == SketchType.SketchSimplePolygon ? new mzRing() : new mzPath();
        for (int i = 0; i < points.size(); i++) path.addPoint(c[i * 2], c[i * 2 + 1]);
        if (type == SketchType.SketchSimplePolyline) return GeoUtils.toGeometry(cs, path);
        mzPolygon poly = new mzPolygon();
        poly.addRing((mzRing) path);
        poly.close();
        return GeoUtils.toGeometry(cs, poly);
    }

    public static Geometry2 fromJts(Geometry g, CoordinateSystem cs) {
        return GeoUtils.toGeometry(cs, mzConverter.fromJts(g));
    }

    /** The geometry of an attribute record (a record type with getGeometry()). */
    protected static Geometry2 geometryOf(Object record) {
        if (record == null) return null;
        try {
            Method m = record.getClass().getMethod("getGeometry");
            Object g = m.invoke(record);
            return g instanceof Geometry2 ? (Geometry2) g : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Stores g as a new feature of the layer's table; its id, or "" when nothing was stored. */
    protected static String saveNew(app.map.layer.BaseLayer layer, Geometry2 g) {
        com.draderio.core.data.table.TableInfo table = layer == null ? null : layer.getTable();
        if (table == null) return "";
        com.draderio.core.data.table.CheckErrorRecord record = new com.draderio.core.data.table.CheckErrorRecord(table.getName());
        record.setGeometry(g);
        return table.save(record) ? record.getId() : "";
    }

    protected void succeed(List<Geometry2> geometries, Object value) {
        result = new SketchEvent.SketchEventData(geometries, value);
    }

    protected static List<Geometry2> list(Geometry2... gs) {
        List<Geometry2> l = new ArrayList<>();
        for (Geometry2 g : gs) l.add(g);
        return l;
    }
}
