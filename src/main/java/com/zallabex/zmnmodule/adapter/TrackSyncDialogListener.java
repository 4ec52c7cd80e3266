/*
 * Handles the confirm button of the retry dialog shown after a failed track sync. It checks that
 * the patrol card flow is still running, then asks PatrolCardModel again to read records for the
 * held track's device. Results arrive through whichever record listener was last registered, and
 * the sync click in TrackTimelineAdapter sets one before this dialog can appear.
 */
package com.zallabex.zmnmodule.adapter;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;

class TrackSyncDialogListener extends DialogHelper.SafeClickListener {
    final TrackTimelineAdapter.TrackItemHolder holder;

    TrackSyncDialogListener(TrackTimelineAdapter.TrackItemHolder holderOrigin) {
        holder = holderOrigin;
    }

    @Override
    public void onClickListener_try(View v, Dialog dialog) throws Exception {
        if (v.getId() == R.id.dialog_sure) {
            if (!CardBindingState.getInstance().isFlowStarted()) {
                ToastUtils.showToast(holder.adapter.context, "轨迹同步失败，请检查巡护卡是否连接");
                RunLogger.log("请检查巡护卡是否保持连接!" + holder.track.getTrackName());
                return;
            }
            dialog.dismiss();
            ((XhListTrackActivity) holder.adapter.context).showProgress("正在同步轨迹，请不要关闭巡护卡");
            // A false result means reading could not begin, so the progress overlay is hidden
            // again and the user is told to check the card connection.
            if (!PatrolCardModel.getInstance().showProgress(holder.track.getDeviceId(), holder.adapter.progressBar)) {
                ((XhListTrackActivity) holder.adapter.context).hideProgress();
                DialogHelper.showMessage(holder.adapter.context, "同步失败，确认巡护卡连接后重试");
                RunLogger.log("轨迹同步失败，请确认巡护卡连接状态!" + holder.track.getTrackName());
                return;
            }
            dialog.dismiss();
        }
    }
}
