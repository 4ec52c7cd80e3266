/*
 * Marker interface with no methods, implemented by ListViewAdapter and PagedListView.
 */
package com.draderio.mapzone.widget.listview;

public interface ListViewContract {
}
