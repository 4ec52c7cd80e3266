package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The buttons of the attachment viewers' bars (previous, next, details, delete, rotate).
 */
public class RotateButton extends Button {

    public RotateButton(Context context) {
        super(context);
    }

    public RotateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
