// Stand-in for the map engine's offline tile layer: tiles read from a folder (zoom/x/y.png),
// shifted by an offset.
package map.tile.layers;

import android.graphics.BitmapFactory;

import java.io.File;

import app.map.tile.TileSource;
import lib.gis.map.engine.base.core.tile.TileCache;
import lib.gis.map.engine.base.drawable.TileBitmap;

public class TileLayer extends TileLayer2 implements TileOffsetSettings {
    private double offsetX;
    private double offsetY;
    private final File folder;

    public TileLayer(String name, final File folder) {
        super(name, name, new TileSource(folder.getPath(), name) {
            @Override
            public TileBitmap loadTile(TileCache tileCache, TileIndex tile, boolean retina, boolean online) {
                File f = new File(folder, tile.getFileName());
                if (!f.isFile()) return null;
                android.graphics.Bitmap b = BitmapFactory.decodeFile(f.getPath());
                return b == null ? null : tileCache.createTile(tile, b);
            }
        }, null);
        this.folder = folder;
        setOnline(false);
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public double getOffsetX() { return offsetX; }

    @Override
    public double getOffsetY() { return offsetY; }

    @Override
    public void setOffset(double dx, double dy) {
        offsetX = dx;
        offsetY = dy;
    }
}
