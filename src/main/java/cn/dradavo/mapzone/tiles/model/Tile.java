package cn.dradavo.mapzone.tiles.model;

/**
 * One tile of an offline download: its column, row and level, and the URL template of the tile
 * service it comes from ({x}, {y} and {z} stand for them).
 */
public class Tile {
    private final int x;
    private final int y;
    private final int z;
    private final String url;

    public Tile(int x, int y, int z, String url) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.url = url;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tile && ((Tile) o).x == x && ((Tile) o).y == y && ((Tile) o).z == z;
    }

    @Override
    public int hashCode() {
        return (z * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return z + "/" + x + "/" + y;
    }
}
