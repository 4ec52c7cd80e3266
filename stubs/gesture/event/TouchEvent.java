// Stand-in for the map engine's touch event: the screen point and action of one MotionEvent.
package gesture.event;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TouchEvent {
    private final PointF point;
    private final int action;
    private final MotionEvent motionEvent;

    public TouchEvent(MotionEvent e) {
        this.motionEvent = e;
        this.point = new PointF(e.getX(), e.getY());
        this.action = e.getActionMasked();
    }

    public TouchEvent(float x, float y, int action) {
        this.motionEvent = null;
        this.point = new PointF(x, y);
        this.action = action;
    }

    public PointF getPoint() {
        return point;
    }

    public float getX() {
        return point.x;
    }

    public float getY() {
        return point.y;
    }

    public int getAction() {
        return action;
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }
}
