// Stand-in for the map engine's point symbol: a filled circle, square or triangle of a size in millimetres.
package app.map.symbol.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.map.symbol.MathUtil;
import app.map.symbol.Symbol;

public class MarkerSymbol extends Symbol {
    private String type;
    private float size;
    private float outlineWidth;
    private boolean outline;
    private int outlineColor;
    private float offsetX;
    private float offsetY;
    private boolean highlight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MarkerSymbol(String type, float size, float outlineWidth, int color, boolean outline, int outlineColor) {
        this.type = type;
        this.size = size;
        this.outlineWidth = outlineWidth;
        this.color = color;
        this.outline = outline;
        this.outlineColor = outlineColor;
    }

    /** The marker shape ("circle", "square", "triangle"). */
    public String getShape() { return type; }
    public void setShape(String shape) { type = shape; }
    public void setSymbolType(String t) { type = t; }
    public int getFillColor() { return color; }
    public void setFillColor(int c) { color = c; }
    public int getLineColor() { return outlineColor; }
    public void setLineColor(int c) { outlineColor = c; }
    public float getInnerRingSize() { return innerRingSize; }
    public void setInnerRingSize(float s) { innerRingSize = s; }
    private float innerRingSize;
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public void setOffsetX(float v) { offsetX = v; }
    public void setOffsetY(float v) { offsetY = v; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public void setSelected(boolean selected) { highlight = selected; }
    public void setHighlight(boolean highlight) { this.highlight = highlight; }
    public boolean isHighlight() { return highlight; }
    public int getOutlineColor() { return outlineColor; }
    public void setOutlineColor(int c) { outlineColor = c; }

    /** Draws the marker centred at the screen point x, y, as the map draws it at a point. */
    public void draw(Canvas canvas, float x, float y) { drawMarker(canvas, x, y); }

    @Override
    protected void drawMarker(Canvas canvas, float x, float y) {
        float r = Math.max(3f, MathUtil.toPixels(5, size) / 2);
        x += MathUtil.toPixels(5, offsetX);
        y -= MathUtil.toPixels(5, offsetY);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        boolean square = "square".equalsIgnoreCase(type) || "rect".equalsIgnoreCase(type);
        Path triangle = "triangle".equalsIgnoreCase(type) ? new Path() : null;
        if (triangle != null) {
            triangle.moveTo(x, y - r);
            triangle.lineTo(x + r, y + r);
            triangle.lineTo(x - r, y + r);
            triangle.close();
            canvas.drawPath(triangle, paint);
        } else if (square) canvas.drawRect(x - r, y - r, x + r, y + r, paint);
        else canvas.drawCircle(x, y, r, paint);
        if (outline) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, MathUtil.toPixels(5, outlineWidth)));
            paint.setColor(outlineColor);
            if (triangle != null) canvas.drawPath(triangle, paint);
            else if (square) canvas.drawRect(x - r, y - r, x + r, y + r, paint);
            else canvas.drawCircle(x, y, r, paint);
        }
    }

    @Override
    protected void drawLine(Canvas canvas, Path path) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(2);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void drawPolygon(Canvas canvas, Path path) {
        drawLine(canvas, path);
    }

    private String svgName;

    /** The SVG icon this marker shows in SVG mode; null when none was chosen. */
    public String getSvgName() { return svgName; }

    /** Picks the SVG icon by name; the stand-in keeps the name and draws the plain marker. */
    public void setSvg(android.content.Context context, String name) { svgName = name; }
}
