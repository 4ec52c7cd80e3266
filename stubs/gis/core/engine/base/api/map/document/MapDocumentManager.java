// Stand-in for the map engine's map document manager: saves the map's state into the open
// map document (through ProjectLoader).
package gis.core.engine.base.api.map.document;

import android.content.Context;

import gis.sdk.core.base.engine.data.project.ProjectLoader;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapDocumentManager {
    private static final MapDocumentManager INSTANCE = new MapDocumentManager();
    private Context context;

    public static MapDocumentManager getInstance(Context context) {
        INSTANCE.context = context;
        return INSTANCE;
    }

    public boolean saveMapState(MapControl mapControl) {
        return ProjectLoader.getInstance(context).saveMapState(mapControl);
    }
}
