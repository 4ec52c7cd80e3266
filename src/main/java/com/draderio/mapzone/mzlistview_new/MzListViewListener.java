package com.draderio.mapzone.mzlistview_new;

import android.view.View;

/**
 * Hears the cells of an MzListView: taps, and each value set through it.
 */
public interface MzListViewListener {

    int onCellClick(View destView, ListRow row);

    /**
     * @return true to refuse the value
     */
    boolean beforeValueChange(ListRow row, String strValue);

    boolean afterValueChange(ListRow row, String strValue);

    void onItemClick(View view, int position);
}
