package main.java.com.mz_map_adjunct.imaging;

/**
 * A rectangle given by its edges (map or screen units), with the width and height worked out
 * from them by updateSize.
 */
public class ScreenRect {

    private double left;
    private double top;
    private double right;
    private double bottom;
    private double width;
    private double height;

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    /** Width and height from the edges as they are now. */
    public void updateSize() {
        width = Math.abs(right - left);
        height = Math.abs(bottom - top);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
