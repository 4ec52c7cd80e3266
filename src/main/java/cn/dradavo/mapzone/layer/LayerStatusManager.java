package cn.dradavo.mapzone.layer;

import android.content.Context;
import android.text.TextUtils;

import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.view.DialogHelper;

/**
 * Whether a layer's status (shown, selectable) may be switched: not while the layer is locked,
 * by the same lock rule as editing (a lock state other than empty or "0").
 */
public class LayerStatusManager {
    private static final LayerStatusManager INSTANCE = new LayerStatusManager();

    public static LayerStatusManager getInstance() {
        return INSTANCE;
    }

    /** True when the layer is locked; the user is then told so. */
    public boolean isStatusLocked(String layerName, Context context) {
        TableInfo table = ConfigManager.getInstance().getTableInfo(layerName);
        LayerFieldSet info = table == null ? null : table.getFieldSet();
        if (info == null || TextUtils.isEmpty(info.getLockState()) || info.getLockState().equals("0")) {
            return false;
        }
        DialogHelper.showMessage(context, "“" + table + "”图层被锁定，无法切换图层状态");
        return true;
    }
}
