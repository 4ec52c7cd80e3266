package com.draderio.core.data.model;

import android.text.TextUtils;

import com.draderio.core.data.table.DataRow;

/**
 * How a child table hangs off its parent (a row of FL_SYS_TABLE): the parent's key fields, the
 * child's fields that hold their values (both comma lists, paired by position) and the relation
 * type ("0" the child rows are found by those fields, "1" by the parent's record key).
 */
public class ParentRelation {

    private final String parentKeyFields;
    private final String childKeyFields;
    private final String relationType;

    public ParentRelation(String parentKeyFields, String childKeyFields, String relationType) {
        this.parentKeyFields = parentKeyFields == null ? "" : parentKeyFields;
        this.childKeyFields = childKeyFields == null ? "" : childKeyFields;
        this.relationType = TextUtils.isEmpty(relationType) ? "0" : relationType;
    }

    public String getParentKeyFields() {
        return parentKeyFields;
    }

    public String getChildKeyFields() {
        return childKeyFields;
    }

    public String getRelationType() {
        return relationType;
    }

    /** The parent record's key values joined by commas; "" when one of them is empty. */
    public String getParentKeyValue(DataRow parent) {
        String[] fields = parentKeyFields.split(",");
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = parent == null ? "" : parent.getValue(fields[i].trim());
            if (TextUtils.isEmpty(values[i])) {
                return "";
            }
        }
        return TextUtils.join(",", values);
    }
}
