package cn.dradavo.mapzone.wiget.offline;

import android.app.Dialog;
import android.view.View;

import app.map.geometry.Envelope;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.view.DialogHelper;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * State 7: the download area of a tile layer, the map's visible extent; shown until the user
 * leaves the state.
 */
public class OfflineConfig {
    private final BaseMainActivity activity;
    private final MapControl mapControl;
    private final String layerId;
    private Dialog dialog;

    public OfflineConfig(BaseMainActivity activity, MapControl mapControl, String layerId) {
        this.activity = activity;
        this.mapControl = mapControl;
        this.layerId = layerId;
    }

    public void show() {
        Envelope e = mapControl.getGeoMap().getExtent();
        String area = e == null ? "" : String.format("X: %.3f ~ %.3f\nY: %.3f ~ %.3f",
                e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY());
        dialog = DialogHelper.showCancelableMessage(activity, "影像下载 " + layerId, area, false,
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog d) {
                        d.dismiss();
                        MainPageStateBiz.getInstance().setState(0);
                    }
                });
    }

    /** Drops the panel's dialog when the offline list changes. */
    public void release() {
        close();
    }

    public boolean handleBack() {
        close();
        MainPageStateBiz.getInstance().setState(0);
        return true;
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        mapControl.getGeoMap().setBusy(false);
    }
}
