/*
 * Static entry points that the main map screen calls to switch editing modes, open or locate
 * selected features, and run the merge, split, copy and buffer tools. The mode switches only set a
 * state on the shared MainPageStateBiz, which drives the interaction that follows. The open and
 * locate paths read the current selection from the application's map. The execute methods read the
 * selection from the given MapControl, set the target layer name on MainPageStateBiz, start the
 * tool, and back up the layer name only when the tool reports success.
 */
package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.view.CandidateDialog;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.common.DeviceUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import app.map.data.FeatureRecord;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import app.map.layer.FeatureLayer;
import gis.engine.map.core.sdk.data.tool.merge.MergeTask;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapCommandHelper {

    public static void startCreationMode() {
        MainPageStateBiz.getInstance().setState(MainPageStateBiz.STATE_CREATION);
    }

    public static void startMergeMode() {
        // A bare state number rather than a named constant, as in startSegmentMode and
        // startTracking; MainPageStateBiz must recognise the same value.
        MainPageStateBiz.getInstance().setState(33);
    }

    public static void startTrimMode() {
        MainPageStateBiz.getInstance().setState(MainPageStateBiz.STATE_CUT);
    }

    public static void startSegmentMode() {
        MainPageStateBiz.getInstance().setState(35);
    }

    public static void startSplitMode() {
        MainPageStateBiz.getInstance().setState(MainPageStateBiz.STATE_CHANGE);
    }

    /**
     * 打开选中的图斑，如果有多个图斑，可让用户进行选择
     */
    public static void selectAndOpen(Activity activity) {
        RunLogger.log("");

        @SuppressWarnings("unchecked")
        ArrayList<FeatureRecord> records = (ArrayList<FeatureRecord>) MapzoneApplication.getInstance().getGeoMap().getSelectedFeatures();
        // The toast is posted to the UI thread, while the one-feature and many-feature paths below
        // call openItem and the dialog directly on the calling thread.
        if (records == null || records.size() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "请先选择要素", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (records.size() == 1) {
                openItem(records.get(0), activity);
            } else { // 指向多个图斑
                // The window's root view anchors the candidate list; picking an entry opens it
                // through the same openItem path as a single selection.
                View anchor = activity.getWindow().getDecorView();
                CandidateDialog dlg = new CandidateDialog(activity, anchor, records);
                dlg.setListener(new CandidateDialog.CandidateListener() {
                    @Override
                    public void onSelected(FeatureRecord item) {
                        openItem(item, activity);
                    }
                });
                dlg.show();
            }
        }
    }

    private static void openItem(FeatureRecord item, final Activity activity) {
        if (item == null) {
            return;
        }

        // The table name and primary key identify the record for both the sidebar form and the
        // detail activity.
        CheckErrorRecord poi = item.getRecord();
        String tableName = poi.getTableName();
        String objectId = poi.getPrimaryKey();

        // 启用新版属性面板时直接在主界面中显示
        if (AppFlags.isEnabled() && (activity instanceof BaseMainActivity)) {
            ((BaseMainActivity) activity).showSidebarForm(tableName, objectId, "2");
            return;
        }


        // Reached only when the flag is off or the activity is not a BaseMainActivity; only
        // records on a FeatureLayer open a detail screen, and records from any other layer are
        // ignored.
        Class<?> attributeClass;
        if (item.getLayer() instanceof FeatureLayer) {
            attributeClass = APPConfiguration.DetailSettings.getActivityClass(tableName);
            Intent intent = new Intent(activity, attributeClass);
            Bundle bundle = new Bundle();
            bundle.putString("tableName", tableName);
            bundle.putString("PRIMARY_KEY", objectId);
            intent.putExtras(bundle);
            // The activity class is looked up per table, the extras use the keys tableName and
            // PRIMARY_KEY, and the result comes back to the calling activity with request code
            // 117.
            activity.startActivityForResult(intent, 117);
        }
    }


    /**
     * 定位到选中的图斑上
     */
    public static GeoPoint locateSelected(Context context) {
        RunLogger.log("");

        // Location must be switched on and the map control must already have a fix for the device;
        // otherwise a long toast is shown and null returned, so a null result means the map did
        // not move.
        if (!DeviceUtils.isLocationEnabled(context)) {
            DialogHelper.showLongToast(context, "GNSS没有打开，请开启GNSS");
            return null;
        }


        if (MapzoneApplication.getInstance().getMapControl() == null
                || MapzoneApplication.getInstance().getMapControl().getMyLocationGeoPoint() == null) {
            DialogHelper.showLongToast(context, "无法定位当前位置");
            return null;
        }

        @SuppressWarnings("unchecked")
        ArrayList<FeatureRecord> records = (ArrayList<FeatureRecord>) MapzoneApplication.getInstance().getGeoMap().getSelectedFeatures();
        if (records != null && records.size() > 0) {
            // With several features selected only the first is used: the map moves to its geometry
            // and the centre of that geometry is returned.
            FeatureRecord item = records.get(0);
            Geometry2 geo = item.getGeometry();
            MapzoneApplication.getInstance().getMapControl().getGeoMap().moveTo(geo);

            return geo.getCenter().getPoint();
        } else {
            DialogHelper.showLongToast(context, "请先选择需要定位的要素");
        }
        return null;
    }

    public static void startCopyMode() {
        MainPageStateBiz.getInstance().setState(MainPageStateBiz.STATE_COPY);
    }


    /**
     * 开启轨迹跟踪
     */
    public static void startTracking(GeoPoint geoPoint) {
        // The state is set with the bare code 4, then the edit panel is shown at geoPoint, which
        // is passed through unchanged.
        MainPageStateBiz.getInstance().setState(4);
        MainPageStateBiz.getInstance().showEditPanel(geoPoint);
    }

    /**
     * 开启缓冲区模式
     */
    public static void startBufferMode() {
        MainPageStateBiz.getInstance().setState(MainPageStateBiz.STATE_BUFFER);
    }

    public static void mergeObjects(FeatureRecord founded, MapControl controller) {
        String objectId = founded.getId();
        RunLogger.log("开始执行合并操作，合并对象ID[" + objectId + "]");

        MergeTask task = new MergeTask(controller);
        task.setObjectId(objectId);
        task.setFinishCommand("CommandFinish");
    }

    public static void executeSelectionSplit(FeatureLayer layer, MapControl controller) {
        RunLogger.log("");

        @SuppressWarnings("unchecked")
        List<FeatureRecord> featureRecords = controller.getGeoMap().getSelectedFeatures();
        featureRecords.get(0).getRecord();
        // The layer name comes from the target layer's source, unlike executeCopy and
        // executeBuffer, which take the first selected record's table; an empty selection throws
        // on the line above.
        MainPageStateBiz.getInstance().setLayerName(layer.getSource().getName());
        boolean ret = MainPageStateBiz.getInstance().getCollectTool().startSelectionSplit(layer, controller);
        if (ret) {
            // The layer name is backed up only when the split started; on failure the name set
            // above stays as the current one.
            MainPageStateBiz.getInstance().backupLayerName();
        }
    }


    public static boolean executeCopy(Context context, FeatureLayer layer, MapControl controller) {
        RunLogger.log("执行复制到...");

        @SuppressWarnings("unchecked")
        List<FeatureRecord> featureRecords = controller.getGeoMap().getSelectedFeatures();
        // Unlike executeSelectionSplit, the layer name comes from the first selected record's table. An
        // empty selection throws here.
        CheckErrorRecord record = featureRecords.get(0).getRecord();
        MainPageStateBiz.getInstance().setLayerName(record.getTableName());
        boolean ret = MainPageStateBiz.getInstance().getCollectTool().startCopyTo(layer, controller);
        if (ret) {
            RunLogger.log("执行复制到已完成");
            MainPageStateBiz.getInstance().backupLayerName();
        } else {
            RunLogger.log("复制过程出错，复制失败");
        }
        return ret;
    }


    public static boolean executeBuffer(Context context, FeatureLayer layer, MapControl controller, double radius, int segs) {
        RunLogger.log("执行缓冲区创建...");

        @SuppressWarnings("unchecked")
        List<FeatureRecord> featureRecords = controller.getGeoMap().getSelectedFeatures();
        // An empty selection throws here; radius and segs are passed unchanged to startBuffer
        // together with the context.
        CheckErrorRecord record = featureRecords.get(0).getRecord();
        MainPageStateBiz.getInstance().setLayerName(record.getTableName());
        boolean ret = MainPageStateBiz.getInstance().getCollectTool().startBuffer(context, layer, controller, radius, segs);
        if (ret) {
            RunLogger.log("执行缓冲区创建已完成");
            MainPageStateBiz.getInstance().backupLayerName();
        } else {
            RunLogger.log("缓冲区创建出错");
        }
        return ret;
    }
}
