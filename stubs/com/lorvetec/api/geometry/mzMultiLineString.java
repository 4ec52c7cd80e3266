// Stand-in for the map engine's native multi-polyline.
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

public class mzMultiLineString extends mzGeometry {
    private final List<mzPath> paths = new ArrayList<>();

    public void addPath(mzPath p) {
        paths.add(p);
    }

    public int getCount() {
        return paths.size();
    }

    public mzPath getPath(int i) {
        return paths.get(i);
    }

    @Override
    public Geometry toJts() {
        LineString[] ls = new LineString[paths.size()];
        for (int i = 0; i < ls.length; i++) ls[i] = FACTORY.createLineString(paths.get(i).toCoordinates(false));
        return FACTORY.createMultiLineString(ls);
    }

    @Override
    public mzGeometry copy() {
        mzMultiLineString m = new mzMultiLineString();
        for (mzPath p : paths) m.addPath((mzPath) p.copy());
        m.setSrid(getSrid());
        return m;
    }

    @Override
    public void transformCoords(java.util.function.Consumer<double[]> fn) {
        for (mzPath p : paths) p.transformCoords(fn);
    }
}
