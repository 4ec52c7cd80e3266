package com.draderio.core.view.cell;

import com.draderio.core.data.table.CheckErrorRecord;

/**
 * What a list cell asks of the list that holds it: the record of a row, the text of a cell, and
 * saving a value entered into a cell.
 */
public interface CellCallback {

    void setCellValue(CellInfo cellInfo, String value);

    CheckErrorRecord getRecord(String table, int rowIndex);

    String getCellText(CellInfo cell);
}
