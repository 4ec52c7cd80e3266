package com.draderio.core.form.builder;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.form.model.FormField;

import java.util.ArrayList;

/**
 * Builds the form of a project table from its visible fields, in the order the field filter
 * gives.
 */
public class FormBuilder {

    /**
     * Chooses and orders a table's fields for its form; by default its visible fields in table
     * order.
     */
    public static class FormFieldFilter {
        public ArrayList<FieldInfo> getFields(String tableName) {
            ArrayList<FieldInfo> back = new ArrayList<>();
            TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
            if (table != null) {
                for (FieldInfo field : table.getFields()) {
                    if (field.visible) {
                        back.add(field);
                    }
                }
            }
            return back;
        }
    }

    private int columnCount = 1;
    private FormFieldFilter fieldFilter = new FormFieldFilter();

    public void setColumnCount(int columnCount) {
        this.columnCount = Math.max(1, columnCount);
    }

    public void setFieldFilter(FormFieldFilter fieldFilter) {
        this.fieldFilter = fieldFilter == null ? new FormFieldFilter() : fieldFilter;
    }

    /**
     * @return the form, or null when the project has no such table
     */
    public FormDefinition build(String tableName) {
        if (ConfigManager.getInstance().getTableInfo(tableName) == null) {
            return null;
        }
        ArrayList<FormField> fields = new ArrayList<>();
        for (FieldInfo field : fieldFilter.getFields(tableName)) {
            fields.add(new FormField(tableName, field));
        }
        return new FormDefinition(tableName, columnCount, fields);
    }
}
