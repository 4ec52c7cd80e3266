package com.draderio.mapzone.mzlistview_new;

/**
 * A cell of a titled list: its row (-1 for the title row) and its column.
 */
public class ListRow {
    private final int row;
    private final int column;

    public ListRow(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
