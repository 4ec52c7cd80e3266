package cn.dradavo.mapzone.manager;

import android.content.Context;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.ProjectOpener2;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.ConfigManager;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The map of the signed-in user. Signing out resets it, so the next user starts with no project
 * open.
 */
public class MapzoneManager {

    private static final MapzoneManager INSTANCE = new MapzoneManager();

    public static MapzoneManager getInstance() {
        return INSTANCE;
    }

    /** Closes the open project's workspace and empties the map the activity shows. */
    public void reset(Context context) {
        if (ConfigManager.getInstance().isDataLoaded()) {
            ProjectOpener2.closeWorkspace(AppSettings.getInstance().getImportDir());
        }
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        if (mapControl != null) {
            mapControl.clearMap();
        }
    }
}
