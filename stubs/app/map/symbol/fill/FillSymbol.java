// Stand-in for the map engine's polygon symbol: a fill colour with an outline of a width in
// millimetres.
package app.map.symbol.fill;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.map.symbol.MathUtil;
import app.map.symbol.Symbol;

public class FillSymbol extends Symbol {
    private float outlineWidth;
    private int outlineColor;
    private boolean filled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FillSymbol(float outlineWidth, int outlineColor, boolean filled, int fillColor) {
        this.outlineWidth = outlineWidth;
        this.outlineColor = outlineColor;
        this.filled = filled;
        this.color = fillColor;
    }

    public float getOutlineWidth() { return outlineWidth; }
    public void setOutlineWidth(float w) { outlineWidth = w; }
    public int getOutlineColor() { return outlineColor; }
    public void setOutlineColor(int c) { outlineColor = c; }
    public boolean isFilled() { return filled; }
    public void setFilled(boolean filled) { this.filled = filled; }
    public int getFillColor() { return color; }
    public void setFillColor(int c) { color = c; }

    @Override
    protected void drawMarker(Canvas canvas, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, 4, paint);
    }

    @Override
    protected void drawLine(Canvas canvas, Path path) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(outlineColor);
        paint.setStrokeWidth(Math.max(1f, MathUtil.toPixels(5, outlineWidth)));
        canvas.drawPath(path, paint);
    }

    @Override
    protected void drawPolygon(Canvas canvas, Path path) {
        if (filled) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha(Math.min(alpha, android.graphics.Color.alpha(color)));
            canvas.drawPath(path, paint);
        }
        drawLine(canvas, path);
    }
}
