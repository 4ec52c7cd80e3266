/*
 * Draws a grey full ring, then a blue arc from the top sweeping clockwise in proportion to
 * mProgress, then mText centred in the view. Each setter clamps or defaults its value and calls
 * invalidate, so onDraw repaints with it.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a ring filled clockwise to the percentage, with a text in its middle.
 */
public class CircleProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int mProgress;
    private String mText = "";

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setmProgress(int progress) {
        // Values outside 0..100 are clamped, e.g. 150 gives 100 and -5 gives 0, so the arc never
        // sweeps past a full circle.
        this.mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setmText(String text) {
        this.mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by a full stroke width on each side, so the stroke, which is centred
        // on the oval's edge, stays inside the view.
        float inset = ringPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        ringPaint.setColor(0xFF9E9E9E);
        canvas.drawOval(oval, ringPaint);
        ringPaint.setColor(0xFF1976D2);
        // -90 degrees is the top of the ring; the sweep is 3.6 degrees per percent, e.g. 25 gives
        // 90 degrees.
        canvas.drawArc(oval, -90, 360f * mProgress / 100, false, ringPaint);
        // The baseline is shifted by half of ascent plus descent, so the text's middle, not its
        // baseline, sits on the view's centre.
        canvas.drawText(mText, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
