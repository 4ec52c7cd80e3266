package com.zallabex.zmnmodule.refresh;

import android.view.View;

/**
 * Follows the refresh header of a PullRefreshEvent layout through a pull.
 */
public interface OnPullListener {
    void onPullProgress(View view, float progress);

    void onStartLoading(View view);

    void onReset(View view);
}
