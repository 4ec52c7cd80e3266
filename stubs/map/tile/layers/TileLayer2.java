// Stand-in for the map engine's web tile layer: XYZ tiles in web mercator from a TileSource,
// loaded in the background through a TileCache and drawn where they fall in the map's view.
package map.tile.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.layer.MapLayer;
import app.map.render.CancelToken;
import app.map.tile.TileSource;
import lib.gis.map.engine.base.core.tile.TileCache;
import lib.gis.map.engine.base.drawable.TileBitmap;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class TileLayer2 extends MapLayer {
    private static final double ORIGIN = 20037508.342789244;
    /** The latitude of web mercator's top and bottom edge (the tiles' square world). */
    private static final double MAX_LATITUDE = 85.0511287798066;
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Map<TileIndex, Boolean> loading = new ConcurrentHashMap<>();
    private TileSource source;
    private TileCache cache;
    private String key;
    private String label;
    private int minZoom = 1;
    private int maxZoom = 18;
    private boolean online = true;
    private Runnable onTileLoaded;
    private final LayerConfig layerConfig = new LayerConfig();
    private final TileLayerInfo layerInfo = new TileLayerInfo();

    public TileLayer2(String key, String label, TileSource source, File cacheFolder) {
        this.key = key;
        this.label = label;
        this.source = source;
        this.cache = new TileCache(cacheFolder);
        setName(label);
    }

    public String getKey() { return key; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; setName(label); }
    public TileSource getSource() { return source; }
    public void setSource(TileSource source) { this.source = source; }
    public TileCache getTileCache() { return cache; }
    public LayerConfig getLayerConfig() { return layerConfig; }
    public TileLayerInfo getLayerInfo() { return layerInfo; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public int getMinZoom() { return minZoom; }
    public int getMaxZoom() { return maxZoom; }

    public void setZoomRange(int min, int max) {
        minZoom = min;
        maxZoom = max;
    }

    public void setOnTileLoaded(Runnable r) {
        onTileLoaded = r;
    }

    @Override
    public boolean isWebLayer() {
        return true;
    }

    @Override
    public String getLayerKey() {
        return key;
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return CoordinateSystem.fromSrid(CoordinateSystem.WEB_MERCATOR);
    }

    /** The zoom whose tile pixels are nearest the view's, for a view of this mercator width. */
    public int zoomFor(double mercatorWidth, double pixels) {
        double res = mercatorWidth / Math.max(1, pixels);
        int z = (int) Math.round(Math.log(2 * ORIGIN / 256 / res) / Math.log(2));
        return Math.max(minZoom, Math.min(maxZoom, z));
    }

    @Override
    public void draw(Canvas canvas, MapViewport view, CancelToken token) {
        if (source == null || view.getCoordSystem() == null) return;
        CoordinateSystem merc = getCoordinateSystem();
        // only the part of the view within the tiles' range (longitude ±180, latitude ±MAX_LATITUDE) is drawn
        CoordinateSystem geo = view.getCoordSystem().getGeographicSystem();
        Envelope all = CoordinateSystem.transform(view.getCoordSystem(), geo, view.getBounds());
        Envelope part = new Envelope(geo, Math.max(-180, all.getMinX()), Math.min(180, all.getMaxX()),
                Math.max(-MAX_LATITUDE, all.getMinY()), Math.min(MAX_LATITUDE, all.getMaxY()));
        if (part.isEmpty()) return;
        Envelope b = CoordinateSystem.transform(geo, merc, part);
        int z = zoomFor(b.getWidth(), view.getHalfWidth() * 2 * part.getWidth() / all.getWidth());
        double size = 2 * ORIGIN / (1 << z);
        int x0 = (int) Math.floor((b.getMinX() + ORIGIN) / size), x1 = (int) Math.floor((b.getMaxX() + ORIGIN) / size);
        int y0 = (int) Math.floor((ORIGIN - b.getMaxY()) / size), y1 = (int) Math.floor((ORIGIN - b.getMinY()) / size);
        int max = (1 << z) - 1;
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) > 256) return;
        for (int x = Math.max(0, x0); x <= Math.min(max, x1); x++) {
            for (int y = Math.max(0, y0); y <= Math.min(max, y1); y++) {
                TileIndex idx = new TileIndex(x, y, z);
                TileBitmap t = cache.readTile(idx);
                if (t == null) {
                    request(idx);
                    continue;
                }
                Envelope tb = new Envelope(merc, -ORIGIN + x * size, -ORIGIN + (x + 1) * size, ORIGIN - (y + 1) * size, ORIGIN - y * size);
                Envelope m = CoordinateSystem.transform(merc, view.getCoordSystem(), tb);
                float[] s = view.toScreenCoords(new double[]{m.getMinX(), m.getMaxY(), m.getMaxX(), m.getMinY()});
                canvas.drawBitmap(t.getBitmap(), null, new RectF(s[0], s[1], s[2], s[3]), paint);
            }
        }
    }

    private void request(final TileIndex idx) {
        if (loading.putIfAbsent(idx, Boolean.TRUE) != null) return;
        LOADER.execute(() -> {
            try {
                if (source.loadTile(cache, idx, false, online) != null && onTileLoaded != null) onTileLoaded.run();
            } finally {
                loading.remove(idx);
            }
        });
    }

    /** The layer's settings from the basemap config: the table a point query asks the server about. */
    public static class LayerConfig {
        private String tableName;

        public String getTableName() { return tableName; }
        public void setTableName(String tableName) { this.tableName = tableName; }
    }
}
