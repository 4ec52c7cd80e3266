// Stand-in for the map engine's loaded tile image.
package lib.gis.map.engine.base.drawable;

import android.graphics.Bitmap;

import map.tile.layers.TileIndex;

public class TileBitmap {
    private final TileIndex index;
    private final Bitmap bitmap;

    public TileBitmap(TileIndex index, Bitmap bitmap) {
        this.index = index;
        this.bitmap = bitmap;
    }

    public TileIndex getIndex() { return index; }
    public Bitmap getBitmap() { return bitmap; }
}
