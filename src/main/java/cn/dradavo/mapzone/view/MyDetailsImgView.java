package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The full-screen photo of PhotoDetailWindow: drawn through its image matrix, so that the window
 * can turn it.
 */
public class MyDetailsImgView extends ImageView {

    public MyDetailsImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }
}
