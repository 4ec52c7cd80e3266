package com.draderio.core.form.model;

import com.draderio.core.data.table.CheckErrorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The form of a project table: its fields in order, laid out in columns, and the records it shows.
 */
public class FormDefinition {
    private final String tableName;
    private final int columnCount;
    private final List<FormField> fields;
    private final HashMap<String, List<CheckErrorRecord>> records = new HashMap<>();

    public FormDefinition(String tableName, int columnCount, List<FormField> fields) {
        this.tableName = tableName;
        this.columnCount = columnCount;
        this.fields = fields;
    }

    public String getTableName() {
        return tableName;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<FormField> getFields() {
        return fields;
    }

    private List<CheckErrorRecord> recordsOf(String tableName) {
        String key = tableName == null ? "" : tableName.toUpperCase();
        List<CheckErrorRecord> list = records.get(key);
        if (list == null) {
            list = new ArrayList<>();
            records.put(key, list);
        }
        return list;
    }

    /**
     * @return the record shown at the index, or null
     */
    public CheckErrorRecord getRecord(String tableName, int index) {
        List<CheckErrorRecord> list = recordsOf(tableName);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void setRecord(String tableName, int index, CheckErrorRecord record) {
        List<CheckErrorRecord> list = recordsOf(tableName);
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, record);
    }

    /**
     * The record at the index, a new empty one of the table when there is none yet.
     */
    public CheckErrorRecord createRecord(String tableName, int index) {
        CheckErrorRecord record = getRecord(tableName, index);
        if (record == null) {
            record = new CheckErrorRecord(tableName);
            setRecord(tableName, index, record);
        }
        return record;
    }

    public void clearRecords() {
        records.clear();
    }
}
