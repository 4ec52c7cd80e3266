/*
 * Asks for confirmation, showing the number of selected features. Whichever button is pressed, the
 * dialog closes and the home state returns to 0, and only the sure button runs delete. delete
 * works on the constructor's copy of the selection and skips records whose layer is not a
 * FeatureLayer. It counts records in locked layers, deletes the rest through their table's layer
 * and pushes an undo/redo action for each success. Finally it clears the map selection, refreshes
 * the map and reports the locked count.
 */
package cn.dradavo.mapzone.view;

import android.app.Dialog;
import android.view.View;

import app.map.data.FeatureRecord;
import app.map.layer.BaseLayer;
import app.map.layer.FeatureLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.draderio.core.data.table.CheckErrorRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * State 34: asks before the selected features are deleted from their layers' tables. A feature of
 * a locked layer is kept, and the user is told.
 */
public class DeletePanel {
    private final BaseMainActivity activity;
    private final List<FeatureRecord> selection;

    public DeletePanel(BaseMainActivity activity, List<FeatureRecord> selection) {
        this.activity = activity;
        // Copied, so later changes to the caller's list don't change what is counted or deleted.
        this.selection = new ArrayList<>(selection);
    }

    public void show() {
        DialogHelper.showCancelableMessage(activity, AppSettings.getInstance().getCurrentProject(),
                "确定删除选中的" + selection.size() + "个要素？", false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_sure) {
                            delete();
                        }
                        // Runs after delete, so the state resets only once deletion and its
                        // refresh are done.
                        MainPageStateBiz.getInstance().setState(0);
                    }
                });
    }

    private void delete() {
        MainPageStateBiz stateBiz = MainPageStateBiz.getInstance();
        int locked = 0;
        for (FeatureRecord feature : selection) {
            BaseLayer layer = feature.getLayer();
            if (!(layer instanceof FeatureLayer)) {
                continue;
            }
            FeatureLayer featureLayer = (FeatureLayer) layer;
            if (stateBiz.isLayerLocked(featureLayer)) {
                locked++;
                continue;
            }
            final CheckErrorRecord record = feature.getRecord();
            final com.draderio.core.data.table.TableInfo table = featureLayer.getTable();
            // A record without loaded geometry gets it from the layer by id before deletion, so
            // the record the undo action saves again still carries its shape.
            if (record.getGeometry() == null) {
                record.setGeometry(table.getLayer().loadFeatureGeometry(record.getId()));
            }
            boolean deleted = table.getLayer().deleteFeature(record);
            if (deleted) {
                // the home's undo stores the record again; its layer's lock is checked first
                activity.getMapControl().getUndoRedoManager().push(new com.draderio.base.undo.UndoManager.Action() {
                    public void undo() {
                        // stored as a new row, whose pk_uid the record then carries for redo
                        record.setValue(com.draderio.core.data.table.DataRow.PRIMARY_KEY, "");
                        table.save(record);
                        activity.getMapControl().getGeoMap().refresh();
                    }

                    public void redo() {
                        table.getLayer().deleteFeature(record);
                        activity.getMapControl().getGeoMap().refresh();
                    }
                });
                // The layer of each successful deletion is recorded and backed up, so after the
                // loop the last deleted feature's layer is the one kept.
                stateBiz.setLayerName(featureLayer.getName());
                stateBiz.backupLayerName();
            }
            // Logged for every FeatureLayer record that was not skipped as locked, with deleted as
            // true or false.
            RunLogger.log("删除要素 " + featureLayer.getLayerName() + " " + feature.getId() + " : " + deleted);
        }
        activity.getMapControl().getGeoMap().clearSelection();
        activity.getMapControl().getGeoMap().refresh();
        if (locked > 0) {
            DialogHelper.showMessage(activity, locked + "个要素所在图层已锁定，未删除");
        }
    }
}
