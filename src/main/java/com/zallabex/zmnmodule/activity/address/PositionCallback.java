/*
 * Receives the job-title response for AddressListFragment and moves the follow-up onto the UI
 * thread: a response runs PositionLoadTask, a failure runs AdapterRefreshTask. Either path ends in
 * refreshList. Nothing runs once the fragment has no activity.
 */
package com.zallabex.zmnmodule.activity.address;

import android.app.Activity;
import android.widget.Spinner;

import com.zallabex.zmnmodule.track.HttpCallback;

import java.io.IOException;

class PositionCallback implements HttpCallback {
    final AddressListFragment fragment;
    final Spinner spinner;

    PositionCallback(AddressListFragment fragment, Spinner spinner) {
        this.fragment = fragment;
        this.spinner = spinner;
    }

    @Override
    public void onResponse(String code, String result) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new PositionLoadTask(this, code, result));
    }

    @Override
    public void onFailure(String result) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // On failure the title lists keep only the default entry added by loadPositions.
        activity.runOnUiThread(new AdapterRefreshTask(this));
    }

    @Override
    public void onActionResponse(String result) throws IOException {

    }
}
