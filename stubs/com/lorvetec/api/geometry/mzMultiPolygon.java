// Stand-in for the map engine's native multi-polygon.
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

public class mzMultiPolygon extends mzGeometry {
    private final List<mzPolygon> polygons = new ArrayList<>();

    public void addPolygon(mzPolygon p) {
        polygons.add(p);
    }

    public int getCount() {
        return polygons.size();
    }

    public mzPolygon getPolygon(int i) {
        return polygons.get(i);
    }

    @Override
    public Geometry toJts() {
        Polygon[] ps = new Polygon[polygons.size()];
        for (int i = 0; i < ps.length; i++) ps[i] = (Polygon) polygons.get(i).toJts();
        return FACTORY.createMultiPolygon(ps);
    }

    @Override
    public mzGeometry copy() {
        mzMultiPolygon m = new mzMultiPolygon();
        for (mzPolygon p : polygons) m.addPolygon((mzPolygon) p.copy());
        m.setSrid(getSrid());
        return m;
    }

    @Override
    public void transformCoords(java.util.function.Consumer<double[]> fn) {
        for (mzPolygon p : polygons) p.transformCoords(fn);
    }
}
