package com.draderio.base.data.table;

import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.base.data.field.FieldItem;
import com.draderio.base.data.field.FieldSetting;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer's editing settings, kept with the table's settings (FL_SYS_TABLE.S_CONFIG, under
 * "layer"): whether it may be edited, its lock state, the fields searched and shown, where area,
 * length and coordinates are written and which fields fill in by themselves. Changes are written
 * back by setProjectPath and save.
 */
public class LayerFieldSet {

    protected final TableInfo table;
    protected final JSONObject json;

    public LayerFieldSet(TableInfo table) {
        this.table = table;
        this.json = table.getTableConfig().getLayerSettings();
    }

    protected void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected JSONObject child(String key) {
        JSONObject child = json.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            put(key, child);
        }
        return child;
    }

    public boolean isEditable() {
        return json.optBoolean("editable", true);
    }

    public void setEditable(boolean editable) {
        put("editable", editable);
    }

    /** "1" marks a layer made by an import as editable. */
    public void setEditFlag(String flag) {
        put("editable", "1".equals(flag));
    }

    /** Writes the settings to the project's database. */
    public boolean setProjectPath(String path) {
        return table.saveConfig();
    }

    public String getLockState() {
        return table.getTableConfig().getLockState();
    }

    public String getLockStatus() {
        return getLockState();
    }

    public String getLockFlag() {
        return getLockState();
    }

    public String getSearchFields() {
        return json.optString("searchFields", "*");
    }

    public String getDisplayTemplate() {
        return json.optString("displayTemplate");
    }

    public FieldSetting getAreaField() {
        return new FieldSetting(child("area"));
    }

    public FieldSetting getLengthField() {
        return new FieldSetting(child("length"));
    }

    public CoordinateFieldInfo getCoordinateFields() {
        return new CoordinateFieldInfo(child("coordinate"));
    }

    public List<FieldItem> getAutoFillFields() {
        List<FieldItem> items = new ArrayList<>();
        JSONArray names = json.optJSONArray("autoFillFields");
        for (int i = 0; names != null && i < names.length(); i++) {
            items.add(new FieldItem(names.optString(i)));
        }
        return items;
    }

    public FieldInfo getField(String name) {
        return table.getField(name);
    }
}
