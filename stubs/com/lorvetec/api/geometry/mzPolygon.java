// Stand-in for the map engine's native polygon: an outer ring and holes.
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;

import java.util.ArrayList;
import java.util.List;

public class mzPolygon extends mzGeometry {
    private final List<mzRing> rings = new ArrayList<>();

    public void addRing(mzRing ring) {
        rings.add(ring);
    }

    public int getRingCount() {
        return rings.size();
    }

    public mzRing getRing(int i) {
        return rings.get(i);
    }

    /** Ends every ring on its first vertex. */
    public void close() {
        for (mzRing r : rings) {
            int n = r.getPointCount();
            if (n > 0 && (r.getX(0) != r.getX(n - 1) || r.getY(0) != r.getY(n - 1))) r.addPoint(r.getX(0), r.getY(0));
        }
    }

    @Override
    public void setSrid(int srid) {
        super.setSrid(srid);
        for (mzRing r : rings) r.setSrid(srid);
    }

    @Override
    public Geometry toJts() {
        List<mzRing> valid = new ArrayList<>();
        for (mzRing r : rings) if (r.getPointCount() >= 3) valid.add(r);
        if (valid.isEmpty()) return FACTORY.createPolygon();
        LinearRing shell = FACTORY.createLinearRing(valid.get(0).toCoordinates(true));
        LinearRing[] holes = new LinearRing[valid.size() - 1];
        for (int i = 1; i < valid.size(); i++) holes[i - 1] = FACTORY.createLinearRing(valid.get(i).toCoordinates(true));
        return FACTORY.createPolygon(shell, holes);
    }

    @Override
    public mzGeometry copy() {
        mzPolygon p = new mzPolygon();
        for (mzRing r : rings) p.addRing((mzRing) r.copy());
        p.setSrid(getSrid());
        return p;
    }

    @Override
    public void transformCoords(java.util.function.Consumer<double[]> fn) {
        for (mzRing r : rings) r.transformCoords(fn);
    }
}
