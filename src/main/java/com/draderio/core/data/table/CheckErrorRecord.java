package com.draderio.core.data.table;

import android.text.TextUtils;

import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A record of one table: its values by field name, which of them changed, and save, which writes
 * it through the table (ConfigManager's TableInfo of that name). The callers reach the same things
 * under several names (getValue, getString, getField, getFieldValue; setValue, setField, putValue,
 * setFieldValue; save, commit, saveRecord; getPkUid, getId, getRecordId, getFid, getKeyValue).
 */
public class CheckErrorRecord extends DataRow {

    private final String tableName;
    private final Set<String> changed = new LinkedHashSet<>();
    /** What the last check found wrong with the values, "" when nothing. */
    private String error = "";

    public CheckErrorRecord(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPath() {
        return tableName;
    }

    public String getKeyName() {
        return PRIMARY_KEY;
    }

    public String getPkUid() {
        return getId();
    }

    public String getRecordId() {
        return getId();
    }

    public String getFid() {
        return getId();
    }

    public String getKeyValue() {
        return getId();
    }

    public String getPrimaryKey() {
        return getId();
    }

    @Override
    public void setValue(String field, String value) {
        super.setValue(field, value);
        changed.add(field.toUpperCase());
    }

    /** A field's name in lower case, as the search results' templates (#name#) name it. */
    @Override
    public String getFieldName(int index) {
        return super.getFieldName(index).toLowerCase();
    }

    public void putValue(String field, String value) {
        setValue(field, value);
    }

    public boolean setField(String field, String value) {
        setValue(field, value);
        return true;
    }

    public boolean setFieldValue(String field, String value) {
        setValue(field, value);
        return true;
    }

    public void markChanged(String field) {
        changed.add(field.toUpperCase());
    }

    void clearChanges() {
        changed.clear();
    }

    public void setError(String error) {
        this.error = error == null ? "" : error;
    }

    public boolean isValid() {
        return error.isEmpty();
    }

    public boolean isChanged() {
        return !changed.isEmpty();
    }

    public String getString(String field) {
        return getValue(field);
    }

    public String getField(String field) {
        return getValue(field);
    }

    public String getFieldValue(String field) {
        return getValue(field);
    }

    public String getStringAt(int index) {
        return getValue(index);
    }

    public int getIntAt(int index) {
        String value = getValue(index);
        return TextUtils.isEmpty(value) ? 0 : (int) Double.parseDouble(value);
    }

    public int getInt(String field) {
        String value = getValue(field);
        return TextUtils.isEmpty(value) ? 0 : (int) Double.parseDouble(value);
    }

    public double getDouble(String field) {
        String value = getValue(field);
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    /** The value as shown: a dictionary field's code gives "code-name" of its item. */
    public String getFieldText(String field) {
        String value = getValue(field);
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        FieldInfo info = table == null ? null : table.getField(field);
        if (info != null && info.hasDictionary()) {
            DictionaryItem item = queryDictionary(info).getItem(value);
            if (item != null) {
                return item.toString();
            }
        }
        return value;
    }

    public Dictionary queryDictionary(FieldInfo field) {
        return ConfigManager.getInstance().getDictionary(field);
    }

    public CheckErrorRecord getRow() {
        return this;
    }

    public JSONObject getFieldValues() {
        return getJson();
    }

    public void copyFrom(DataRow other) {
        copyFrom(other.getJson());
        setGeometry(other.getGeometry());
    }

    public void copyFrom(JSONObject values) {
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            setValue(key, values.isNull(key) ? null : values.optString(key));
        }
    }

    /** Writes the record through its table (through its layer of the open workspace, with the geometry); a new record gets its pk_uid. */
    public boolean save() {
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        Object open = geo.map.base.core.sdk.cache.map.MapCache.getInstance().getActive();
        if (table != null && table.getLayer() == null && open instanceof workspace.model.Workspace) {
            table.setLayer(((workspace.model.Workspace) open).getLayerByName(tableName));
        }
        if (table == null || !table.save(this)) {
            return false;
        }
        clearChanges();
        return true;
    }

    public boolean commit() {
        return save();
    }

    public boolean saveRecord() {
        return save();
    }
}
