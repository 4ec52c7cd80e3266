// Stand-in for the map engine's datum transform methods (three- or seven-parameter shifts).
package geo.map.sdk.core.base.model.geometry.crs;

public enum TransformMethod {
    EllipsoidTrans3,
    EllipsoidTrans7
}
