/*
 * Handles the two buttons of a track-resync prompt. Sure retries syncing the track from the patrol
 * card when the card flow has started, showing a progress hint and replacing it with an error
 * message if the sync reports failure. Cancel gives up on syncing and ends the track locally
 * instead. All UI and service work goes through the activity reached via the shared
 * PatrolCallback.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.sos.TimeStamper;

class ResyncDialogListener extends DialogHelper.SafeClickListener {

    final PatrolCallback owner;

    ResyncDialogListener(PatrolCallback callback) {
        owner = callback;
    }

    @Override
    public void onClickListener_try(View v, Dialog dialog) throws Exception {
        if (v.getId() == R.id.dialog_sure) {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "重新同步");

            // Without a started card flow there is nothing to sync from, so only a toast is shown
            // and the prompt stays open for the user to reconnect and retry.
            if (!CardBindingState.getInstance().isFlowStarted()) {
                ToastUtils.showToast(owner.activity.context, "轨迹同步失败，请检查巡护卡是否连接");
            } else {
                dialog.dismiss();
                owner.activity.showProcessHint("正在同步轨迹，请不要关闭巡护卡");
                String str = CardBindingState.getInstance().getTrackId(owner.activity.context);
                // The stored track id and the activity's progress bar go to showProgress; its
                // boolean result picks between hiding the hint with an error message and
                // dismissing.
                boolean success = PatrolCardModel.getInstance().showProgress(str, owner.activity.processBar);
                if (!success) {
                    owner.activity.hideProcessHint();
                    DialogHelper.showMessage(owner.activity, "轨迹同步失败");
                } else {
                    dialog.dismiss();
                }
            }
        }

        if (v.getId() == R.id.dialog_cancel) {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "轨迹同步失败后强制结束");
            owner.activity.updateTrackEndTime();
            owner.activity.closeTrackService();
            // After the end time is saved and the service closed, the stored track id is reset to
            // an empty string and the home fragment's track pattern is set to 3.
            CardBindingState.getInstance().setTrackId(owner.activity.context, "");
            TrackManager.getInstance().setTrackPattern(3, owner.activity.homeFragment);
            dialog.dismiss();
        }
    }
}
