package com.lorvetec.camera.view;

import android.os.Message;
import android.util.Log;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;

import video.ConvertListener;

/**
 * Hands the converter result back to the player's handler. Success and failure both post the same
 * url, so the file at that path is played either way; on failure the copy of the original is first
 * moved back there.
 */
class PlayVideoCallback implements ConvertListener {
    final PlayVideoThread thread;

    PlayVideoCallback(final PlayVideoThread thread) {
        this.thread = thread;
    }

    @Override
    public void onSuccess() {
        Log.e("playVideo", "onSuccess ");
        Message message = Message.obtain();
        message.obj = thread.url;
        thread.player.handler.sendMessageDelayed(message, 100L);
    }

    @Override
    public void onProgress(float progress) {

    }

    @Override
    public void onFailure() {
        Log.e("playVideo", "onFailure ");
        new File(AppSettings.getInstance().getWorkspaceDir() + "/linshi.mp4").renameTo(new File(thread.url));
        Message message = Message.obtain();
        message.obj = thread.url;
        thread.player.handler.sendMessageDelayed(message, 100L);
    }

}
