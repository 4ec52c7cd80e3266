package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import app.map.draw.MeasureTool;

/**
 * The rubber box of frame selection, laid over the map: it follows the select tool's drag from
 * its start to the current point and, when the drag ends, the box is dismissed (taken off the
 * screen). Touches pass through to the map below.
 */
public class SelectBoxView extends View implements MeasureTool.MeasureListener {
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MeasureTool selectTool;
    private PointF start;
    private PointF end;

    public SelectBoxView(Context context) {
        super(context);
        fillPaint.setColor(0x331976D2);
        strokePaint.setColor(0xFF1976D2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setSelectTool(MeasureTool selectTool) {
        this.selectTool = selectTool;
    }

    @Override
    public void onStart(PointF pt) {
        start = pt;
        end = pt;
        invalidate();
    }

    @Override
    public void onUpdate(PointF pt) {
        end = pt;
        invalidate();
    }

    @Override
    public void onFinish() {
        dismiss();
    }

    public void dismiss() {
        start = null;
        end = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (start != null && end != null) {
            float left = Math.min(start.x, end.x), right = Math.max(start.x, end.x);
            float top = Math.min(start.y, end.y), bottom = Math.max(start.y, end.y);
            canvas.drawRect(left, top, right, bottom, fillPaint);
            canvas.drawRect(left, top, right, bottom, strokePaint);
        }
    }
}
