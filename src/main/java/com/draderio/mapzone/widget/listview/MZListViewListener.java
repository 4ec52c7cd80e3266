/*
 * Holds the abstract expandable adapter that MZListview feeds. setData receives each newly queried
 * page and selectItem a row index, and both do nothing unless overridden. onMenuItemClick is left
 * to subclasses.
 */
package com.draderio.mapzone.widget.listview;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.widget.BaseExpandableListAdapter;

import com.draderio.core.data.table.QueryResult;

/**
 * 列表控件的监听器接口。
 */

public interface MZListViewListener {

    @SuppressLint("NewApi")
    public abstract class ExpandableAdapter extends BaseExpandableListAdapter
            implements MenuItem.OnMenuItemClickListener{

        protected void setData(QueryResult dataSource){}

        public void selectItem(int pos){}
    }
}
