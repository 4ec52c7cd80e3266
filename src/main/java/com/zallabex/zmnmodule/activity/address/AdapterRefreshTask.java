/*
 * Runnable that, when run, calls refreshList on the fragment held by the given PositionCallback.
 */
package com.zallabex.zmnmodule.activity.address;

class AdapterRefreshTask implements Runnable {
    final PositionCallback callback;

    AdapterRefreshTask(PositionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.refreshList();
    }
}
