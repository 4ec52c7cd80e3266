package com.draderio.core.view.cell;

/**
 * Where a list cell stands: the table, the row of the current page and the field of its column.
 */
public class CellInfo {

    private final String tableName;
    private final int rowIndex;
    private final String fieldName;

    public CellInfo(String tableName, int rowIndex, String fieldName) {
        this.tableName = tableName;
        this.rowIndex = rowIndex;
        this.fieldName = fieldName;
    }

    public String getTableName() {
        return tableName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
