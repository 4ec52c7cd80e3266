// Stand-in for the map engine's native ring (a closed path of a polygon).
package com.lorvetec.api.geometry;

import org.locationtech.jts.geom.Geometry;

public class mzRing extends mzPath {
    @Override
    public Geometry toJts() {
        if (count < 3) return super.toJts();
        return FACTORY.createPolygon(toCoordinates(true));
    }

    @Override
    public mzGeometry copy() {
        mzRing r = new mzRing();
        copyInto(r);
        return r;
    }
}
