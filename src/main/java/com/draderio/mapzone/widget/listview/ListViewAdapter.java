/*
 * Abstract expandable-list adapter for list controls; selectItem does nothing unless a subclass
 * overrides it.
 */
package com.draderio.mapzone.widget.listview;

import android.annotation.SuppressLint;
import android.widget.BaseExpandableListAdapter;

/**
 * 列表控件的适配器。
 */
@SuppressLint("NewApi")
abstract class ListViewAdapter extends BaseExpandableListAdapter implements ListViewContract {


    public void selectItem(int pos) {
    }
}
