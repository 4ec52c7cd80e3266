// Stand-in for the map engine's native point.
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public class mzPoint extends mzGeometry {
    private double x;
    private double y;

    public mzPoint() {
    }

    public mzPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Geometry toJts() {
        return FACTORY.createPoint(new Coordinate(x, y));
    }

    @Override
    public mzGeometry copy() {
        mzPoint p = new mzPoint(x, y);
        p.setSrid(getSrid());
        return p;
    }

    @Override
    public void transformCoords(java.util.function.Consumer<double[]> fn) {
        double[] xy = {x, y};
        fn.accept(xy);
        x = xy[0];
        y = xy[1];
    }
}
