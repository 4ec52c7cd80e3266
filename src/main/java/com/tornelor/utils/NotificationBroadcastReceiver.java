/*
 * When a broadcast arrives, shows the download dialog again so it displays its final state, but
 * only while the dialog still has an activity to show in.
 */
package com.tornelor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.transfer.DownloadDialog;

/**
 * 后台下载结束（成功或失败）时收到广播，重新显示下载对话框的最终状态
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadDialog dialog = DownloadDialog.getInstance();
        if (dialog.getActivity() != null) {
            dialog.showDialog();
        }
    }
}
