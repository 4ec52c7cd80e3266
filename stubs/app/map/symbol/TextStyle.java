// Stand-in for the map engine's label style: text size and colour with a halo; as a symbol it
// outlines the labelled feature.
package app.map.symbol;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class TextStyle extends Symbol {
    private float size = 3.5f;
    private int haloColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextStyle() {
        color = Color.BLACK;
    }

    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public int getHaloColor() { return haloColor; }
    public void setHaloColor(int c) { haloColor = c; }

    /** Draws text centred on x,y with a halo. */
    public void drawText(Canvas canvas, String text, float x, float y) {
        paint.setTextSize(Math.max(10f, MathUtil.toPixels(5, size)));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(haloColor);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    public float measureText(String text) {
        paint.setTextSize(Math.max(10f, MathUtil.toPixels(5, size)));
        return paint.measureText(text);
    }

    public float getTextHeight() {
        return Math.max(10f, MathUtil.toPixels(5, size));
    }

    @Override
    protected void drawMarker(Canvas canvas, float x, float y) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(color);
        canvas.drawCircle(x, y, 6, paint);
    }

    @Override
    protected void drawLine(Canvas canvas, Path path) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void drawPolygon(Canvas canvas, Path path) {
        drawLine(canvas, path);
    }
}
