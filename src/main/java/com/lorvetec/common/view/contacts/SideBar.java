/*
 * Vertical index bar. onDraw splits the height into equal cells, one per navigator string, and
 * onTouchEvent maps a touch's y to the cell under it. Down always reports its letter, move reports
 * only when the cell differs from the last one reported (kept in touched), and up reports the
 * letter under the finger and resets. Cancel and any other action reset without a report.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The section letters from top to bottom, each taking an equal share of the height. Touching one
 * tells the listener its letter: down, each change of letter while moving, and up.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchDown(String letter);

        void onTouchMove(String letter);

        void onTouchUp(String letter);
    }

    /**
     * Read by both onDraw and onTouchEvent; it must not be null.
     */
    private List<String> navigators = new ArrayList<>();
    private OnTouchingLetterChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no touch in progress; otherwise it holds the index of the last cell reported.
     */
    private int touched = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1E88E5);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Stored as given and redrawn; touches use the new list at once.
     */
    public void setNavigators(List<String> navigators) {
        this.navigators = navigators;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (navigators.isEmpty()) {
            return;
        }
        float cell = (float) getHeight() / navigators.size();
        for (int i = 0; i < navigators.size(); i++) {
            // Each baseline sits half a text size below its cell's middle, which roughly centres
            // the glyph. With cells of 40 and text size 24, letter 1 gets baseline 40 + 32 = 72.
            canvas.drawText(navigators.get(i), getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass on when there is nothing to hit; the height check
        // also guards the division below.
        if (navigators.isEmpty() || getHeight() == 0) {
            return false;
        }
        // For example, with height 520 and 26 letters, y 130 gives 130 / 520 * 26 = 6.5, truncated
        // to cell 6.
        int index = (int) (event.getY() / getHeight() * navigators.size());
        // A drag above the top or below the bottom gives an index out of range; it is clamped to
        // the first or last cell.
        index = Math.max(0, Math.min(navigators.size() - 1, index));
        String letter = navigators.get(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = index;
                if (listener != null) {
                    listener.onTouchDown(letter);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Repeated moves inside the same cell report nothing.
                if (index != touched) {
                    touched = index;
                    if (listener != null) {
                        listener.onTouchMove(letter);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                touched = -1;
                if (listener != null) {
                    listener.onTouchUp(letter);
                }
                return true;
            default:
                touched = -1;
                return true;
        }
    }
}
