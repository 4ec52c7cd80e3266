// Stand-in for the map engine's plain polygon symbol (one fill colour, one outline).
package app.map.symbol.fill;

public class SimplePolygonSymbol extends FillSymbol {
    public SimplePolygonSymbol(float lineWidth, int lineColor, boolean filled, int fillColor) {
        super(lineWidth, lineColor, filled, fillColor);
    }

    public void setFill(boolean fill) { setFilled(fill); }
    public boolean isFill() { return isFilled(); }
    public float getLineWidth() { return getOutlineWidth(); }
    public void setLineWidth(float w) { setOutlineWidth(w); }
    public int getLineColor() { return getOutlineColor(); }
    public void setLineColor(int c) { setOutlineColor(c); }
}
