package cn.dradavo.mapzone.wiget.offline.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * State 12: asks before a download task's tiles are deleted from its offline folder, then leaves
 * the state and redraws the map.
 */
public class OfflineClearPanel {
    private final Context context;
    private final MapControl mapControl;
    private final DownloadTaskInfo taskInfo;
    private Dialog dialog;

    public OfflineClearPanel(Context context, MapControl mapControl, DownloadTaskInfo taskInfo) {
        this.context = context;
        this.mapControl = mapControl;
        this.taskInfo = taskInfo;
    }

    public void show() {
        dialog = DialogHelper.showCancelableMessage(context, "影像清除", "确定清除该任务下载的影像？", false,
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog d) {
                        d.dismiss();
                        if (v.getId() == R.id.dialog_sure) {
                            deleteAll(new File(taskInfo.getCacheRoot(), taskInfo.getDirectory()));
                            mapControl.getGeoMap().refresh();
                        }
                        MainPageStateBiz.getInstance().setState(0);
                    }
                });
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public void handleBack() {
        MainPageStateBiz.getInstance().setState(0);
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        mapControl.getGeoMap().setBusy(false);
    }
}
