// Stand-in for the map engine's map tool: a tool a MapControl can make current.
package mapzone.gis.engine.core.api.map.sketch.base;

public interface MapTool {
}
