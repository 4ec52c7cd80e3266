// Stand-in for the map engine's tile cache: tiles kept in memory and as PNG files in a cache
// folder (folder/zoom/x/y.png), read back before any download.
package lib.gis.map.engine.base.core.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.gis.map.engine.base.drawable.TileBitmap;
import map.tile.layers.TileIndex;

public class TileCache {
    private final File folder;
    private final LruCache<TileIndex, TileBitmap> memory = new LruCache<>(128);

    public TileCache(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    private File fileOf(TileIndex tile) {
        return new File(folder, tile.getFileName());
    }

    /** From memory, else from the cache folder; null when the tile was never cached. */
    public TileBitmap readTile(TileIndex tile) {
        TileBitmap t = memory.get(tile);
        if (t != null) return t;
        File f = fileOf(tile);
        if (folder == null || !f.isFile()) return null;
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        if (b == null) return null;
        t = new TileBitmap(tile, b);
        memory.put(tile, t);
        return t;
    }

    /** Keeps the tile in memory and in the cache folder. */
    public TileBitmap cacheTile(TileIndex tile, Bitmap bitmap) {
        if (bitmap == null) return null;
        TileBitmap t = new TileBitmap(tile, bitmap);
        memory.put(tile, t);
        if (folder != null) {
            File f = fileOf(tile);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return t;
            }
        }
        return t;
    }

    /** Wraps a bitmap read from elsewhere (offline folders) and keeps it in memory. */
    public TileBitmap createTile(TileIndex tile, Bitmap bitmap) {
        TileBitmap t = new TileBitmap(tile, bitmap);
        memory.put(tile, t);
        return t;
    }

    public void clear() {
        memory.evictAll();
    }
}
