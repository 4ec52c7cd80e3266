package com.draderio.mapzone.sort;

import java.io.Serializable;

/**
 * A field records can be sorted by: the text shown and the field's name ("" for no field).
 */
public class SortField implements Serializable {

    private final String label;
    private final String fieldName;

    public SortField(String label, String fieldName) {
        this.label = label;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isEmpty() {
        return fieldName == null || fieldName.isEmpty();
    }

    @Override
    public String toString() {
        return label;
    }
}
