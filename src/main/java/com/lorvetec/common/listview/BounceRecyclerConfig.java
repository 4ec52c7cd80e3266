package com.lorvetec.common.listview;

import android.view.View;

/**
 * Tells BounceLayout when its list shows its first or its last row, so that a further pull moves
 * the list itself.
 */
public class BounceRecyclerConfig {

    public boolean isAtTop(View content) {
        return !content.canScrollVertically(-1);
    }

    public boolean isAtBottom(View content) {
        return !content.canScrollVertically(1);
    }
}
