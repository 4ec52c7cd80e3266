// Stand-in for the map engine's layer as the map's layer list hands it out.
package mapzone.gis.engine.core.api.map.layer;

public interface GeoLayer {
    String getLayerName();

    boolean isVisible();

    void setVisible(boolean visible);
}
