/*
 * Copies attribute values from one selected map feature to another feature in the same layer.
 * copyAttributes remembers the single selected feature. pasteAttributes checks the lock, the
 * selection, the layer and identity, then opens a field-picker dialog. The dialog's callback
 * writes the chosen fields from the source record into the target record and saves it. The field
 * list chosen for each project and layer is kept in SharedPreferences, so the next paste on that
 * layer starts with the same fields. The copied feature and the dialog are shared state that lives
 * across calls until reset.
 */
package cn.dradavo.mapzone.datacheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.SelectCopyFieldsFragment;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import app.map.data.FeatureRecord;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class CopyAttributesBiz {

    private Context context;
    public CopyAttributesBiz(Context context) {
        this.context = context;
    }


    public interface FieldSelectCallback {
		void onFieldsSelected(List<String> selectedFields);
	}
	/**
	 * Identifies a feature by its layer table name and primary-key value, and loads the matching
	 * record only when it is first needed.
	 */
	public static class FeatureRef {
        private String layerName;
        private String featureId;
        private CheckErrorRecord table;
        public FeatureRef(String sSurveyCloud, String pkUid) {
            layerName = sSurveyCloud;
            featureId = pkUid;
        }
        public String getFeatureId() {
            return featureId;
        }

        public CheckErrorRecord getTable() {
            // The first row found is cached. If no row matches, table stays null and the query
            // runs again on the next call.
            if (table == null) {
                TableInfo tableInfo = ConfigManager.getInstance().getTable(layerName);
                // Single quotes are doubled so the id stays inside the SQL literal, for example
                // O'1 becomes O''1.
                String escapedId = featureId == null ? null : featureId.replace("'", "''");
                QueryResult qr = tableInfo.query("*", tableInfo.getPrimaryKey() + "='" + escapedId + "'");
                if (qr != null && qr.getCount() > 0) {
                    table = qr.getRow(0);
                }
            }
            return table;
        }

        public String getLayerName() {
            return layerName;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FeatureRef) {
                // Only the feature ids are compared, ignoring case, and the layer is not checked.
                // Callers compare layer names before calling equals.
                return ((FeatureRef) o).getFeatureId().equalsIgnoreCase(getFeatureId());
            }
            return false;
        }
    }

    /**
     * Set by a successful copy and cleared only by reset, so one copy can be pasted many times.
     */
    private FeatureRef copiedFeature;

    /**
     * Returns a reference only when exactly one feature is selected. For zero or several selected
     * features it shows a message and returns null.
     */
    private FeatureRef getSelectedFeature(Context context, MapControl mapControl) {
        List<FeatureRecord> selectedElements = getSelectedElements(mapControl);
        if (selectedElements != null && selectedElements.size() > 0) {
            if (selectedElements.size() == 1) {
                return toFeatureRef(selectedElements.get(0));
            } else {
                showMessage(context, "选择多个图形，无法进行粘贴操作。");
            }
        } else {
            showMessage(context, "请先选择一个粘贴图形，再进行粘贴操作。");
        }
        return null;
    }

    public void pasteAttributes(Context context, MapControl mapControl) {
        if (copiedFeature == null) {
            showMessage(context, "请先复制一个图形，再进行粘贴操作。");
            return;
        }
        // A paste needs the copied feature and the target to share a layer, so checking the copied
        // layer's lock also covers the target.
        if (isLayerLocked(copiedFeature.getLayerName())) {
            return;
        }
        FeatureRef selectedFeatureRef = getSelectedFeature(context, mapControl);
        // A null target, caused by a bad selection, is ignored inside pasteToFeature.
        pasteToFeature(context, selectedFeatureRef);
    }

    public void copyAttributes(Context context, MapControl mapControl) {
        RunLogger.log("CopyAttributesBiz，执行copy：复制当前选中要素的属性");
        List<FeatureRecord> selectedElements = getSelectedElements(mapControl);
        if (selectedElements != null && selectedElements.size() > 0) {
            if (selectedElements.size() == 1) {
                setCopiedFeature(toFeatureRef(selectedElements.get(0)));
                showToast(context, "复制成功");
            } else {
                // With more than one feature selected, the previous copy is left unchanged.
                onMultipleSelected(selectedElements);
            }
        } else {
            showMessage(context, "请选择要复制的图形");
        }
    }

    private void onMultipleSelected(List<FeatureRecord> selectedElements) {
    }

    /**
     * Kept so that a second paste does not open another dialog while this one is still resumed.
     */
    private SelectCopyFieldsFragment pasteDialog;
	/**
	 * Null or empty means the dialog is created without field filters (see showFieldSelector).
	 */
	private List<FieldInfo> fieldFilters;

	/**
	 * Forgets the copied feature and closes any open dialog, so the next paste asks for a new
	 * copy.
	 */
	public void reset() {
        copiedFeature = null;
        closeDialog();
    }

    public void closeDialog() {
        if (pasteDialog != null) {
            // close is called only on a resumed fragment, but the reference is dropped either way.
            if (pasteDialog.isFragmentResumed()) {
                pasteDialog.close();
            }
            pasteDialog = null;
        }
    }

    private boolean isLayerLocked(String layerName) {
        TableInfo tableInfo = ConfigManager.getInstance().findTable(layerName);
        LayerFieldSet fieldSet = tableInfo == null ? null : tableInfo.getFieldSet();
        // Any lock flag other than empty or "0" locks the layer, for example "1" blocks editing
        // while "0" does not.
        if (fieldSet != null && !TextUtils.isEmpty(fieldSet.getLockFlag()) && !fieldSet.getLockFlag().equals("0")) {
            String layerCaption = MapzoneApplication.getInstance().getGeoMap().getLayer(layerName).getTitle();
            String message = "“" + layerCaption + "”图层被锁定，无法编辑";
            DialogHelper.getInstance().showTitledMessage(context, AppConfig.appName, message);
            return true;
        }
        return false;
    }

    /**
     * Reads the comma-joined list saved for this project and layer. If nothing was saved, the
     * empty default gives an empty list.
     */
    private List<String> loadCopiedFields(FeatureRef feature) {
        String key = buildPrefsKey(feature.getLayerName());
        SharedPreferences prefs = context.getSharedPreferences("CopyFields", Context.MODE_PRIVATE);
        String value = prefs.getString(key, "");
        return splitFieldNames(value);
    }

    private void setCopiedFeature(FeatureRef feature) {
        copiedFeature = feature;
    }

    public boolean isDialogShowing() {
        return pasteDialog != null && pasteDialog.isFragmentResumed();
    }

    /**
     * Runs when the dialog returns. It repeats the layer and identity checks because the selection
     * may have changed while the dialog was open.
     */
    private void applyFieldValues(FeatureRef source, FeatureRef target, List<String> fieldNames) {
        if (target == null) {
            return;
        }

        if (!source.getLayerName().equalsIgnoreCase(target.getLayerName())) {
            showMessage(context, "粘贴的图形和复制的图形不是同一图层，不能执行粘贴操作");
            return;
        }

        if (source.equals(target)) {
            showMessage(context, "粘贴的图形和复制的图形为同一图形，不能执行粘贴操作");
            return;
        }

        // The choice is stored before the records are read, so it is remembered even if a record
        // then fails to load.
        saveCopiedFields(target.getLayerName(), fieldNames);
        CheckErrorRecord sourceTuple = source.getTable();
        CheckErrorRecord targetTuple = target.getTable();
        if (sourceTuple == null || targetTuple == null) {
            return;
        }

        // Values are copied as strings, one field at a time, and nothing is written until save.
        for (String fieldName : fieldNames) {
            String value = sourceTuple.getString(fieldName);
            targetTuple.setValue(fieldName, value);
        }
        targetTuple.save();
        // This cast requires the context passed to the constructor to be a BaseMainActivity. The
        // refresh redraws the map with the pasted values.
        BaseMainActivity mainActivity = (BaseMainActivity) context;
        mainActivity.getMapControl().getGeoMap().refresh();
        showToast(context, "粘贴成功");
    }

    private void saveCopiedFields(String layerName, List<String> fieldNames) {
        SharedPreferences prefs = context.getSharedPreferences("CopyFields", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String key = buildPrefsKey(layerName);
        String value = joinFieldNames(fieldNames);
        editor.putString(key, value);
        // commit writes synchronously, so the saved list is on disk before the paste continues.
        editor.commit();
    }

    private List<String> splitFieldNames(String joinedFields) {
        List<String> fieldNames = new ArrayList<>();
        if (!TextUtils.isEmpty(joinedFields)) {
            String[] parts = joinedFields.split(",");
            for (String part : parts) {
                fieldNames.add(part);
            }
        }
        return fieldNames;
    }

    /**
     * Joins names with commas and no spaces, for example [NAME, AREA] becomes "NAME,AREA".
     * splitFieldNames reverses this.
     */
    private String joinFieldNames(List<String> fieldNames) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i != 0) {
                joined.append(",");
            }
            joined.append(fieldNames.get(i));
        }
        return joined.toString();
    }

    private void pasteToFeature(Context context, FeatureRef targetFeature) {
        RunLogger.log("CopyAttributesBiz，执行paste：将复制要素的属性粘贴到选中的要素");
        if (targetFeature == null) {
            return;
        }
        if (copiedFeature == null) {
            return;
        }
        // The layer names are compared ignoring case. applyFieldValues repeats the same rule
        // later.
        if (!copiedFeature.getLayerName().equalsIgnoreCase(targetFeature.getLayerName())) {
            showMessage(context, "粘贴的图形和复制的图形不是同一图层，不能执行粘贴操作");
            return;
        }
        if (copiedFeature.equals(targetFeature)) {
            showMessage(context, "粘贴的图形和复制的图形为同一图形，不能执行粘贴操作");
            return;
        }

        // Nothing is pasted here. The work happens in the callback after the user picks the
        // fields.
        showFieldSelector(context, new FieldSelectCallback() {
            @Override
            public void onFieldsSelected(List<String> selectedFields) {
                if (selectedFields != null && selectedFields.size() > 0) {
                    // The selection is read again from the activity's map control at callback
                    // time, not from targetFeature.
                    FeatureRef latestTarget = getSelectedFeature(context, ((BaseMainActivity) context).getMapControl());
                    applyFieldValues(copiedFeature, latestTarget, selectedFields);
                } else {
                    showMessage(context, "请选择粘贴的字段。");
                }
            }
        });
    }

    private void showFieldSelector(Context context, FieldSelectCallback callback) {
        // A new dialog is built only when there is none or the old one is no longer resumed. This
        // stops repeated taps from stacking dialogs.
        if (pasteDialog == null || !pasteDialog.isFragmentResumed()) {
            List<String> fields = loadCopiedFields(copiedFeature);
            // A null or empty filter list takes the same no-filter constructor, and only a
            // non-empty list is passed on.
            if (fieldFilters == null) {
                pasteDialog = SelectCopyFieldsFragment.newInstance(fields, copiedFeature, callback);
            } else if (fieldFilters != null && fieldFilters.size() > 0) {
                pasteDialog = SelectCopyFieldsFragment.newInstance(fields, copiedFeature, callback, fieldFilters);
            } else {
                pasteDialog = SelectCopyFieldsFragment.newInstance(fields, copiedFeature, callback);
            }
            pasteDialog.showIn((FragmentActivity) context);
        }
    }

    /**
     * The key scopes the saved fields by project and layer, for example project P1 and layer ROADS
     * give "P1-ROADS".
     */
    private String buildPrefsKey(String layerName) {
        return ConfigManager.getInstance().getProjectName() + "-" + layerName;
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    private void showMessage(Context context, String message) {
        // The current project name is used as the dialog title.
        String projectName = AppSettings.getInstance().getCurrentProject();
        DialogHelper.getInstance().showSimpleMessage(context, projectName, message);
    }

    private FeatureRef toFeatureRef(FeatureRecord selectedElement) {
        MapLayer layer = selectedElement.getLayer();
        // Only feature layers carry a table, so a selection on any other kind of layer gives null
        // and is treated as no valid selection.
        if (layer instanceof FeatureLayer) {
            String tableName = ((FeatureLayer) layer).getTable().getTableName();
            String featureId = selectedElement.getId();
            return new FeatureRef(tableName, featureId);
        }
        return null;
    }

    private List<FeatureRecord> getSelectedElements(MapControl mapControl) {
        return mapControl.getGeoMap().getSelectedFeatures();
    }


}
