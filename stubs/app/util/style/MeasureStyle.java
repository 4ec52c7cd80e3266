// Stand-in for the map engine's measuring style: the size and colours of measure labels.
package app.util.style;

import android.graphics.Color;

public class MeasureStyle {
    private float size = 4.0f;
    private int color = Color.BLACK;
    private int haloColor = Color.WHITE;

    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getHaloColor() { return haloColor; }
    public void setHaloColor(int c) { haloColor = c; }
}
