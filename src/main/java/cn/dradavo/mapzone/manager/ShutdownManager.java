package cn.dradavo.mapzone.manager;

import android.content.Context;

import cn.dradavo.mapzone.application.MapzoneApplication;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Releases the map when the program shuts down or the user logs out: the map control drops its
 * layers and overlays, so no data source stays open.
 */
public class ShutdownManager {
    private static final ShutdownManager INSTANCE = new ShutdownManager();

    public static ShutdownManager getInstance() {
        return INSTANCE;
    }

    public void release(Context context) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        if (mapControl != null) {
            mapControl.clearMap();
        }
    }
}
