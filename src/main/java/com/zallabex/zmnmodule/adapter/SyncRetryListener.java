/*
 * Handles the buttons of the retry dialog that the track list shows when a patrol-card sync ends
 * incomplete, and acts only on the confirm button. If the card flow is started, it closes the
 * dialog, shows the activity's progress and asks the card model to start the transfer again for
 * the held track's device. If the card flow is not started, it only shows a toast and logs the
 * track name.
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

class SyncRetryListener extends DialogHelper.SafeClickListener {
    /**
     * The adapter's context is cast to XhListTrackActivity below, so this listener only works
     * inside that activity.
     */
    final TrackTimelineAdapter2 adapter;
    /**
     * The holder supplies the track whose device id is retried and whose name is logged.
     */
    final TrackTimelineAdapter2.ChildHolder holder;

    SyncRetryListener(final TrackTimelineAdapter2 adapter,
                      final TrackTimelineAdapter2.ChildHolder holder){
        this.adapter=adapter;
        this.holder=holder;
    }

    @Override
    public void onClickListener_try(View view, Dialog dialog) throws Exception {
        if (view.getId() == R.id.dialog_sure) {
            if(CardBindingState.getInstance().isFlowStarted()) {
                dialog.dismiss();
                ((XhListTrackActivity) adapter.context).showProgress("正在同步轨迹，请不要关闭巡护卡");
                boolean complete = PatrolCardModel.getInstance().showProgress(this.holder.track.getDeviceId(), adapter.progressBar);
                // On false the progress shown above is hidden again, so the activity is not left
                // blocked, and the failure is shown and logged.
                if (!complete) {
                    ((XhListTrackActivity) adapter.context).hideProgress();
                    DialogHelper.showMessage(adapter.context, "同步失败，确认巡护卡连接后重试");
                    RunLogger.log("轨迹同步失败，请确认巡护卡连接状态!" + this.holder.track.getTrackName());
                } else {
                    dialog.dismiss();
                }
            }else{
                ToastUtils.showToast(adapter.context,"请检查巡护卡是否保持连接!");
                RunLogger.log("请检查巡护卡是否保持连接!"+this.holder.track.getTrackName());
            }
         }
    }
}
