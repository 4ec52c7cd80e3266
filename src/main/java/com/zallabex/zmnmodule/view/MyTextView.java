/*
 * TextView that draws its own text centered in its measured box, filled with a horizontal
 * two-color gradient spanning the view's width.
 */
package com.zallabex.zmnmodule.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint({"AppCompatCustomView"})
public class MyTextView extends TextView {
    private LinearGradient gradient;
    private Paint paint;
    private Rect textBounds;
    private int textWidth;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textWidth = 0;
        this.textBounds = new Rect();
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        this.textWidth = getMeasuredWidth();
        this.paint = getPaint();
        String string = getText().toString();
        // Measures the text's pixel bounds with the same paint; the centering below depends on
        // them.
        this.paint.getTextBounds(string, 0, string.length(), this.textBounds);
        // Rebuilt on each draw so the gradient follows the current width; REPEAT tiles it past
        // that width.
        this.gradient = new LinearGradient(0.0f, 0.0f, this.textWidth, 0.0f, new int[]{-16542077, -13715912}, (float[]) null, Shader.TileMode.REPEAT);
        this.paint.setShader(this.gradient);
        // Centers the text bounds with integer division: for width 200 and text width 80, x = 100
        // - 40 = 60; y is half the height plus half the text height, placing the baseline near the
        // bottom of the centered bounds.
        canvas.drawText(string, (getMeasuredWidth() / 2) - (this.textBounds.width() / 2), (getMeasuredHeight() / 2) + (this.textBounds.height() / 2), this.paint);
    }
}
