/*
 * Feeds every touch to a ScaleGestureDetector and then checks for the end of the gesture itself.
 * The detector's callbacks set a pinching flag and multiply up the scale. On up or cancel, the
 * listener gets a focus tap only if no pinch happened and then gets onGestureEnd, and the flag is
 * cleared for the next gesture.
 */
package com.lorvetec.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * The layer over the camera preview that turns touches into gestures: a tap focuses there, a pinch
 * zooms by the scale since the pinch began, and lifting the fingers ends the gesture.
 */
public class GestureLayout extends FrameLayout {

    public interface GestureListener {
        void onTouchFocus(MotionEvent event);

        void onZoom(float scale);

        void onGestureEnd();
    }

    private GestureListener listener;
    private float pinchScale = 1f;
    private boolean pinching;

    private final ScaleGestureDetector scaleDetector;

    public GestureLayout(Context context) {
        this(context, null);
    }

    public GestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinching = true;
                // Each pinch restarts at 1, so the listener gets the scale relative to the zoom
                // when the fingers met.
                pinchScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplying the factors of each event gives the total since the pinch began:
                // factors 1.1 then 1.2 report 1.1 then 1.32.
                pinchScale *= detector.getScaleFactor();
                if (listener != null) {
                    listener.onZoom(pinchScale);
                }
                return true;
            }
        });
    }

    public void setGestureListen(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs before the up check, so a pinch that began in this stream has set the
        // flag by the time it is read.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                if (!pinching && action == MotionEvent.ACTION_UP) {
                    listener.onTouchFocus(event);
                }
                listener.onGestureEnd();
            }
            // Cleared even without a listener, so the next tap is not taken for a pinch.
            pinching = false;
        }
        // Returning true claims the stream, so later move and up events reach this method.
        return true;
    }
}
