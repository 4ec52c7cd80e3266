// Stand-in for the map engine's line symbol: a stroke of a width in millimetres, with an optional
// wider outline below it.
package app.map.symbol.line;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.map.symbol.MathUtil;
import app.map.symbol.Symbol;

public class LineSymbol extends Symbol {
    private float width;
    private boolean outline;
    private float outlineWidth;
    private int outlineColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineSymbol(float width, int color, boolean outline, float outlineWidth, int outlineColor) {
        this.width = width;
        this.color = color;
        this.outline = outline;
        this.outlineWidth = outlineWidth;
        this.outlineColor = outlineColor;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStrokeColor(int c) { color = c; }
    public void setSize(float w) { width = w; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getOutlineWidth() { return outlineWidth; }
    public void setOutlineWidth(float w) { outlineWidth = w; }
    public int getOutlineColor() { return outlineColor; }
    public void setOutlineColor(int c) { outlineColor = c; }

    @Override
    protected void drawMarker(Canvas canvas, float x, float y) {
        paint.setColor(color);
        paint.setStrokeWidth(Math.max(2f, MathUtil.toPixels(5, width)));
        canvas.drawPoint(x, y, paint);
    }

    @Override
    protected void drawLine(Canvas canvas, Path path) {
        float w = Math.max(1f, MathUtil.toPixels(5, width));
        if (outline && outlineWidth > 0) {
            paint.setColor(outlineColor);
            paint.setAlpha(alpha);
            paint.setStrokeWidth(w + 2 * MathUtil.toPixels(5, outlineWidth));
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(w);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void drawPolygon(Canvas canvas, Path path) {
        drawLine(canvas, path);
    }
}
