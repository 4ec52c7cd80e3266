package cn.dradavo.mapzone.offline.download;

import cn.dradavo.mapzone.tiles.model.Tile;

import java.io.File;

import map.tile.layers.TileIndex;

/**
 * Where a downloaded tile is fetched from and kept: the tile's URL template filled with its
 * column, row and level, and cacheRoot/directory/z/x/y.png, the layout the map's tile cache reads.
 */
public class TileCacheStore {
    private final File folder;

    public TileCacheStore(String cacheRoot, String directory) {
        folder = new File(cacheRoot, directory);
    }

    public String urlOf(Tile tile) {
        return tile.getUrl().replace("{z}", String.valueOf(tile.getZ()))
                .replace("{x}", String.valueOf(tile.getX()))
                .replace("{y}", String.valueOf(tile.getY()));
    }

    public String pathOf(Tile tile) {
        return new File(folder, new TileIndex(tile.getX(), tile.getY(), tile.getZ()).getFileName()).getPath();
    }
}
