/*
 * A plain view that draws nothing itself; its two constructors let it be created in code or
 * inflated from layout XML.
 */
package main.com.mapzone_utils_camera.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Where the camera layout shows an indicator.
 */
public class IndicatorView extends View {

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
