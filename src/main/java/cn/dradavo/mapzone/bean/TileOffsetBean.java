package cn.dradavo.mapzone.bean;

/**
 * The shift of one tile layer of a project, as its .offset file keeps it.
 */
public class TileOffsetBean {
    private final String layerName;
    private final double offsetX;
    private final double offsetY;

    public TileOffsetBean(String layerName, double offsetX, double offsetY) {
        this.layerName = layerName;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public String getLayerName() {
        return layerName;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }
}
