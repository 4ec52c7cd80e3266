/*
 * Map touch listener that consumes nothing: every callback returns false, so events continue to
 * other handlers. Only the end of a drag does work. There it reads two AppSettings flags, the same
 * keys ShortcutToolbar toggles. If position aggregation is on, it schedules a
 * TeamLocationRefresher refresh; if teammates are on, it starts TeammateNearbyTask. Both flags
 * default to false, so nothing runs until a flag has been switched on.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.track.TeamLocationRefresher;
import com.zallabex.zmnmodule.track.TeammateNearbyTask;

import gesture.listener.TouchListener;
import gesture.event.TouchEvent;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapPanListener implements TouchListener {

    private Context context;

    public MapPanListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDragEnd(TouchEvent touchEvent, MapControl mapControl) {
        Log.i("地图平移结束", "地图平移结束");
        // Read fresh on each drag end, so a toggle made in the shortcut menu takes effect at the
        // next pan without re-registering this listener.
        boolean visiblePersonPosAggregationDistribute = AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        if (visiblePersonPosAggregationDistribute) {
            TeamLocationRefresher.getInstance(context).scheduleRefresh();
        }
        // Checked independently of the aggregation flag, so one drag end can trigger both tasks.
        boolean teamVisible = AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        if (teamVisible){
            TeammateNearbyTask.getInstance(context).start();
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    public boolean onPanStart(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDrag(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1, MapControl mapControl) {
        return false;
    }
}
