/*
 * Adapts a native feature cursor to Cursor2, handing out features one at a time wrapped in
 * FeatureImpl. next reads the current native feature and then advances, so getGeometry reads the
 * geometry of the feature that next will return. At end of data, next and getGeometry both return
 * null. close both closes and destroys the native cursor, so the cursor must not be used after
 * that.
 */
package workspace.mapzone;

import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFeatureCursor;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import app.map.geometry.util.GeoUtils;
import workspace.model.Cursor2;
import workspace.model.Feature;
import workspace.model.Layer;

public class CursorImpl implements Cursor2 {

    private Layer layer;
    private mzFeatureCursor cursor;

    public CursorImpl(Layer layer, mzFeatureCursor cursor, String[] fieldNames) {
        this.cursor = cursor;
        this.layer = layer;
    }

    @Override
    public String getPosition() {
        return Integer.toString(cursor.getPosition());
    }
    @Override
    public boolean isEnd() {
        return cursor.isEOF();
    }

    @Override
    public Feature next() {
        if (cursor.isEOF()) {
            return null;
        }

        mzFeature feature = cursor.getFeature();

        FeatureImpl newFeature = new FeatureImpl(layer, feature);

        // Advancing only after wrapping ties the returned feature to the position that was just
        // read.
        cursor.moveNext();

        return newFeature;
    }

    @Override
    public void close() {
        cursor.close();
        cursor.destroy();
    }

    @Override
    public boolean hasNext() {
        // Checks the end state only; the cursor advances in next.
        return !cursor.isEOF();
    }

    @Override
    public Geometry2 getGeometry() {
        if (cursor.isEOF()) {
            return null;
        }

        return GeoUtils.toGeometry(cursor.getGeometry());
    }
}
