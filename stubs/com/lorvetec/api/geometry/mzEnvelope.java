// Stand-in for the map engine's native bounding box.
package com.lorvetec.api.geometry;

public class mzEnvelope {
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public double getMinX() { return minX; }
    public double getMaxX() { return maxX; }
    public double getMinY() { return minY; }
    public double getMaxY() { return maxY; }
    public void setMinX(double v) { minX = v; }
    public void setMaxX(double v) { maxX = v; }
    public void setMinY(double v) { minY = v; }
    public void setMaxY(double v) { maxY = v; }
}
