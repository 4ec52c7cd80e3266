package cn.dradavo.mapzone.layer;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;

/**
 * Tells whether a layer's status switches (visible, selectable, editable, label) may be changed.
 * A layer is locked when its table's lock state is set and is not "0" (the rule the main page
 * uses for editing); a locked layer's switches stay as they are and the user is told so.
 */
public class LayerStatusManager {
    private static final LayerStatusManager INSTANCE = new LayerStatusManager();

    public static LayerStatusManager getInstance() {
        return INSTANCE;
    }

    public boolean isStatusLocked(String layerName, Context context) {
        if (TextUtils.isEmpty(layerName)) {
            return false;
        }
        TableInfo config = ConfigManager.getInstance().getTableInfo(layerName);
        LayerFieldSet info = config == null ? null : config.getFieldSet();
        boolean locked = info != null && !TextUtils.isEmpty(info.getLockState())
                && !"0".equals(info.getLockState());
        if (locked && context != null) {
            Toast.makeText(context, "图层被锁定，无法修改状态", Toast.LENGTH_SHORT).show();
        }
        return locked;
    }
}
