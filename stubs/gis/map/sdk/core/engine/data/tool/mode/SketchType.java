// Stand-in for the map engine's sketch kinds.
package gis.map.sdk.core.engine.data.tool.mode;

public enum SketchType {
    SketchSimplePoint,
    SketchSimplePolyline,
    SketchSimplePolygon
}
