package com.lorvetec.common.excel.view;

import android.view.View;

import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.table.config.ExcelConfig;

import java.util.HashMap;

/**
 * The screen of a table: makes the record a tally adds, and may take a cell's tap first.
 */
public interface ExcelCellListener {

    FormModel createFormModel(ExcelConfig config, HashMap<String, String> values);

    /**
     * @return true when the tap is handled here
     */
    boolean onCellTouch(View view, int rowIndex, int columnIndex, int row);
}
