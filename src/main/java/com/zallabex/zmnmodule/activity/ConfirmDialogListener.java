/*
 * Handles the sure button of a dialog by asking the owning activity, reached through the
 * PatrolCallback, to show its track-start-failure dialog, then closes this one; any other button
 * does nothing.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;

class ConfirmDialogListener extends DialogHelper.SafeClickListener {

    final PatrolCallback owner;

    ConfirmDialogListener(PatrolCallback callback) {
        owner = callback;
    }

    @Override
    public void onClickListener_try(View v, Dialog dialog) throws Exception {
        if (v.getId() == R.id.dialog_sure) {
            owner.activity.showTrackStartFailDialog();
            dialog.dismiss();
        }
    }
}
