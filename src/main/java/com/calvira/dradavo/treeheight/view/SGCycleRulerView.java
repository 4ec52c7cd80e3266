/*
 * onTouchEvent turns each touch into the angle kedu and redraws, and onDraw draws the scale and
 * the pointer from kedu, so the angle shown is always the one from the last touch.
 */
package com.calvira.dradavo.treeheight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A half-circle protractor over the camera preview. Touching or dragging sets its pointer from the
 * centre of the bottom edge to the touch point; getKedu reads the pointer's angle above the
 * horizontal in whole degrees (0 to 90).
 */
public class SGCycleRulerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int kedu;

    public SGCycleRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
        paint.setTextSize(40);
    }

    public int getKedu() {
        return kedu;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The absolute dx mirrors the left half onto the right, and dy is clamped at 0 below the
        // bottom edge, which keeps kedu between 0 and 90. Example: width 400, height 300, touch at
        // (100, 200) gives dx 100, dy 100 and 45°.
        float dx = Math.abs(event.getX() - getWidth() / 2f);
        float dy = getHeight() - event.getY();
        kedu = (int) Math.round(Math.toDegrees(Math.atan2(Math.max(dy, 0), dx)));
        invalidate();
        // Returning true claims the gesture, so move events keep arriving during a drag and keep
        // moving the pointer.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight();
        // The circle is centred on the bottom edge, so only its upper half shows; ticks every 10°
        // run from 92% of r out to r.
        float r = Math.min(cx, cy) * 0.9f;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, paint);
        for (int d = 0; d <= 180; d += 10) {
            double a = Math.toRadians(d);
            canvas.drawLine(cx + (float) (Math.cos(a) * r * 0.92), cy - (float) (Math.sin(a) * r * 0.92),
                    cx + (float) (Math.cos(a) * r), cy - (float) (Math.sin(a) * r), paint);
        }
        paint.setColor(Color.RED);
        double a = Math.toRadians(kedu);
        canvas.drawLine(cx, cy, cx + (float) (Math.cos(a) * r), cy - (float) (Math.sin(a) * r), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(kedu + "°", cx, cy - r / 2, paint);
    }
}
