/*
 * Collects a layer's features whose geometry truly intersects a given geometry. The source is
 * first queried by the geometry's envelope as a coarse filter, then each candidate is tested
 * exactly through its JTS form.
 */
package app.sketch.tool;

import java.util.ArrayList;
import java.util.List;

import app.map.layer.FeatureLayer;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import workspace.model.Cursor2;
import workspace.model.Feature;
import workspace.model.QueryRequest;

/**
 * Finds the features of a layer whose geometry meets a given geometry.
 */
public class FeatureQuery {
    public static List<Feature> queryIntersecting(FeatureLayer layer, Geometry2 geometry) {
        List<Feature> found = new ArrayList<>();
        Cursor2 cursor = layer.getSource().query(new QueryRequest("", "", geometry.getEnvelope(), -1), null);
        if (cursor == null) {
            return found;
        }
        Feature feature = cursor.next();
        while (feature != null) {
            Geometry2 g = feature.getGeometry();
            // Candidates are matched by envelope only, so this exact test drops those whose shape
            // misses the geometry; features without a geometry are skipped.
            if (g != null && g.toJts().intersects(geometry.toJts())) {
                found.add(feature);
            }
            feature = cursor.next();
        }
        cursor.close();
        return found;
    }
}
