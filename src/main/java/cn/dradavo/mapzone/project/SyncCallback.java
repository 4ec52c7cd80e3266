package cn.dradavo.mapzone.project;

import android.app.AlertDialog;
import android.content.Context;

import app.transfer.ZoneTreeDialog;

import com.draderio.base.widget.tree.RegionBean;

import java.util.List;
import java.util.Map;

/**
 * What a project may add to the data synchronisation of DataSyncManager: extra request
 * parameters, its own handling of the chosen zones, and what follows a download or an upload.
 * A method returning true has handled the step itself.
 */
public interface SyncCallback {
    /** Extra parameters for the zone requests; null lets the zone dialog show at once. */
    Map<String, Object> beforeShowDialog(ZoneTreeDialog dialog, boolean retry);

    void onParamsCreated(String regionCode, Map<String, Object> params);

    boolean onZonesSelected(AlertDialog dialog, ZoneTreeDialog treeDialog, Map<String, Object> params, String zones, Context context);

    boolean onDownloadCompleted(String regionCode, List<RegionBean> zones, Context context);

    void onUploadCompleted(Context context);

    void onTransferFailed(Context context);

    void onIncrementUploaded(Context context);
}
