/*
 * Lazily created singleton giving the add popup grid its shape: 2 columns by 3 rows, fixed because
 * nothing changes these values.
 */
package com.zallabex.zmnmodule.activity.k2;

public class GridLayoutConfig {
    private int columnCount = 2;
    private int rowCount = 3;

    private static GridLayoutConfig instance;

    public static GridLayoutConfig getInstance() {
        if (instance == null) {
            instance = new GridLayoutConfig();
        }
        return instance;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }
}
