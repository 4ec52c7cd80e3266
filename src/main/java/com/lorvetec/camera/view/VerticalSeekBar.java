/*
 * Custom-drawn vertical slider modelled on SeekBar. Progress runs from min at the bottom to max at
 * the top (0 to 100), and thumbY is the single position that drawing reads. Touch drags that begin
 * near the thumb update thumbY and progress together and report changes through a
 * SeekBar.OnSeekBarChangeListener, passing null for the SeekBar. setProgress moves the thumb
 * without notifying that listener. All geometry is built in onSizeChanged, so drawing needs a
 * laid-out view.
 */
package com.lorvetec.camera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class VerticalSeekBar extends View {
    private final Paint paint;
    private int trackRadius;
    private RectF trackRect;

    private RectF outerRect;
    private RectF progressRect;

    private int thumbRadius;

    private int centerX, thumbY;
    private float density;

    private int min, max;
    private int progress = 0;

    private SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewConfiguration vc = ViewConfiguration.get(context);
        vc.getScaledTouchSlop();
        min = 0;
        max = 100;
        density = getResources().getDisplayMetrics().density;

        // Thumb radius is 13 dp converted to pixels.
        thumbRadius = (int) (13 * density);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Set only when a press starts near the thumb; only then do move events change progress.
     */
    private boolean isTracking = false;

    /**
     * Only the vertical distance is tested: a press within one view width of the thumb's centre
     * starts a drag. For example, with width 40 and thumbY 300, any y in 261..339 counts.
     */
    private boolean isTouchOnThumb(MotionEvent event) {
        return Math.abs(event.getY() - thumbY) < getWidth();
    }

    /**
     * Maps the touch y to a fraction of the padded content, from 1 at the top to 0 at the bottom,
     * clamping beyond the padding. For example, height 500 with 20 px padding gives content 460,
     * and y = 250 gives (460 - 250 + 20) / 460 = 0.5, which is progress 50.
     */
    private void updateProgressFromTouch(MotionEvent event) {

        thumbY = Math.round(event.getY());

        int height = getHeight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        float prop;
        if (thumbY > height - getPaddingBottom()) {
            prop = 0f;
            thumbY = height - getPaddingBottom();
        } else if (thumbY < getPaddingTop()) {
            prop = 1f;
            thumbY = getPaddingTop();
        } else {
            prop = (float) (contentHeight - thumbY + getPaddingTop()) / contentHeight;
        }
        int min = getMin();
        int max = getMax();

        // Truncation means the top end only yields max when the touch reaches or passes the top
        // padding.
        int progress = (int) (min + (max - min) * prop);
        invalidate();
        // The thumb is always redrawn, but the listener fires only on an actual change, always
        // with fromUser false.
        if (progress == this.progress) {
            return;
        }
        this.progress = progress;

        if (changeListener != null) {
            changeListener.onProgressChanged(null, progress, false);
        }
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    /**
     * Draws back to front: a 1 dp outline, the full track, the filled part from the thumb down to
     * the bottom, a translucent thumb and a brighter inner dot.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(0x66AAAAAA);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(outerRect, trackRadius + density, trackRadius + density, paint);

        paint.setColor(0x66DDDDDD);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, paint);

        // Moving the fill's top to the thumb makes the filled length track progress.
        progressRect.top = thumbY;
        paint.setColor(0xDDFFFFFF);
        canvas.drawRoundRect(progressRect, trackRadius, trackRadius, paint);

        paint.setColor(0x66AAAAAA);
        canvas.drawCircle(centerX, thumbY, thumbRadius, paint);

        paint.setColor(0xCCFFFFFF);
        canvas.drawCircle(centerX, thumbY, thumbRadius / 2, paint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        // Every resize puts the thumb back at the bottom (min) whatever the stored progress is.
        thumbY = h - getPaddingBottom();

        // Half of the padded width makes the track's ends fully rounded.
        trackRadius = (w - getPaddingLeft() - getPaddingRight()) / 2;

        trackRect = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());

        // 1 dp larger on every side than the track so the outline surrounds it.
        outerRect = new RectF(getPaddingLeft() - density, getPaddingTop() - density, w - getPaddingRight() + density, h - getPaddingBottom() + density);

        progressRect = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchOnThumb(event)) {
                    isTracking = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isTracking) {
                    updateProgressFromTouch(event);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTracking = false;
                if (null != changeListener) {
                    changeListener.onStopTrackingTouch(null);
                }
                break;

            default:
                break;
        }
        // Always consuming keeps move and up events coming. onStopTrackingTouch fires on every up
        // or cancel, even without a drag, and onStartTrackingTouch is never called.
        return true;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Inverse of the touch mapping, without clamping. With range 100, progress 25, content 460 and
     * top padding 20, thumbY = 0.75 * 460 + 20 = 365. Calling it with the current progress does
     * nothing.
     */
    public void setProgress(int process) {
        if (process == progress) {
            return;
        }
        progress = process;

        double value = (double) getMax() - (double) getMin();

        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        thumbY = (int) ((value - progress) / value * contentHeight + getPaddingTop());

        invalidate();
    }
}
