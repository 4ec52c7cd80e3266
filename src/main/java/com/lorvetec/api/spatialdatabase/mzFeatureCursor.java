package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.natives.ZdbNative;

import java.util.List;

/**
 * 要素游标: the features a query found, read one by one.
 */
public class mzFeatureCursor {

    private List<ZdbNative.Row> rows;
    private final int srid;
    private int position;

    mzFeatureCursor(List<ZdbNative.Row> rows, int srid) {
        this.rows = rows;
        this.srid = srid;
    }

    public boolean isEOF() {
        return rows == null || position >= rows.size();
    }

    /** Moves to the next feature; false once past the last one. */
    public boolean moveNext() {
        if (isEOF()) {
            return false;
        }
        position++;
        return !isEOF();
    }

    /** Where the cursor stands in the dataset: the current feature's id (its pk_uid), -1 past the end. */
    public int getPosition() {
        return isEOF() ? -1 : rows.get(position).id;
    }

    public mzFeature getFeature() {
        return isEOF() ? null : mzDatasetVector.toFeature(rows.get(position), srid);
    }

    public mzGeometry getGeometry() {
        if (isEOF() || rows.get(position).wkb == null) {
            return null;
        }
        mzGeometry geometry = mzConverter.fromWkb(rows.get(position).wkb);
        geometry.setSrid(srid);
        return geometry;
    }

    public void close() {
        position = rows == null ? 0 : rows.size();
    }

    public void destroy() {
        rows = null;
    }
}
