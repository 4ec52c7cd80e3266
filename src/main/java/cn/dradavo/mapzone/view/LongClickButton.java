package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that, held down, repeats its action: after a long press the listener is called every
 * given number of milliseconds until the button is released.
 */
public class LongClickButton extends Button {
    private LongClickRepeatListener repeatListener;
    private long intervalMillis;

    public interface LongClickRepeatListener {
        void onRepeat();
    }

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if (repeatListener != null && isPressed()) {
                repeatListener.onRepeat();
                postDelayed(this, intervalMillis);
            }
        }
    };

    public LongClickButton(Context context) {
        this(context, null);
    }

    public LongClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(v -> {
            post(repeat);
            return true;
        });
    }

    public void setLongClickRepeatListener(LongClickRepeatListener listener, long intervalMillis) {
        this.repeatListener = listener;
        this.intervalMillis = intervalMillis;
    }
}
