/*
 * Supplies the paging grid with its full item list, the rows and columns per page, and per-page
 * adapter creation and click handling, each told the zero-based page index.
 */
package com.zallabex.zmnmodule.utils.weight.gridviewpager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class GridPageCallback<T> {

    /**
     * Receives only one page's slice of items, at most rows times columns long.
     */
    public abstract BaseAdapter createAdapter(List<T> pageItems, int currentPage);

    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id, int currentPage);

    public List items;
    public int rows;
    public int columns;

    public GridPageCallback(List<T> items, int rows, int columns)
    {
        this.items = items;
        this.rows = rows;
        this.columns = columns;
    }
}
