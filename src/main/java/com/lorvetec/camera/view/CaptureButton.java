/*
 * Draws a circular capture button and turns touches into a short or long press through a small
 * state machine held in state. A down touch moves the state from idle to pressed and schedules
 * LongPressTask after the system long-press timeout. An up or cancel before the task runs plays a
 * shrink animation. If the task runs first, it moves the state to long-pressed, grows the outer
 * circle and then calls the listener's onLongPressStart; onLongPressEnd follows the release. The
 * radius fields are shared by onDraw, updateRadii and the animators, and the progress arc is drawn
 * only while long-pressed.
 */
package com.lorvetec.camera.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;

public class CaptureButton extends View {

    /**
     * Holds one of the STATE_ constants. Touch and task transitions go through the synchronized
     * compare-and-set helpers, so a lifted finger and the delayed task cannot both claim the
     * press.
     */
    private int state;
    /**
     * Sweep of the progress arc in degrees, from 0 to 360. startProgressAnimation sets it, and it
     * is reset to 0 when a long press begins.
     */
    private float progressAngle;

    /**
     * Resting diameter of 70 dp in pixels. updateRadii halves it to get the outer radius.
     */
    private int baseRadius;
    private float outerRadius; //外圆半径
    private float innerRadius; //内圆半径

    private Paint innerPaint; //内圆画笔
    private Paint outerPaint; //外圆画笔
    private RectF progressBounds;
    private float density;

    private CaptureListener listener;    //拍照按钮的接口
    private LongPressTask longPressTask; //定义的长短按的线程

    private int centerX, centerY;

    private Paint progressPaint;
    private static final int ANIMATION_DURATION = 200;
    /**
     * The progress arc takes 16 seconds to sweep a full circle.
     */
    private static final int PROGRESS_DURATION = 16 * 1000;

    private ValueAnimator progressAnimator;

    private static final int STATE_IDLE = 0x001;       //   空闲状态
    private static final int STATE_PRESS_DOWN = 0x002; // 按下状态
    private static final int STATE_LONG_PRESSED = 0x004; //长按状态
    /**
     * From LOOSEN, a new ACTION_DOWN is ignored until state is set back to IDLE, either by the
     * shrink-animation callback or by setVisibility.
     */
    private static final int STATE_LOOSEN = 0x005; //松开状态

    /**
     * Static switches shared by every instance. With longPressEnabled false, the task returns
     * before any transition, so a held finger is handled as a short press on release. With
     * pressAnimationEnabled false, the shrink animation and its callback are skipped.
     */
    public static boolean pressAnimationEnabled = true;
    public static boolean longPressEnabled = true;

    public CaptureButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Only paints and the base size are set here. The radii stay 0 until onSizeChanged calls
     * updateRadii.
     */
    private void initPaints() {
        density = getResources().getDisplayMetrics().density;
        baseRadius = (int) (density * 70f);

        state = STATE_IDLE;

        // 内圆画笔
        innerPaint = new Paint();
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(0xFFFFFFFF);
        innerPaint.setAntiAlias(true);

        //外圆画笔
        outerPaint = new Paint();
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(0xFFDCDCDC);
        outerPaint.setAntiAlias(true);

        // 进度条画笔
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(0xFF39B54A);
        progressPaint.setAntiAlias(true);
        // The 6 dp stroke straddles the arc bounds, with 3 dp on each side; onSizeChanged insets
        // the bounds by the same 3 dp.
        progressPaint.setStrokeWidth(density * 6f);

        // 设置长按任务
        longPressTask = new LongPressTask(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending long-press task and stops the progress animator so that neither runs
        // against a detached view.
        removeCallbacks(longPressTask);
        cancelProgressAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);
        canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
        // 绘制进度条
        if (isReady()) {
            // drawArc measures angles clockwise from the 3 o'clock position, so 270 starts the arc
            // at the top and progressAngle sweeps it clockwise.
            canvas.drawArc(progressBounds, 270, progressAngle, false, progressPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        // 初始化进度边界
        float padding = 3 * density;
        // A 3 dp inset keeps the outer half of the 6 dp stroke inside the view. For example, at
        // density 2 the inset and the outer half of the stroke are both 6 px, so the stroke just
        // reaches the view edge.
        progressBounds = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);

        updateRadii();
    }

    private boolean isReady() {
        return state == STATE_LONG_PRESSED;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { //点击屏幕

        int actionMasked = event.getAction();
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                Log.i("TAG", "ACTION_DOWN state =" + state);
                // Only an idle button accepts a new press. The long-press task is posted for the
                // system timeout and is removed again if the finger lifts first.
                if (compareAndSetState(STATE_IDLE, STATE_PRESS_DOWN)) {
                    long start = System.currentTimeMillis();
                    postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_UP:
                // If state is still PRESS_DOWN, the task has not fired yet, so this is a short
                // press: the pending task is removed and the shrink animation plays. Otherwise, if
                // a long press was active, only the listener is told it ended.
                if (compareAndSetState(STATE_PRESS_DOWN, STATE_LOOSEN)) {
                    removeCallbacks(longPressTask);
                    RunLogger.log("拍照界面 点击拍照");
                    playShrinkAnimation();
                } else if (compareAndSetState(STATE_LONG_PRESSED,
                        STATE_LOOSEN)) { // 长按状态
                    if (listener != null) {
                        listener.onLongPressEnd();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel is handled exactly like up, so a gesture taken away from the view still
                // ends the press cleanly.
                if (compareAndSetState(STATE_PRESS_DOWN, STATE_LOOSEN)) {//短按状态
                    removeCallbacks(longPressTask);
                    RunLogger.log("拍照界面 点击拍照");
                    playShrinkAnimation();
                } else if (compareAndSetState(STATE_LONG_PRESSED, STATE_LOOSEN)) { // 长按状态
                    if (listener != null) {
                        listener.onLongPressEnd();
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return true;
    }

    public void setViewListen(CaptureListener listener) { //设置接口
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any visibility change forces state back to IDLE. After a long press, this makes the
        // button pressable again, because the release leaves it in LOOSEN.
        state = STATE_IDLE;
    }

    /**
     * Posted by onTouchEvent after the long-press timeout. run_try performs the PRESS_DOWN to
     * LONG_PRESSED step.
     */
    private class LongPressTask extends ContextTask {

        public LongPressTask(Context context) {
            super(context);
        }

        @Override
        public void run_try(Context context) throws Exception {
            if (!longPressEnabled) {
                return;
            }
            // The progress arc is reset to 0 before the long-press state that makes onDraw draw
            // it, so the arc starts empty.
            progressAngle = 0;
            // The transition fails if the finger already lifted and moved the state on, so a late
            // run changes nothing. On success, the outer circle grows to half the view width and
            // the inner circle shrinks to 70 percent over 200 ms. The listener is notified only if
            // the state is still LONG_PRESSED when the animation ends.
            if (compareAndSetStateSync(STATE_PRESS_DOWN, STATE_LONG_PRESSED)) {
                // 开始长按动画
                animateRadii(outerRadius, getWidth() / 2, innerRadius, innerRadius * 0.7f, new AnimationEndCallback() {
                    @Override
                    public void onAnimationFinished() {
                        if (listener != null && state == STATE_LONG_PRESSED) {
                            listener.onLongPressStart();
                        }
                    }
                });

            }

            removeCallbacks(longPressTask);
        }
    }

    /**
     * Animates the outer radius to 90 percent and the inner to 70 percent over 200 ms, then snaps
     * both back to resting size. For example, 105 and 81 px go to 94.5 and 56.7 px. State returns
     * to IDLE only when a listener is set and reports not ready; otherwise it stays LOOSEN.
     */
    private void playShrinkAnimation() {
        if (!pressAnimationEnabled) {
            return;
        }
        animateRadii(outerRadius, outerRadius * 0.9f, innerRadius, innerRadius * 0.7f, new AnimationEndCallback() {
            @Override
            public void onAnimationFinished() {
                updateRadii();
                if (listener != null && !listener.isReady()) {
                    state = STATE_IDLE;
                }
            }
        });
    }

    /**
     * At density 3, baseRadius is 210, so the outer radius is 105 and the inner radius is 105
     * minus 24, which is 81. The 8 dp difference is the grey ring left visible around the white
     * disc.
     */
    private void updateRadii() {
        outerRadius = baseRadius / 2;
        innerRadius = outerRadius - 8 * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /**
     * Same logic as compareAndSetState and locked on the same view instance. It is used from the
     * long-press task, while the other is used from touch handling.
     */
    private synchronized boolean compareAndSetStateSync(int expect, int update) {
        if (state == expect) {
            state = update;
            return true;
        }
        return false;
    }

    /**
     * Clearing the field after cancel lets a later call to startProgressAnimation create a fresh
     * animator.
     */
    private void cancelProgressAnimator() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    private synchronized boolean compareAndSetState(int expect, int update) {
        if (state == expect) {
            state = update;
            return true;
        }
        return false;
    }

    /**
     * Puts state in LOOSEN, not IDLE, so touches stay ignored until setVisibility is called. It
     * also stops the progress arc and restores the resting radii.
     */
    public void reset() {
        state = STATE_LOOSEN;
        cancelProgressAnimator();
        updateRadii();
    }

    /**
     * Both animators run together in one 200 ms set. Only the outer animator has an update
     * listener, which reads both current values, so each frame updates both radii with a single
     * invalidate. endCallback is called from onAnimationEnd only.
     */
    private void animateRadii(float startOuter, float endOuter, float startInner, float endInner, AnimationEndCallback endCallback) {
        ValueAnimator outerAnimator = ValueAnimator.ofFloat(startOuter, endOuter);
        ValueAnimator innerAnimator = ValueAnimator.ofFloat(startInner, endInner);

        outerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                outerRadius = (float) outerAnimator.getAnimatedValue();
                innerRadius = (float) innerAnimator.getAnimatedValue();
                invalidate();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.playTogether(outerAnimator, innerAnimator);
        set.setDuration(ANIMATION_DURATION);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endCallback != null) {
                    endCallback.onAnimationFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Nothing in this class starts this animation. The arc it drives is drawn only while state is
     * LONG_PRESSED.
     */
    public void startProgressAnimation() {
        progressAnimator = ValueAnimator.ofFloat(0, 360);
        progressAnimator.setDuration(PROGRESS_DURATION);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        progressAnimator.start();
    }

    private interface AnimationEndCallback {
        void onAnimationFinished();
    }

    /**
     * isReady is checked after a short press to decide whether state returns to IDLE.
     * onLongPressStart follows the grow animation, and onLongPressEnd follows the up or cancel
     * that ends a long press.
     */
    public interface CaptureListener {
        boolean isReady();

        void onLongPressStart();

        void onLongPressEnd();
    }
}
