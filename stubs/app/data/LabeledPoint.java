// Stand-in for the map engine's labelled point of a point group.
package app.data;

public class LabeledPoint {
    private final double x;
    private final double y;
    private final String label;

    public LabeledPoint(double x, double y, String label) {
        this.x = x;
        this.y = y;
        this.label = label;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public String getLabel() { return label; }
}
