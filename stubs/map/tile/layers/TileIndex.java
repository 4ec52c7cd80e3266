// Stand-in for the map engine's tile address: column, row and zoom of an XYZ tile.
package map.tile.layers;

public class TileIndex {
    private final int x;
    private final int y;
    private final int zoom;

    public TileIndex(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZoom() { return zoom; }

    /** The tile's path below a layer folder: zoom/x/y.png. */
    public String getFileName() {
        return zoom + java.io.File.separator + x + java.io.File.separator + y + ".png";
    }

    public String getName() {
        return zoom + "/" + x + "/" + y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileIndex && ((TileIndex) o).x == x && ((TileIndex) o).y == y && ((TileIndex) o).zoom == zoom;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return getName();
    }
}
