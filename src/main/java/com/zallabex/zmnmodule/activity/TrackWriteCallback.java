package com.zallabex.zmnmodule.activity;

import cn.dradavo.mapzone.project.ZipUtils;

import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.card.TrackJsonWriter;

import java.io.IOException;

/**
 * Runs after the card track JSON is written: zips it, then tells the sync activity the file is
 * ready.
 */
class TrackWriteCallback implements TrackJsonWriter.WriteCallback {

    final TrackSyncActivity owner;

    TrackWriteCallback(TrackSyncActivity activity) {
        owner = activity;
    }

    @Override
    public void onSuccess() {
        try {
            ZipUtils.zip(TrackJsonWriter.cardTrackJsonFile.toString(), TrackJsonWriter.trackZipFile.toString());
        } catch (IOException e) {
            // A zip failure is logged and reported on the UI thread (this runs on the sync's
            // thread); uploadTrack does not run, so no missing or left-over zip is sent.
            e.printStackTrace();
            owner.runOnUiThread(this::onFailure2);
            return;
        }

        owner.uploadTrack();
    }

    @Override
    public void onFailure2() {
        DialogHelper.showMessage(owner, "轨迹同步失败，写入文件时出现异常，请重启APP后重试。");
    }
}
