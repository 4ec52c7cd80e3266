package com.draderio.base.data.table;

import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.base.data.field.FieldSetting;
import com.draderio.core.data.table.DataRow;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer's settings as the photo, statistics and list screens read them: on top of the editing
 * settings, photo naming, the photo watermark and the fields a result list shows.
 */
public class LayerFieldInfo extends LayerFieldSet {

    public LayerFieldInfo(TableInfo table) {
        super(table);
    }

    public String getAlias() {
        return table.getAliasName();
    }

    /** Whether values may be filled in from another layer's features. */
    public boolean isCrossLayerEnabled() {
        return json.optBoolean("crossLayer", false);
    }

    public FieldSetting getAreaSetting() {
        return getAreaField();
    }

    public FieldSetting getLengthSetting() {
        return getLengthField();
    }

    public CoordinateFieldInfo getCoordinateFieldInfo() {
        return getCoordinateFields();
    }

    public ArrayList<FieldInfo> getFields() {
        return table.getFields();
    }

    public String getFileNamePattern() {
        return json.optString("fileNamePattern");
    }

    public String getPhotoKeyFields() {
        return json.optString("photoKeyFields");
    }

    public boolean isShowAlias() {
        return json.optBoolean("showAlias", true);
    }

    /**
     * The record's values of the photo key fields (a JSON array of field names, as the photo list
     * reads them) joined by "_", the table's name when none is set.
     */
    public String getPhotoPrefix(DataRow record) {
        String keys = getPhotoKeyFields();
        if (keys.isEmpty()) {
            return table.getTableName();
        }
        List<String> values = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(keys);
            for (int i = 0; i < ids.length(); i++) {
                values.add(record.getValue(ids.getString(i)));
            }
        } catch (JSONException e) {
            return table.getTableName();
        }
        return android.text.TextUtils.join("_", values);
    }

    public boolean hasWatermark() {
        return json.optBoolean("watermark", false);
    }

    public String getWatermark() {
        return json.optString("watermarkText");
    }

    public String getWatermarkDirection() {
        return json.optString("watermarkDirection");
    }

    public String getWatermarkSize() {
        return json.optString("watermarkSize");
    }

    public String getWatermarkColor() {
        return json.optString("watermarkColor");
    }

    public String getWatermarkAlpha() {
        return json.optString("watermarkAlpha");
    }

    public String getWatermarkTimeFormat() {
        return json.optString("watermarkTimeFormat", "yyyy-MM-dd HH:mm:ss");
    }

    public boolean isSeparateLine() {
        return json.optBoolean("separateLine", false);
    }

    public String getShowFields() {
        return json.optString("showFields");
    }

    public void setShowFields(String fields) {
        put("showFields", fields);
    }

    public void setShowFieldList(List<?> fields) {
        put("showFieldList", new org.json.JSONArray(fields == null ? new ArrayList<>() : fields));
    }

    public boolean save(String configPath) {
        return setProjectPath(configPath);
    }

    /** Sets the brief information template (the display template) of the layer's records. */
    public void setAdvancedValue(String template) {
        put("displayTemplate", template);
    }

    /** When the brief information template was last changed. */
    public void setUpdateTime(String time) {
        put("displayTemplateTime", time);
    }

    /** The brief information of a record: the template with each #field# replaced by its value. */
    public String getSummaryText(DataRow record) {
        String text = getDisplayTemplate();
        if (record == null || text.isEmpty()) {
            return text;
        }
        for (FieldInfo field : table.getFields()) {
            String key = "#" + field.getFieldName() + "#";
            if (text.contains(key)) {
                String value = record.getValue(field.getFieldName());
                text = text.replace(key, value == null ? "" : value);
            }
        }
        return text;
    }
}
