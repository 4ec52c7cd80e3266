/*
 * Holds the table and field a tally is bound to and the kinds counted under each value, all fixed
 * at construction; the items list is kept as passed, not copied.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import java.io.Serializable;
import java.util.List;

/**
 * A tally's table and field, and the items counted under each value.
 */
public class JianChiConfig implements Serializable {
    private final String tableName;
    private final String fieldName;
    private final List<JianChiItem> items;

    public JianChiConfig(String tableName, String fieldName, List<JianChiItem> items) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.items = items;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<JianChiItem> getItems() {
        return items;
    }
}
