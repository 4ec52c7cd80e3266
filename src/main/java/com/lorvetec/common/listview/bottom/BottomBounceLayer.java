package com.lorvetec.common.listview.bottom;

import android.view.View;
import android.view.ViewGroup;

/**
 * The view shown below the list while it is pulled up.
 */
public interface BottomBounceLayer {

    View createView(ViewGroup parent);

    /**
     * @param ready true once letting go loads more
     */
    void onPull(int distance, boolean ready);
}
