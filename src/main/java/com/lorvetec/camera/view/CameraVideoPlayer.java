/*
 * Plays a recorded video in a SurfaceView, first showing a loading dialog over the activity.
 * playVideo starts a PlayVideoThread, which either calls playUrl directly or converts the file and
 * has PlayVideoCallback post the url to this player's handler, which then calls playUrl.
 * setActivity and setCameraView must be called before playVideo, because the dialog and the
 * prepared and failure callbacks use both. One MediaPlayer is kept across calls until stopPlayback
 * releases it.
 */
package com.lorvetec.camera.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvetec_utils_camera.R;

import java.io.IOException;

public class CameraVideoPlayer implements MediaPlayer.OnCompletionListener {
    private Activity activity;
    private SurfaceView surfaceView;
    public MzCameraView cameraView;
    private MediaPlayer mediaPlayer;
    private LoadingDialog loadingDialog;

    public CameraVideoPlayer(SurfaceView surface_view_run) {
        this.surfaceView = surface_view_run;
    }

    /**
     * Reuses a single MediaPlayer: the first call creates it, and later calls reset it to idle so
     * a new data source can be set. prepare() then loads the file synchronously on whichever
     * thread called playUrl: the handler's thread or PlayVideoThread.
     */
    final void playUrl(String url) {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else
            mediaPlayer.reset();
        try {
            // 设置播放的音频类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置播放的路径
            mediaPlayer.setDataSource(url);
            // 绑定surfaceView
            mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
            // 全屏
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // 设置视频大小的监听
            mediaPlayer
                .setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // Starting playback, showing the camera view's controls and dismissing the
                    // loading dialog are posted to the activity's UI thread, so activity,
                    // cameraView and loadingDialog must already be set when preparation finishes.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("onPrepared", "onPrepared: ");
                            mp.start();
                            cameraView.showControls();
                            loadingDialog.dismiss();
                        }
                    });

                }
            });
            // Looping makes the clip repeat until stopPlayback, so playback does not end on its
            // own.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // The controls let the user retake or keep the recording all the same.
                    cameraView.showControls();
                }
            });
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCameraView(MzCameraView cameraView) {
        this.cameraView = cameraView;
    }

    /**
     * The dialog is built on the activity set through setActivity; it stays up until playUrl
     * either prepares the file or fails.
     */
    @SuppressLint("NewApi")
    public void playVideo(final String url) {
        loadingDialog = new LoadingDialog(activity, "请稍后。。。",
            R.anim.frame);
        loadingDialog.show();
        PlayVideoThread playVideoThread = new PlayVideoThread(this, url);
        playVideoThread.start();


    }

    /**
     * Receives the url that PlayVideoCallback posts after the converter finishes; a null or empty
     * url is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String url = (String) msg.obj;
            if (!TextUtils.isEmpty(url)) {
                playUrl(url);
            }
        }

    };

    private void handleVideoSize(int width, int height) {
        // 此处为视频在播放时的显示大小，单位为像素
    }

    // 当视频大小改变时触发
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Unregisters itself, so only the first size report after each playUrl call reaches
            // handleVideoSize; playUrl registers it again every time.
            mp.setOnVideoSizeChangedListener(null);
            handleVideoSize(width, height);
        }
    };

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Stops and releases only while playing, then clears the field so the next playUrl creates a
     * new player rather than resetting a released one.
     */
    public void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
