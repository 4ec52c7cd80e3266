/*
 * Wraps one native feature and exposes its id as a string and its geometry converted to Geometry2.
 * A null native feature gives null for both.
 */
package workspace.mapzone;

import com.lorvetec.api.spatialdatabase.mzFeature;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import app.map.geometry.util.GeoUtils;
import workspace.model.Feature;
import workspace.model.Layer;

public class FeatureImpl implements Feature {

    private Geometry2 geometryCache = null;
    private mzFeature feature = null;

    public FeatureImpl(Layer layer, mzFeature feature) {
        this.feature = feature;
    }

    @Override
    public String getId() {
        if (feature == null) {
            return null;
        }

        return String.valueOf(feature.getFeatureId());
    }

    @Override
    public Geometry2 getGeometry() {
        // Geometry is converted once and cached, so later calls return the same object; a null
        // conversion result is not cached and is retried on each call.
        if (geometryCache != null) {
            return geometryCache;
        }

        if (feature == null) {
            return null;
        }

        geometryCache = GeoUtils.toGeometry(feature.getGeometry());

        return geometryCache;
    }
}
