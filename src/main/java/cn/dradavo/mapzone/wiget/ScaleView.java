package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.map.geometry.Envelope;

/**
 * The map's scale bar: from the map scale (1:N) it picks a round ground length (1, 2 or 5 times a
 * power of ten metres) that fits the view and draws a bar of that length with its label. A click
 * (its own listener, also handed to the label beside it) switches the label to the 1:N ratio and
 * back.
 */
public class ScaleView extends View {
    private static final double METRES_PER_INCH = 0.0254;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double scale;
    private boolean showRatio;
    private float barPx;
    private String label = "";

    private final OnClickListener clickListener = v -> {
        showRatio = !showRatio;
        rebuild();
    };

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF202020);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setOnClickListener(clickListener);
    }

    public OnClickListener getOnClickListener() {
        return clickListener;
    }

    /** Takes the map's scale denominator; the extent is the map's view at that scale. */
    public void updateScale(double mapScale, Envelope extent) {
        this.scale = mapScale;
        rebuild();
    }

    private void rebuild() {
        label = "";
        barPx = 0;
        if (scale > 0) {
            double metresPerPx = scale * METRES_PER_INCH / getResources().getDisplayMetrics().xdpi;
            double maxMetres = metresPerPx * 80 * getResources().getDisplayMetrics().density;
            double power = Math.pow(10, Math.floor(Math.log10(maxMetres)));
            double metres = maxMetres >= 5 * power ? 5 * power : maxMetres >= 2 * power ? 2 * power : power;
            barPx = (float) (metres / metresPerPx);
            label = showRatio ? "1:" + Math.round(scale)
                    : metres >= 1000 ? Math.round(metres / 1000) + "km" : (metres >= 1 ? Math.round(metres) + "m" : metres + "m");
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() - paint.getStrokeWidth();
        if (!showRatio && barPx > 0) {
            canvas.drawLine(0, y, barPx, y, paint);
            canvas.drawLine(0, y, 0, y - getHeight() / 3f, paint);
            canvas.drawLine(barPx, y, barPx, y - getHeight() / 3f, paint);
        }
        canvas.drawText(label, 0, -paint.ascent(), paint);
    }
}
