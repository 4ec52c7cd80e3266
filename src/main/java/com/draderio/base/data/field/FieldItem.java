package com.draderio.base.data.field;

/**
 * A field that is filled in by itself when a record is edited.
 */
public class FieldItem {

    private final String name;

    public FieldItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFieldName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
