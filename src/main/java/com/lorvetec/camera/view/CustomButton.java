/*
 * Draws one of two round icon buttons chosen by the button_type XML attribute. Type 1 draws a
 * light grey disc with a black arrow made of lines, a half-circle arc and a filled triangular
 * head. Type 2 draws the same disc with a green check-mark outline. onSizeChanged derives all
 * geometry from the smaller of the measured width and height. onDraw rebuilds the shared path from
 * those fields on every frame.
 */
package com.lorvetec.camera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorvetec_utils_camera.R;

public class CustomButton extends View {

    /**
     * 按钮类型常量，表示取消按钮
     */
    private static final int BUTTON_TYPE_CANCEL = 0x01;
    
    /**
     * 按钮类型常量，表示确认按钮
     */
    private static final int BUTTON_TYPE_CONFIRM = 0x02;

    /**
     * 绘制用的画笔
     */
    private Paint paint;
    
    /**
     * 绘制路径
     */
    private Path path;

    /**
     * 按钮类型，用于决定绘制的类型
     */
    private int buttonType;
    
    /**
     * 按钮尺寸
     */
    private int size;
    
    /**
     * 按钮中心点X坐标
     */
    private float centerX;
    
    /**
     * 按钮中心点Y坐标
     */
    private float centerY;
    
    /**
     * 圆形背景半径
     */
    private float radius;
    
    /**
     * 线条宽度
     */
    private float strokeWidth;
    
    /**
     * 图标半径
     */
    private float iconRadius;
    
    /**
     * 图标绘制区域
     */
    private RectF bounds;

    public CustomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
        // Defaults to 1, the cancel type, when the attribute is absent. Any value other than 1 or
        // 2 leaves onDraw drawing nothing.
        buttonType = typedArray.getInteger(R.styleable.CustomButton_button_type, 1);
        typedArray.recycle();
        paint = new Paint();
        path = new Path(); //获取绘制路径
    }

    /**
     * Example with size 120: radius and centre are 60, the stroke is 2.4, iconRadius is 10, and
     * bounds spans x from 60 to 80 and y from 50 to 70. That is a circle of radius 10 centred at
     * (70, 60), used for the arrow's curve. The centre sits at (radius, radius), so in a
     * non-square view the disc is placed against the top-left corner.
     */
    private void updateGeometry(int size) {
        this.size = size;

        radius = this.size / 2.0f;
        centerX = radius;
        centerY = radius;
        strokeWidth = this.size / 50.0f;
        iconRadius = this.size / 12.0f;
        bounds = new RectF(
                centerX,
                centerY - iconRadius,
                centerX + 2 * iconRadius,
                centerY + iconRadius
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The one Path object is reused across frames, so it must be cleared before any icon is
        // built.
        path.reset();
        if (buttonType == BUTTON_TYPE_CANCEL) {
            paint.setAntiAlias(true);
            paint.setColor(0xFFEEEEEE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, paint);

            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // With size 120, the stroke runs from about (58.6, 70) to (70, 70). It then follows
            // the bounds circle from its bottom at 90 degrees, counter-clockwise through its right
            // side, to its top at (70, 50). Finally it runs left to (50, 50), where the arrow head
            // sits.
            path.moveTo(centerX - iconRadius / 7, centerY + iconRadius);
            path.lineTo(centerX + iconRadius, centerY + iconRadius);
            // The arc starts exactly at the current point (70, 70), so arcTo adds no connecting
            // line before the curve.
            path.arcTo(bounds, 90, -180);
            path.lineTo(centerX - iconRadius, centerY - iconRadius);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            path.reset();
            // With size 120, this is the filled triangle (50, 45), (50, about 55.7), (44, 50), an
            // arrow head pointing left at the end of the top stroke.
            path.moveTo(centerX - iconRadius, (float) (centerY - iconRadius * 1.5));
            path.lineTo(centerX - iconRadius, (float) (centerY - iconRadius / 2.3));
            path.lineTo((float) (centerX - iconRadius * 1.6), centerY - iconRadius);
            path.close();
            canvas.drawPath(path, paint);
        }

        if (buttonType == BUTTON_TYPE_CONFIRM) {
            paint.setAntiAlias(true); //抗锯齿
            paint.setColor(0xFFEEEEEE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, paint);

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF00CC00);
            paint.setStrokeWidth(strokeWidth);

            // With size 120, the closed outline goes from (40, 60) to about (54.3, 75.6), to (90,
            // 45.9), back to about (54.3, 72.8), and closes to the start. When stroked, this gives
            // a thin tick shape.
            path.moveTo(centerX - size / 6.0f, centerY);
            path.lineTo(centerX - size / 21.2f, centerY + size / 7.7f);
            path.lineTo(centerX + size / 4.0f, centerY - size / 8.5f);
            path.lineTo(centerX - size / 21.2f, centerY + size / 9.4f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        // Using the smaller side keeps the full circle inside the view whatever its aspect ratio.
        int size = Math.min(measuredHeight, measuredWidth);
        updateGeometry(size);
    }
}
