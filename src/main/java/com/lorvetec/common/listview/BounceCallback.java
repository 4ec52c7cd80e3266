package com.lorvetec.common.listview;

/**
 * Told by BounceLayout when the list was pulled past its top (refresh) or past its bottom (load
 * more) far enough and let go.
 */
public interface BounceCallback {

    void onRefresh();

    void onLoadMore();
}
