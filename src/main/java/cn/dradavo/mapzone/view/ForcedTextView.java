package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that always counts as focused, so that a long coordinate text scrolls
 * (marquee) without the view taking the focus.
 */
public class ForcedTextView extends TextView {
    public ForcedTextView(Context context) {
        super(context);
    }

    public ForcedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
