// Stand-in for the map engine's native polyline (one path of vertices).
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public class mzPath extends mzGeometry {
    protected double[] coords = new double[16];
    protected int count;

    public void addPoint(double x, double y) {
        if (coords.length < (count + 1) * 2) coords = java.util.Arrays.copyOf(coords, coords.length * 2);
        coords[count * 2] = x;
        coords[count * 2 + 1] = y;
        count++;
    }

    public void addPoint(mzPoint p) {
        addPoint(p.getX(), p.getY());
    }

    public int getPointCount() {
        return count;
    }

    public mzPoint getPoint(int i) {
        mzPoint p = new mzPoint(coords[i * 2], coords[i * 2 + 1]);
        p.setSrid(getSrid());
        return p;
    }

    public void setPoint(int i, double x, double y) {
        coords[i * 2] = x;
        coords[i * 2 + 1] = y;
    }

    public double getX(int i) {
        return coords[i * 2];
    }

    public double getY(int i) {
        return coords[i * 2 + 1];
    }

    public void clear() {
        count = 0;
    }

    /** x,y pairs, as many as getPointCount. */
    public double[] getCoordinates() {
        return java.util.Arrays.copyOf(coords, count * 2);
    }

    Coordinate[] toCoordinates(boolean closed) {
        boolean addClose = closed && count > 0 && (coords[0] != coords[count * 2 - 2] || coords[1] != coords[count * 2 - 1]);
        Coordinate[] c = new Coordinate[count + (addClose ? 1 : 0)];
        for (int i = 0; i < count; i++) c[i] = new Coordinate(coords[i * 2], coords[i * 2 + 1]);
        if (addClose) c[count] = new Coordinate(coords[0], coords[1]);
        return c;
    }

    @Override
    public Geometry toJts() {
        if (count == 1) return FACTORY.createPoint(new Coordinate(coords[0], coords[1]));
        return FACTORY.createLineString(toCoordinates(false));
    }

    protected void copyInto(mzPath p) {
        p.coords = coords.clone();
        p.count = count;
        p.setSrid(getSrid());
    }

    @Override
    public mzGeometry copy() {
        mzPath p = new mzPath();
        copyInto(p);
        return p;
    }

    @Override
    public void transformCoords(java.util.function.Consumer<double[]> fn) {
        double[] xy = new double[2];
        for (int i = 0; i < count; i++) {
            xy[0] = coords[i * 2];
            xy[1] = coords[i * 2 + 1];
            fn.accept(xy);
            coords[i * 2] = xy[0];
            coords[i * 2 + 1] = xy[1];
        }
    }
}
