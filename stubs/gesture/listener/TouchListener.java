// Stand-in for the map engine's touch listener: MapControl hands every touch and gesture of the
// map to the registered listeners and the current tool; a listener returning true consumes it.
package gesture.listener;

import android.view.MotionEvent;

import gesture.event.TouchEvent;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public interface TouchListener {
    default boolean onTouchDown(TouchEvent e, MapControl map) { return false; }
    default boolean onTouchMove(TouchEvent e, MapControl map) { return false; }
    default boolean onTouchUp(TouchEvent e, MapControl map) { return false; }
    default boolean onTouchDown(MotionEvent e, MapControl map) { return false; }
    default boolean onTouchMove(MotionEvent e, MapControl map) { return false; }
    default boolean onTouchUp(MotionEvent e, MapControl map) { return false; }
    default boolean onTouchEvent(TouchEvent e, MapControl map) { return false; }
    default boolean onDown(MotionEvent e, MapControl map) { return false; }
    default boolean onShowPress(MotionEvent e, MapControl map) { return false; }
    default boolean onSingleTap(MotionEvent e, MapControl map) { return false; }
    default boolean onSingleTapUp(MotionEvent e, MapControl map) { return false; }
    default boolean onSingleTapConfirmed(MotionEvent e, MapControl map) { return false; }
    default boolean onDoubleTap(MotionEvent e, MapControl map) { return false; }
    default boolean onDoubleTapEvent(MotionEvent e, MapControl map) { return false; }
    default boolean onLongPress(MotionEvent e, MapControl map) { return false; }
    default boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy, MapControl map) { return false; }
    default boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy, MapControl map) { return false; }
    default boolean onTapEvent(TouchEvent e, MapControl map) { return false; }
    default boolean onLongPressEvent(TouchEvent e, MapControl map) { return false; }
    default boolean onFeatureTap(TouchEvent e, MapControl map) { return false; }
    default boolean onFeatureDoubleTap(TouchEvent e, MapControl map) { return false; }
    default boolean onFeatureLongPress(TouchEvent e, MapControl map) { return false; }
    default boolean onDragStart(MotionEvent e, MapControl map) { return false; }
    default boolean onMove(MotionEvent e, MapControl map) { return false; }
    default boolean onDrag(TouchEvent e, MapControl map) { return false; }
    default boolean onDragEnd(TouchEvent e, MapControl map) { return false; }
    default boolean onCancel(TouchEvent e, MapControl map) { return false; }
    default boolean onUp(MotionEvent e, MapControl map) { return false; }
    default boolean onMultiTouchStart(TouchEvent e, MapControl map) { return false; }
    default boolean onMultiTouchMove(TouchEvent e, MapControl map) { return false; }
    default boolean onMultiTouchEnd(TouchEvent e, MapControl map) { return false; }
}
