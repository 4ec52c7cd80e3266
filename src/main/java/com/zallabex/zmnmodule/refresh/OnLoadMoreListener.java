package com.zallabex.zmnmodule.refresh;

import android.view.View;

/**
 * Follows the load-more footer of a PullRefreshEvent layout through a pull.
 */
public interface OnLoadMoreListener {
    void onPullProgress(View view, float progress);

    void onStartLoading(View view);

    void onReset(View view);
}
