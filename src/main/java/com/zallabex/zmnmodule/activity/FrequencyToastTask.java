/*
 * Shows the frequency-set success toast on the callback's activity when posted to the UI thread,
 * and does nothing when the flag is false.
 */
package com.zallabex.zmnmodule.activity;

import com.calvira.dradavo.common.ToastUtils;

class FrequencyToastTask implements Runnable {
    final PatrolCallback callback;
    final boolean success;

    FrequencyToastTask(PatrolCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            ToastUtils.showToast(callback.activity, "设定定位频率成功");
        }
    }
}
