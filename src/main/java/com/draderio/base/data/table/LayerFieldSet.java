/*
 * Reads and writes a layer's editing settings in the JSON object that getLayerSettings returns.
 * put, and the FieldSetting and CoordinateFieldInfo wrappers built over child objects, all change
 * that one object. Automatic fills are read from the "autoFill" array into a cached list of
 * AutoFillBean the first time they are asked for. setProjectPath writes that list back into
 * "autoFill" and then calls table.saveConfig, so the settings reach the database only through that
 * call. toJson tags each fill by kind (fixed, cross or preset), and fromJson picks the config type
 * to build from that tag.
 */
package com.draderio.base.data.table;

import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.base.data.field.FieldItem;
import com.draderio.base.data.field.FieldSetting;
import com.draderio.core.config.bean.CrossLayerConfig;
import com.draderio.core.config.bean.FillConfig;
import com.draderio.core.config.bean.FixedValueConfig;
import com.draderio.core.config.bean.PresetValueConfig;
import com.draderio.core.data.autofill.AutoFillContent;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.data.core.bean.AutoFillBean;
import com.draderio.data.structure.fill.CrossLayerFill;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer's editing settings, kept with the table's settings (FL_SYS_TABLE.S_CONFIG, under
 * "layer"): whether it may be edited, its lock state, the fields searched and shown, where area,
 * length and coordinates are written and which fields fill in by themselves (AutoFillBean, under
 * "autoFill"). Changes are written back by setProjectPath and save.
 */
public class LayerFieldSet {

    protected final TableInfo table;
    protected final JSONObject json;
    /**
     * Stays null until getAutoFillBeans first runs. While it is null, setProjectPath leaves the
     * stored "autoFill" array as it is.
     */
    private List<AutoFillBean> autoFillBeans;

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

    /**
     * optJSONObject gives null both when the key is missing and when its value is not an object.
     * In either case an empty object is stored and returned, so writes through the wrappers land
     * inside the layer settings.
     */
    protected JSONObject child(String key) {
        JSONObject child = json.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            put(key, child);
        }
        return child;
    }

    public boolean isEditable() {
        // An unset flag means editable.
        return json.optBoolean("editable", true);
    }

    public void setEditable(boolean editable) {
        put("editable", editable);
    }

    /** "1" marks a layer made by an import as editable. */
    public void setEditFlag(String flag) {
        // Any flag other than "1", null included, stores false, because equals is called on the
        // literal.
        put("editable", "1".equals(flag));
    }

    /** Writes the settings, the automatic fills among them, to the project's database. */
    public boolean setProjectPath(String path) {
        // The array is rebuilt from the whole cached list and replaces the stored one, so beans
        // removed from the list are dropped from the settings too.
        if (autoFillBeans != null) {
            JSONArray array = new JSONArray();
            for (AutoFillBean bean : autoFillBeans) {
                array.put(toJson(bean));
            }
            put("autoFill", array);
        }
        return table.saveConfig();
    }

    private static JSONObject toJson(AutoFillBean bean) {
        JSONObject o = new JSONObject();
        FillConfig config = bean.getFillConfig();
        try {
            // The field name and fill type are written for every bean. The kind keys are added
            // only for the three config types checked below; any other config leaves no "kind"
            // key.
            o.put("field", bean.getFieldName()).put("type", bean.getFillType());
            if (config instanceof FixedValueConfig) {
                o.put("kind", "fixed").put("content", ((FixedValueConfig) config).getContent())
                        .put("contentType", ((FixedValueConfig) config).getFillType());
            } else if (config instanceof CrossLayerConfig) {
                CrossLayerConfig cross = (CrossLayerConfig) config;
                o.put("kind", "cross").put("table", cross.getTableName()).put("sourceField", cross.getFieldName())
                        .put("rule", cross.getRuleType());
            } else if (config instanceof PresetValueConfig) {
                o.put("kind", "preset");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static AutoFillBean fromJson(JSONObject o) {
        AutoFillBean bean = new AutoFillBean();
        bean.setFieldName(o.optString("field"));
        // A missing number reads as 0.
        bean.setFillType(o.optInt("type"));
        // A missing or unknown kind falls to default, and setFillConfig is then never called on
        // the bean.
        switch (o.optString("kind")) {
            case "fixed":
                AutoFillContent content = new AutoFillContent();
                content.setContent(o.optString("content"));
                content.setFillType(o.optInt("contentType"));
                bean.setFillConfig(content);
                break;
            case "cross":
                CrossLayerFill cross = new CrossLayerFill();
                cross.setTableName(o.optString("table"));
                cross.setFieldName(o.optString("sourceField"));
                cross.setRuleType(o.optInt("rule"));
                bean.setFillConfig(cross);
                break;
            case "preset":
                bean.setFillConfig(new PresetValueConfig());
                break;
            default:
                break;
        }
        return bean;
    }

    /** The automatic fills of the layer's fields; changes are kept by setProjectPath. */
    public List<AutoFillBean> getAutoFillBeans() {
        if (autoFillBeans == null) {
            autoFillBeans = new ArrayList<>();
            JSONArray array = json.optJSONArray("autoFill");
            // Checking for null in the loop condition makes a missing "autoFill" key give an empty
            // list.
            for (int i = 0; array != null && i < array.length(); i++) {
                autoFillBeans.add(fromJson(array.optJSONObject(i)));
            }
        }
        // The same list is returned on every call, so additions and removals by callers are what
        // setProjectPath later writes.
        return autoFillBeans;
    }

    public void addAutoFillBean(AutoFillBean bean) {
        getAutoFillBeans().add(bean);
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
        // An unset value gives "*".
        return json.optString("searchFields", "*");
    }

    public String getDisplayTemplate() {
        return json.optString("displayTemplate");
    }

    public FieldSetting getAreaField() {
        // Each call builds a new wrapper, but over the same child object, so a value set through
        // one wrapper is seen by the next.
        return new FieldSetting(child("area"));
    }

    public FieldSetting getLengthField() {
        return new FieldSetting(child("length"));
    }

    public CoordinateFieldInfo getCoordinateFields() {
        return new CoordinateFieldInfo(child("coordinate"));
    }

    /** The fields that fill in by themselves. */
    public List<FieldItem> getAutoFillFields() {
        // Gives one item per bean, in list order, with duplicates kept. This loads the fill cache
        // if it was not loaded yet.
        List<FieldItem> items = new ArrayList<>();
        for (AutoFillBean bean : getAutoFillBeans()) {
            items.add(new FieldItem(bean.getFieldName()));
        }
        return items;
    }

    public FieldInfo getField(String name) {
        return table.getField(name);
    }

    public void setSearchFields(String fields) {
        put("searchFields", fields);
    }
}
