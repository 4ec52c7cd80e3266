/*
 * A single feature with a string id and a geometry; FeatureImpl implements it.
 */
package workspace.model;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public interface Feature {

    String getId();

    Geometry2 getGeometry();

}
