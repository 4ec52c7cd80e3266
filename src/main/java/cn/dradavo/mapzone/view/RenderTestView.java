package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.map.symbol.Symbol;
import app.map.symbol.fill.FillSymbol;
import app.map.symbol.line.LineSymbol;
import app.map.symbol.marker.MarkerSymbol;

/**
 * Preview of a layer symbol in the renderer screens: a marker in the middle, a line across, or a
 * filled and outlined square, drawn with the symbol's current colours and sizes.
 */
public class RenderTestView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Symbol iSymbol;

    public RenderTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setiSymbol(Symbol symbol) {
        this.iSymbol = symbol;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iSymbol == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (iSymbol instanceof MarkerSymbol) {
            ((MarkerSymbol) iSymbol).draw(canvas, cx, cy);
        } else if (iSymbol instanceof LineSymbol) {
            LineSymbol line = (LineSymbol) iSymbol;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, line.getWidth() * density));
            paint.setColor(line.getColor());
            canvas.drawLine(getPaddingLeft(), cy, getWidth() - getPaddingRight(), cy, paint);
        } else if (iSymbol instanceof FillSymbol) {
            FillSymbol fill = (FillSymbol) iSymbol;
            float half = Math.min(getWidth(), getHeight()) / 3f;
            if (fill.isFilled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getFillColor());
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, fill.getOutlineWidth() * density));
            paint.setColor(fill.getOutlineColor());
            canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        }
    }
}
