/*
 * Plays one video, read from the "play_video" intent extra, on a SurfaceView with a MediaPlayer.
 * The play and preview buttons stay disabled until the surface exists. startPlayback either
 * resumes a paused player or builds a new one, prepares it asynchronously, seeks to savedPosition
 * and starts it. Once prepared, a Timer posts a tick every 500 ms to progressHandler, which moves
 * the seek bar and time label on the UI thread. stopPlayback releases the player and cancels the
 * timer; it runs on completion, on surface loss (after the position is saved) and on destroy.
 * Detail and delete buttons turn with device orientation, and delete removes the file and its
 * record, broadcasts and closes.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.com.mapzone_utils_camera.model.TimeFormatter;
import main.com.mapzone_utils_camera.ui.RotatableImageView;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.download.ImageUtils;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;

/**
 * 视频播放器Activity
 *
 */
public class VideoPlayOldActivity extends CameraBaseActivity {
    /**
     * Empty when the intent carried no video, so startPlayback then reports that the file path
     * does not exist.
     */
    private String videoPath;
    private TextView playTimeView;
    private TextView totalTimeView;
    private SurfaceView surfaceView;
    private ImageView previewCover;
    private ImageView previewImage;
    private ImageButton startButton;
    private ImageButton pauseButton;

    private SeekBar zoomSeekBar;
    private View surfaceContainer;

    /**
     * Set in surfaceDestroyed from the player's position and used by onPrepared to seek. This lets
     * playback continue where it was after the surface is rebuilt.
     */
    private int savedPosition = 0;// 当前pause的时间
    /**
     * Last rounded device orientation in degrees, -1 until the first reading. It is passed back to
     * ImageUtils.roundOrientation as the previous value.
     */
    private int orientation = -1;
    /**
     * When true, startPlayback resumes the existing player instead of creating a new one.
     * stopPlayback clears it.
     */
    private boolean paused;
    private boolean pendingPlay;

    private List<RotatableImageView> rotatableViews;

    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * Created anew in each onPrepared and cancelled in stopPlayback.
     */
    private Timer progressTimer;
    private TimerTask progressTask;

    private OrientationListener orientationListener;

    private AudioVideoItem videoInfo;

    /**
     * Time of the last accepted click, used by videoOnClick to drop clicks within 130 ms.
     */
    private long lastClickTime = 0;

    /**
     * Progress ticks come from a Timer thread and go through this handler rather than touching
     * views from that thread.
     */
    private SafeHandler progressHandler = new SafeHandler(this) {
        @Override
        public void handleMessage_try(Message msg) {

            // A tick can still be queued after stopPlayback has set the player to null, so the
            // null check avoids reading a released player.
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                zoomSeekBar.setProgress(currentPosition);
                playTimeView.setText(TimeFormatter.formatTime(currentPosition));
            }
        }
    };

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_video_play_main);
        // initView must run first, because initPanels and the lifecycle hooks rely on views and
        // listeners it sets up.
        initView();
        initPanels();
    }

    /**
     * 删除视频文件
     */
    private void deleteVideo() {
        // Deletes the file if present, but its name is still used for the record below either way.
        File adjunctFile = new File(videoInfo.getPath());
        if (adjunctFile.exists()) {
            adjunctFile.delete();
        }

        // 删除数据同步
        AdjunctManager manager = AdjunctManager.getInstance();
        AdjunctRecord.AdjunctRecordBuilder builder = new AdjunctRecord.AdjunctRecordBuilder();
        builder.setType(videoInfo.getMediaType());
        builder.setName(adjunctFile.getName());
        manager.delete(builder.build());

        // 界面的刷新
        Intent intent = new Intent("groupListen");
        intent.putExtra(AdjunctConstants.KEY_ACTION, AdjunctConstants.ACTION_DELETE);// 删除操作
        // This broadcast carries only the delete action, with no group id or key.
        sendBroadcast(intent);

        this.finish();
    }

    /**
     * 初始化可旋转的按钮
     */
    private void initPanels() {
        rotatableViews = new ArrayList<>();
        RotatableImageView detailView = (RotatableImageView) findViewById(R.id.video_play_detail);
        RotatableImageView deleteView = (RotatableImageView) findViewById(R.id.video_play_delete);
        rotatableViews.add(detailView);
        rotatableViews.add(deleteView);

        // Created here but only enabled in onSafeResume and disabled in onSafePause.
        orientationListener = new OrientationListener(this);
    }


    //---------MediaPlayer处理逻辑--------------------------------------------------------------------

    /**
     * 暂停
     */
    private void pausePlayback() {
        // Does nothing unless the player is playing, so paused is set only when there was
        // something to pause.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            startButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * 播放
     */
    private void startPlayback() {
        previewCover.setVisibility(View.GONE);
        previewImage.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        // Resume path: the existing prepared player continues without a new prepare or seek.
        if (paused) {
            paused = false;
            mediaPlayer.start();
            return;
        }

        File file = new File(videoPath);

        if (!file.exists()) {
            Toast.makeText(this, "文件路径不存在", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // 当创建一个MediaPlayer时，其就进入了空闲状态
            mediaPlayer = new MediaPlayer();

            // 当调用setDataSource()时，其就进入初始化状态
            mediaPlayer.setDataSource(videoPath);

            // 关联SurfaceHolder
            mediaPlayer.setDisplay(surfaceHolder);

            // On completion the UI is reset to its pre-play state and the player is released, so
            // the next start builds a fresh player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    startButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    previewImage.setVisibility(View.VISIBLE);
                    playTimeView.setText("00:00");
                    stopPlayback();
                }
            });

            // 异步加载并回调onPrepared这个方法
            // 进入准备初始化状态
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 显示左边右边时间
                    zoomSeekBar.setMax(mediaPlayer.getDuration());
                    progressTimer = new Timer();
                    progressTask = new TimerTask() {
                        @Override
                        public void run() {
                            progressHandler.sendEmptyMessage(1);
                        }
                    };
                    // The first tick fires at once, then every 500 ms until stopPlayback cancels
                    // the timer.
                    progressTimer.schedule(progressTask, 0, 500);
                    zoomSeekBar.setProgress(savedPosition);

                    // 设置播放的位置
                    mediaPlayer.seekTo(savedPosition);

                    // 开始播放
                    mediaPlayer.start();
                }
            });

            //异步准备
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示详细信息
     */
    private void showDetails() {
        String html = MPhotoShowActivity.getDetailText(this, videoInfo);
        DialogHelper.showTitledMessage(VideoPlayOldActivity.this, "详情", html);
    }

    /******
     * 删除
     *****/
    private void confirmDelete() {
        // The video is deleted only when the dialog's confirm button is pressed; any button
        // dismisses the dialog.
        DialogHelper.showCancelableMessage(VideoPlayOldActivity.this, "删除", "是否删除视频？", false, new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                if (v.getId() == R.id.dialog_sure) {
                    deleteVideo();
                }
                dialog.dismiss();
            }
        });
    }

    private void stopPlayback() {
        // Clearing paused first makes the next startPlayback create a new player rather than
        // resume a released one.
        paused = false;

        if (mediaPlayer != null) {
            zoomSeekBar.setProgress(0);
            mediaPlayer.stop();
            mediaPlayer.release();
            // Setting the player to null makes later stop, pause and tick calls no-ops.
            mediaPlayer = null;

            if (progressTimer != null)
                progressTimer.cancel();

            startButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void initView() {
        this.videoInfo = (AudioVideoItem) this.getIntent().getSerializableExtra("play_video");
        // Falls back to an empty path when the extra is absent, so later code has no null path to
        // handle.
        this.videoPath = this.videoInfo == null ? "" : this.videoInfo.getPath();

        View backTitle = this.findViewById(R.id.camera_title_back);
        playTimeView = (TextView) findViewById(R.id.play_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);
        surfaceView = (SurfaceView) findViewById(R.id.surface_video_play);
        previewCover = (ImageView) findViewById(R.id.surface_video_preview);
        previewImage = (ImageView) findViewById(R.id.play_preview);
        surfaceContainer = findViewById(R.id.surface_video_container);

        zoomSeekBar = (SeekBar) findViewById(R.id.zoom_control);

        startButton = (ImageButton) findViewById(R.id.video_play_start);
        pauseButton = (ImageButton) findViewById(R.id.video_play_pause);

        backTitle.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                VideoPlayOldActivity.this.finish();
            }
        });

        if (videoInfo != null)
            totalTimeView.setText(videoInfo.getTimeText());
        // Both play controls stay disabled until surfaceCreated, since the player needs the
        // surface holder for display.
        previewImage.setEnabled(false);
        startButton.setEnabled(false);

        surfaceHolder = surfaceView.getHolder();

        // 设置缓存区
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        surfaceContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the finger lifts, not on every progress change while dragging.
                if (mediaPlayer != null) {
                    int progress = seekBar.getProgress();
                    mediaPlayer.seekTo(progress);
                    playTimeView.setText(TimeFormatter.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface now exists, so the play controls are enabled.
                startButton.setEnabled(true);
                previewImage.setEnabled(true);
                if (pendingPlay) {
                    startPlayback();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    // Saves the position before releasing, so a later start resumes there through
                    // onPrepared.
                    savedPosition = mediaPlayer.getCurrentPosition();
                    stopPlayback();
                }
            }
        });
    }

    @Override
    protected void onSafeDestroy() {
        stopPlayback();
    }

    @Override
    protected void onSafePause() {
        // Pauses rather than stops, keeping the player and the paused flag so playback can resume
        // later.
        pausePlayback();
        orientationListener.disable();
    }

    @Override
    protected void onSafeResume() {
        orientationListener.enable();
    }

    public void videoOnClick(View v) {
        long timemillis = System.currentTimeMillis();
        // Clicks within 130 ms of the last accepted one are dropped. With a click at 1000 ms and
        // another at 1100 ms, the second is ignored. Only accepted clicks update lastClickTime.
        if (timemillis - lastClickTime <= 130) {
            return;
        }

        int i = v.getId();

        this.lastClickTime = timemillis;

        if (i == R.id.video_play_start) {
            // 开始
            startPlayback();
        } else if (i == R.id.play_preview) {
            // 预览开始播放
            startPlayback();
        } else if (i == R.id.video_play_pause) {
            // 暂停
            previewImage.setVisibility(View.VISIBLE);
            pausePlayback();
        } else if (i == R.id.video_play_detail) {
            // 详情
            showDetails();
        } else if (i == R.id.video_play_delete) {
            // 删除
            confirmDelete();
        }
    }

    private class OrientationListener extends OrientationEventListener {
        private OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            if (degrees == ORIENTATION_UNKNOWN) {
                return;
            }

            int oldOrientation = orientation;
            // The orientation field is updated before the checks below, so an early return still
            // records the new value.
            orientation = ImageUtils.roundOrientation(degrees, orientation);
            if (orientation != oldOrientation) {
                // 显示角度为180或540时的处理
                int displayOrientation = orientation + ImageUtils.getDisplayRotation(VideoPlayOldActivity.this);
                if (displayOrientation == 180 || displayOrientation == 540) {
                    // With the first reading (old -1), Java's remainder gives -1 % 90 = -1 and -1
                    // % 3 = -1, so the update is skipped. With old 0 or 90 the buttons are set to
                    // 0 degrees.
                    if (oldOrientation == 90 || (oldOrientation % 90) % 3 == 0) {
                        displayOrientation = 0;
                    } else {
                        return;
                    }
                }
                //每个按钮都需要适应屏幕方向
                for (RotatableImageView view : rotatableViews) {
                    view.setOrientation(displayOrientation, true);
                }
            }
        }
    }
}
