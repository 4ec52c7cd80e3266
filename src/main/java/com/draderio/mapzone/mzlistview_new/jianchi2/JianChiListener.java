/*
 * Callbacks of a tally: a count set in a cell, with its row's code, and a reported
 * CheckErrorRecord.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.mapzone.mzlistview_new.ListRow;

/**
 * Hears the counts of a JianChiAdapter.
 */
public interface JianChiListener {

    void onValueChanged(String code, String value, ListRow RowView);

    void onCheckError(CheckErrorRecord checkErrorRecord);
}
