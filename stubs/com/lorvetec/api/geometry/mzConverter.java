// Stand-in for the map engine's geometry converter: WKT and WKB to and from mz geometries, by JTS.
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

public class mzConverter {
    public static mzGeometry fromWkt(String wkt) {
        try {
            return fromJts(new WKTReader().read(wkt));
        } catch (ParseException e) {
            return null;
        }
    }

    public static String toWkt(mzGeometry g) {
        return g == null ? null : new WKTWriter().write(g.toJts());
    }

    public static mzGeometry fromWkb(byte[] wkb) {
        try {
            return wkb == null ? null : fromJts(new WKBReader().read(wkb));
        } catch (ParseException e) {
            return null;
        }
    }

    public static byte[] toWkb(mzGeometry g) {
        return g == null ? null : new WKBWriter().write(g.toJts());
    }

    public static mzGeometry fromJts(Geometry g) {
        if (g == null) return null;
        mzGeometry out;
        if (g instanceof Point) {
            out = new mzPoint(((Point) g).getX(), ((Point) g).getY());
        } else if (g instanceof Polygon) {
            out = polygon((Polygon) g);
        } else if (g instanceof LineString) {
            out = path(((LineString) g).getCoordinates(), new mzPath());
        } else if (g instanceof MultiPolygon) {
            mzMultiPolygon m = new mzMultiPolygon();
            for (int i = 0; i < g.getNumGeometries(); i++) m.addPolygon(polygon((Polygon) g.getGeometryN(i)));
            out = m;
        } else if (g instanceof MultiLineString) {
            mzMultiLineString m = new mzMultiLineString();
            for (int i = 0; i < g.getNumGeometries(); i++) m.addPath(path(g.getGeometryN(i).getCoordinates(), new mzPath()));
            out = m;
        } else {
            out = path(g.getCoordinates(), new mzPath());
        }
        out.setSrid(g.getSRID());
        return out;
    }

    private static mzPolygon polygon(Polygon p) {
        mzPolygon out = new mzPolygon();
        out.addRing((mzRing) path(p.getExteriorRing().getCoordinates(), new mzRing()));
        for (int i = 0; i < p.getNumInteriorRing(); i++) out.addRing((mzRing) path(p.getInteriorRingN(i).getCoordinates(), new mzRing()));
        return out;
    }

    private static mzPath path(Coordinate[] cs, mzPath out) {
        for (Coordinate c : cs) out.addPoint(c.x, c.y);
        return out;
    }
}
