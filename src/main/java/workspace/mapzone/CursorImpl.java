package workspace.mapzone;

import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFeatureCursor;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.mobile.map.sdk.core.data.geometry.convert.GeoUtils;
import workspace.model.Cursor2;
import workspace.model.Feature;
import workspace.model.Layer;

/**
 * Wraps one native cursor; next returns null once the end is reached.
 */
public class CursorImpl implements Cursor2 {

    private Layer layer;
    private mzFeatureCursor cursor;

    /**
     * fieldNames is accepted but not stored.
     */
    public CursorImpl(Layer layer, mzFeatureCursor cursor, String[] fieldNames) {
        this.cursor = cursor;
        this.layer = layer;
    }

    @Override
    public String getPosition() {
        return Integer.toString(cursor.d());
    }
    @Override
    public boolean isEnd() {
        return cursor.e();
    }

    @Override
    public Feature next() {
        if (cursor.e()) {
            return null;
        }

        // The current record is wrapped before the cursor advances, so the result matches the
        // position that was read.
        mzFeature feature = cursor.b();

        FeatureImpl newFeature = new FeatureImpl(layer, feature);

        cursor.f();

        return newFeature;
    }

    @Override
    public void close() {
        cursor.a();
        cursor.g();
    }

    @Override
    public boolean hasNext() {
        // Calls the same method that next uses to advance, so each call also moves the cursor.
        return cursor.f();
    }

    @Override
    public Geometry2 getGeometry() {
        if (cursor.e()) {
            return null;
        }

        return GeoUtils.toGeometry(cursor.c());
    }
}
