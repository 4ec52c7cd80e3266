package main.com.mapzone_utils_camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A button image that turns to stay upright as the device turns.
 */
public class RotatableImageView extends ImageView {

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns to the given degrees (against the device's turn), animated or at once. */
    public void setOrientation(int degrees, boolean animation) {
        float target = -degrees % 360;
        if (animation) {
            animate().rotation(target).setDuration(200).start();
        } else {
            setRotation(target);
        }
    }
}
