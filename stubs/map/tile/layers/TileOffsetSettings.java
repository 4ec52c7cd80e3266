// Stand-in for the map engine's tile offset settings: a shift of a tile layer in metres.
package map.tile.layers;

public interface TileOffsetSettings {
    double getOffsetX();

    double getOffsetY();

    void setOffset(double dx, double dy);

    /** dx, dy. */
    default double[] getOffset() {
        return new double[]{getOffsetX(), getOffsetY()};
    }
}
