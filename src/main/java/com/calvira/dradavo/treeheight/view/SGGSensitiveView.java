package com.calvira.dradavo.treeheight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The aiming cross over the camera preview: a fixed bull's eye, a level line shifted sideways by
 * the device's tilt, and the current elevation angle.
 */
public class SGGSensitiveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double offset;
    private int angle;

    public SGGSensitiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
        paint.setTextSize(40);
    }

    /**
     * offset moves the level line sideways in pixels; angle is shown in degrees (90 = level).
     */
    public void updateCross(double offset, int angle) {
        this.offset = offset;
        this.angle = angle;
        invalidate();
    }

    public int getAngle() {
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, 40, paint);
        canvas.drawLine(cx - 60, cy, cx + 60, cy, paint);
        canvas.drawLine(cx, cy - 60, cx, cy + 60, paint);
        paint.setColor(Color.GREEN);
        canvas.drawLine(cx - 200 + (float) offset, cy, cx + 200 + (float) offset, cy, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(angle + "°", cx + 70, cy - 70, paint);
    }
}
