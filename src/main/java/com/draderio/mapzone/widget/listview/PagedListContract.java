package com.draderio.mapzone.widget.listview;

/**
 * Declares no members; MZListview implements it.
 */
public interface PagedListContract {
}
