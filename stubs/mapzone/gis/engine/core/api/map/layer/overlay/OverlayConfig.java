// Stand-in for the map engine's overlay settings: the scale factors markers are drawn between.
package mapzone.gis.engine.core.api.map.layer.overlay;

public class OverlayConfig {
    public static float maxScale = 1.0f;
    public static float minScale = 1.0f;
}
