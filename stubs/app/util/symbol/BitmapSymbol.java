// Stand-in for the map engine's picture symbol: a bitmap drawn with its top-left at a screen point.
package app.util.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class BitmapSymbol {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BitmapSymbol(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void draw(PointF topLeft, Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, topLeft.x, topLeft.y, paint);
    }
}
