// Stand-in for the map engine's geometry kinds.
package geo.mobile.map.sdk.core.data.geometry;

public enum GeometryType {
    GeometryTypeUnknown,
    GeometryTypePoint,
    GeometryTypeMultiPoint,
    GeometryTypePolyline,
    GeometryTypeMultiPolyline,
    GeometryTypePolygon,
    GeometryTypeMultiPolygon
}
