/*
 * Wraps one table field as a form element of kind 0, labelled with the field name, and keeps the
 * table name beside it.
 */
package com.draderio.core.form.model;

import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.form.element.FormElement;

/**
 * One field of a table form.
 */
public class FormField extends FormElement {
    private final String tableName;
    private final FieldInfo field;

    public FormField(String tableName, FieldInfo field) {
        super(0, field.getFieldName());
        this.tableName = tableName;
        this.field = field;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return field.getFieldName();
    }

    public FieldInfo getFieldInfo() {
        return field;
    }

    /**
     * The alias when the table gives one, else the field name.
     */
    public String getTitle() {
        // aliasName is tried before alias, and an empty one counts as absent, so a field with both
        // empty is titled by its field name.
        return field.aliasName != null && !field.aliasName.isEmpty() ? field.aliasName
                : (field.alias != null && !field.alias.isEmpty() ? field.alias : getFieldName());
    }
}
