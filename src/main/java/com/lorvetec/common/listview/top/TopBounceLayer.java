package com.lorvetec.common.listview.top;

import android.view.View;
import android.view.ViewGroup;

/**
 * The view shown above the list while it is pulled down.
 */
public interface TopBounceLayer {

    View createView(ViewGroup parent);

    /**
     * @param ready true once letting go refreshes
     */
    void onPull(int distance, boolean ready);
}
