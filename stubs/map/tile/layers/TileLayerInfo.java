package map.tile.layers;

/**
 * Stand-in for the map engine's tile layer description: the service a tile layer's metadata is
 * asked from (none unless the layer's config names one).
 */
public class TileLayerInfo {
    private String serviceUrl;
    private String serviceKey;

    public String getServiceUrl() { return serviceUrl; }
    public String getServiceKey() { return serviceKey; }
}
