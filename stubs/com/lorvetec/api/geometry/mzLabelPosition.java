// Stand-in for the map engine's label placement settings: where a feature's label is anchored.
package com.lorvetec.api.geometry;

public class mzLabelPosition {
    /** true: label inside the polygon (interior point); false: at the centroid. */
    private boolean inside = true;

    public boolean isInside() {
        return inside;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }
}
