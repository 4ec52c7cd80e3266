// Stand-in for the map engine's geometry helpers: conversion between mz geometries and engine
// geometries, distances in metres, label points, generalisation for drawing and culling by a view.
package app.map.geometry.util;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.geometry.projection.ZoneType;
import geo.map.core.api.model.data.geometry.MultiPolygonFeature;
import geo.map.core.api.model.data.geometry.PolylineFeature;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzLabelPosition;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

public class GeoUtils {
    public static Geometry2 toGeometry(mzGeometry g) {
        if (g == null) return null;
        return toGeometry(g.getSrid() == 0 ? CoordinateSystem.getDefault() : CoordinateSystem.fromSrid(g.getSrid()), g);
    }

    public static Geometry2 toGeometry(CoordinateSystem cs, mzGeometry g) {
        if (g instanceof mzPolygon) return new PolygonFeature(cs, (mzPolygon) g);
        if (g instanceof mzRing) return new PolygonFeature(cs, (mzRing) g);
        if (g instanceof mzPath) return new PolylineFeature(cs, (mzPath) g);
        if (g instanceof mzMultiPolygon) return new MultiPolygonFeature(cs, (mzMultiPolygon) g);
        if (g instanceof mzPoint) return new GeoPoint(cs, (mzPoint) g);
        return g == null ? null : new Geometry2(cs, g);
    }

    public static Geometry2 convert(mzGeometry g) {
        return toGeometry(g);
    }

    public static Geometry2 convert(mzMultiLineString g) {
        return toGeometry(g);
    }

    public static mzPoint toPoint(GeoPoint p) {
        return p.toPoint();
    }

    public static mzPoint toVector(GeoPoint p) {
        return p.toPoint();
    }

    /** Distance in metres; geographic points are measured in the three-degree zone of the first. */
    public static double distance(mzPoint a, mzPoint b) {
        CoordinateSystem cs = CoordinateSystem.fromSrid(a.getSrid());
        double[] xy = {a.getX(), a.getY(), b.getX(), b.getY()};
        if (cs != null && cs.isGeographic()) {
            CoordinateSystem zone = CoordinateSystem.createZoned(a.getX(), a.getY(), ZoneType.ZoneType3, false);
            CoordinateSystem.createTransform(cs, zone).transformPoint(xy);
        }
        return Math.hypot(xy[2] - xy[0], xy[3] - xy[1]);
    }

    public static double calculateDistance(GeoPoint a, GeoPoint b) {
        GeoPoint b2 = b;
        if (b.getCoordinateSystem() != null && !b.getCoordinateSystem().equals(a.getCoordinateSystem())) {
            b2 = new GeoPoint(a.getCoordinateSystem(), 0, 0);
            CoordinateSystem.transform(b, b2);
        }
        return distance(a.toPoint(), b2.toPoint());
    }

    /** Where the feature's label goes: the point itself, the middle vertex of a line, or a point inside a polygon. */
    public static GeoPoint computeLabelPoint(Geometry2 g, mzLabelPosition position) {
        Geometry jts = g.toJts();
        Point p;
        if (jts.getDimension() == 2 && (position == null || position.isInside())) {
            p = jts.getInteriorPoint();
        } else if (jts.getDimension() == 1) {
            org.locationtech.jts.geom.Coordinate[] c = jts.getCoordinates();
            org.locationtech.jts.geom.Coordinate m = c[c.length / 2];
            return new GeoPoint(g.getCoordinateSystem(), m.x, m.y);
        } else {
            p = jts.getCentroid();
        }
        return new GeoPoint(g.getCoordinateSystem(), p.getX(), p.getY());
    }

    /** Drops vertices closer than tolerance to the last kept one (the ends stay). */
    private static void thin(mzPath path, double tolerance, int keepMin) {
        int n = path.getPointCount();
        if (n <= keepMin || tolerance <= 0) return;
        double[] c = path.getCoordinates();
        path.clear();
        double lx = c[0], ly = c[1];
        path.addPoint(lx, ly);
        for (int i = 1; i < n - 1; i++) {
            if (Math.hypot(c[i * 2] - lx, c[i * 2 + 1] - ly) >= tolerance) {
                lx = c[i * 2];
                ly = c[i * 2 + 1];
                path.addPoint(lx, ly);
            }
        }
        path.addPoint(c[n * 2 - 2], c[n * 2 - 1]);
        if (path.getPointCount() < keepMin) {
            path.clear();
            for (int i = 0; i < n; i++) path.addPoint(c[i * 2], c[i * 2 + 1]);
        }
    }

    /** res is map units per pixel; vertices closer than res * screenFactor pixels are one on screen. */
    public static void expandPolyline(Geometry2 g, double res, double screenFactor) {
        thin((mzPath) g.getInternalGeometry(), res * screenFactor, 2);
    }

    public static void expandPolygon(Geometry2 g, double res, double screenFactor) {
        mzPolygon p = (mzPolygon) g.getInternalGeometry();
        for (int i = 0; i < p.getRingCount(); i++) thin(p.getRing(i), res * screenFactor, 4);
    }

    public static void expandMultiPolyline(Geometry2 g, double res, double screenFactor) {
        mzMultiLineString m = (mzMultiLineString) g.getInternalGeometry();
        for (int i = 0; i < m.getCount(); i++) thin(m.getPath(i), res * screenFactor, 2);
    }

    public static void expandMultiPolygon(Geometry2 g, double res, double screenFactor) {
        mzMultiPolygon m = (mzMultiPolygon) g.getInternalGeometry();
        for (int i = 0; i < m.getCount(); i++) {
            mzPolygon p = m.getPolygon(i);
            for (int j = 0; j < p.getRingCount(); j++) thin(p.getRing(j), res * screenFactor, 4);
        }
    }

    /** A copy of g when it meets the view roi (both in roi's system after the caller's transform), else null. */
    private static Geometry2 cull(Geometry2 g, Envelope roi) {
        if (roi != null && !roi.toJts().intersects(g.toJts().getEnvelopeInternal())) return null;
        return g.copy();
    }

    public static Geometry2 projectPolyline(Geometry2 g, Envelope roi) {
        return cull(g, roi);
    }

    public static Geometry2 projectPolygon(Geometry2 g, Envelope roi) {
        return cull(g, roi);
    }

    public static Geometry2 projectMultiPolyline(Geometry2 g, Envelope roi) {
        return cull(g, roi);
    }

    public static Geometry2 projectMultiPolygon(Geometry2 g, Envelope roi) {
        return cull(g, roi);
    }

    /** Thins the list to the vertices at least groundRes * size metres apart. */
    public static void buffer(CoordinateList list, double groundRes, double size) {
        double tolerance = groundRes * size;
        CoordinateSystem cs = list.getCoordinateSystem();
        if (cs != null && cs.isGeographic()) tolerance /= 111319.49;
        mzPath path = new mzPath();
        double[] c = list.getCoordinates();
        for (int i = 0; i < list.getPointCount(); i++) path.addPoint(c[i * 2], c[i * 2 + 1]);
        thin(path, tolerance, 2);
        list.setCoordinates(path.getPointCount(), path.getCoordinates());
    }
}
