// Stand-in for the map engine's arrow drawing: an arrow head at the end of a screen segment.
package app.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class ArrowRenderer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float headLength = 30f;

    public ArrowRenderer() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void draw(PointF from, PointF to, Canvas canvas) {
        double a = Math.atan2(to.y - from.y, to.x - from.x);
        Path p = new Path();
        p.moveTo(to.x, to.y);
        p.lineTo((float) (to.x - headLength * Math.cos(a - Math.PI / 7)), (float) (to.y - headLength * Math.sin(a - Math.PI / 7)));
        p.lineTo((float) (to.x - headLength * Math.cos(a + Math.PI / 7)), (float) (to.y - headLength * Math.sin(a + Math.PI / 7)));
        p.close();
        canvas.drawPath(p, paint);
    }
}
