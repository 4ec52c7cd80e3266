// Stand-in for the map engine's tile source: a URL template and key; subclasses load each tile.
package app.map.tile;

import lib.gis.map.engine.base.core.tile.TileCache;
import lib.gis.map.engine.base.drawable.TileBitmap;
import map.tile.layers.TileIndex;

public abstract class TileSource {
    protected String url;
    protected String key;

    public TileSource(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public String getUrl() { return url; }
    public String getKey() { return key; }

    public TileSource setUrl(String url) {
        this.url = url;
        return this;
    }

    public TileSource setKey(String key) {
        this.key = key;
        return this;
    }

    public abstract TileBitmap loadTile(TileCache tileCache, TileIndex tile, boolean retina, boolean online);
}
