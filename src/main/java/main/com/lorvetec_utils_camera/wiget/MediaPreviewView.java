/*
 * Shows one media item full-frame on black, as a sampled image, a .mp4 video or a .wav audio clip,
 * chosen by file suffix. setData stores the item, setType shows the views for that kind, and
 * refreshPreview fills the still preview. Taps on the play button or its container go to
 * startPlayback or pausePlayback depending on state. Each start prepares the shared MediaPlayer
 * asynchronously, and onPrepared seeks to resumePosition, starts playback and a 100 ms Timer that
 * moves the seek bar. The completion listener resets everything. The player, timer, resume
 * position and surface holder are fields shared by all of these paths.
 */
package main.com.mapzone_utils_camera.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.model.TimeFormatter;
import main.com.mapzone_utils_camera.download.ImageDownloader;
import main.com.mapzone_utils_camera.surface.SurfaceSizer;

/**
 * 附件预览视图，支持图片、视频和音频的预览与播放；
 */
@SuppressLint({"ValidFragment"})
public class MediaPreviewView extends FrameLayout {
    // Type codes returned by mediaTypeOf; type starts at -1, which matches no case in the switches
    // below until setData runs.
    private static final int MEDIA_TYPE_IMAGE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;
    private static final int MEDIA_TYPE_AUDIO = 2;

    // state starts as STATE_STOP, so the first tap on the play button goes to startPlayback.
    private static final int STATE_STOP = 1;
    private static final int STATE_PLAY = 0;

    private final ImageView coverImage;
    private final ImageView previewImage;
    private final VideoView videoView;
    private final RelativeLayout audioLayout;
    private final ImageView playButton;
    private final TextView timeText;
    private final SeekBar seekBar;
    // Set by setData; startDownload and the delayed reload in onSizeChanged read its path without
    // a null check, so setData must run before them.
    private MediaItem mediaItem;

    private MediaPlayer mediaPlayer;


    private int type = -1;
    private int state = STATE_STOP;
    // Playback position in milliseconds, saved by pausePlayback and applied in onPrepared;
    // resetPlayback sets it back to 0 so the next start begins at the beginning.
    private int resumePosition = 0;
    private TextView totalTimeText;
    private Timer timer;

    public MediaPreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Inflating with attachToRoot true puts the layout's children inside this frame, which is
        // why the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_adjunct_layout, this, true);

        coverImage = findViewById(R.id.im_show_picture_adjunct_view);
        previewImage = findViewById(R.id.im_preview_picture_adjunct_view);
        videoView = findViewById(R.id.vv_play_video_adjunct_view);
        audioLayout = findViewById(R.id.rl_play_audio_adjunct_view);
        playButton = findViewById(R.id.im_play_button_adjunct_view);
        View playButtonContainer = findViewById(R.id.fl_play_button_progress_adjunct_layout);
        timeText = findViewById(R.id.tv_play_time_adjunct_view);
        totalTimeText = findViewById(R.id.tv_total_time_adjunct_view);
        seekBar = findViewById(R.id.sb_zoom_control_adjunct_view);

        // The button and its surrounding container share one listener, so a tap on either toggles
        // playback.
        playButton.setOnClickListener(clickListener);
        playButtonContainer.setOnClickListener(clickListener);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the finger is lifted, not on every drag step. Progress is in
                // milliseconds because onPrepared sets the bar's max to the duration. With no
                // player, the drag moves only the bar.
                if (mediaPlayer != null) {
                    int progress = seekBar.getProgress();
                    mediaPlayer.seekTo(progress);
                    timeText.setText(TimeFormatter.formatTime(progress));
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The image is scaled against the view's width and height, so it is decoded again once the
        // view has a real size. This matters when refreshPreview skipped it because getWidth() was
        // still 0.
        if (type == MEDIA_TYPE_IMAGE && width > 0 && height > 0) {
            postDelayed(new ContextTask(getContext()) {
                @Override
                public void execute() {
                    loadScaledImage(coverImage, mediaItem.getPath());
                }
            }, 300);
        }
    }

    /**
     * 设置并展示媒体数据；
     */
    public void setData(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        // type must be set before refreshPreview, because its switch reads it.
        setType(mediaTypeOf(mediaItem.getPath()));
        refreshPreview();
    }

    /**
     * 设置播放状态；
     */
    public void setState(int state) {
        this.state = state;
        ImageView stateImage = findViewById(R.id.im_play_state_adjunct_layout);
        // Playing hides the thumbnail and the central button. Stopping brings back only the
        // button, and only for video. For video the thumbnail comes back in the completion
        // listener, so after a pause the frame from the player stays on screen.
        if (state == STATE_PLAY) {
            previewImage.setVisibility(GONE);
            playButton.setVisibility(GONE);
            stateImage.setImageResource(R.drawable.ic_play_pause);
        } else if (state == STATE_STOP) {
            playButton.setVisibility(type == MEDIA_TYPE_AUDIO ? GONE : VISIBLE);
            stateImage.setImageResource(R.drawable.ic_play_start);
        }
    }

    /**
     * 设置预览类型；
     */
    public void setType(int type) {
        this.type = type;
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                // The seek bar container is visible only for video and audio, which have a player
                // to seek.
                findViewById(R.id.camera_seek_container).setVisibility(GONE);
                coverImage.setVisibility(VISIBLE);
                previewImage.setVisibility(GONE);
                videoView.setVisibility(GONE);
                audioLayout.setVisibility(GONE);
                playButton.setVisibility(GONE);
                break;
            case MEDIA_TYPE_AUDIO:
                findViewById(R.id.camera_seek_container).setVisibility(VISIBLE);
                coverImage.setVisibility(GONE);
                previewImage.setVisibility(GONE);
                videoView.setVisibility(GONE);
                audioLayout.setVisibility(VISIBLE);
                playButton.setVisibility(GONE);
                break;
            case MEDIA_TYPE_VIDEO:
                findViewById(R.id.camera_seek_container).setVisibility(VISIBLE);
                coverImage.setVisibility(GONE);
                previewImage.setVisibility(VISIBLE);
                videoView.setVisibility(VISIBLE);
                audioLayout.setVisibility(GONE);
                playButton.setVisibility(VISIBLE);
                // Keeps the holder only while its surface is live; otherwise startVideo waits for
                // the callback registered below to deliver a live surface.
                Surface surface = videoView.getHolder().getSurface();
                surfaceHolder = surface != null && surface.isValid() ? videoView.getHolder() : null;
                // surfaceCallback stores the holder once the surface is created, which unblocks
                // startVideo.
                videoView.getHolder().addCallback(surfaceCallback);
                break;
            default:
                break;
        }
    }

    private void refreshPreview() {
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                // A width of 0 would break the scale computed in loadScaledImage. Skipping it here
                // is covered by the reload in onSizeChanged.
                if (getWidth() > 0 && mediaItem != null) {
                    String path = mediaItem.getPath();
                    if (new File(path).exists()) {
                        loadScaledImage(coverImage, path);
                    }
                }
                break;
            case MEDIA_TYPE_VIDEO:
                if (mediaItem != null) {
                    String path = mediaItem.getPath();
                    // The thumbnail is taken only from a local file; if the file is missing,
                    // previewImage keeps whatever it showed before.
                    if (new File(path).exists()) {
                        //视频的封面每次从视频中取帧生成；
                        Bitmap thumbnail = extractFrame(path);
                        previewImage.setImageBitmap(thumbnail);
                    }
                }
                break;
            case MEDIA_TYPE_AUDIO:
                break;
            default:
                break;
        }
    }

    private void pausePlayback() {
        setState(STATE_STOP);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // The position is saved before pausing, because startPlayback does not resume this
            // paused player. It resets and prepares it again, and onPrepared seeks back to
            // resumePosition.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
    }

    private void startPlayback() {
        if (mediaItem != null) {
            // The icon switches to pause right away, before the asynchronous prepare finishes.
            setState(STATE_PLAY);
            switch (type) {
                case MEDIA_TYPE_VIDEO:
                    startVideo(mediaItem.getPath());
                    break;
                case MEDIA_TYPE_AUDIO:
                    startAudio(mediaItem.getPath());
                    break;
            }
        }
    }

    // Acts on video and audio. For images it does nothing.
    private void resetPlayback() {
        if (type == MEDIA_TYPE_VIDEO || type == MEDIA_TYPE_AUDIO) {
            setState(STATE_STOP);
            seekBar.setProgress(0);
            timeText.setText("00:00");
            resumePosition = 0;
            if (mediaPlayer != null) {
                // The timer is cancelled before the player is released, so no more progress ticks
                // arrive for this player.
                if (timer != null) {
                    timer.cancel();
                }
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }


    /**
     * 为 true 时下载完成后不刷新图片；
     */
    private boolean pending = true;

    /**
     * 开始下载；
     */
    public void startDownload() {
        // Clearing pending lets downloadListener put the finished download into coverImage.
        pending = false;
        String path = mediaItem.getPath();
        // Downloads only when the file is not already on disk; otherwise nothing is fetched and
        // the listener never fires.
        if (!new File(path).exists()) {
            ImageDownloader.downloadMedia(getContext(), mediaItem, downloadListener);
        }
    }

    // Unlike resetPlayback, this leaves state, the seek bar, the time text and resumePosition
    // unchanged and only stops the timer and frees the player.
    public void stopPlayback() {
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private ImageDownloader.MediaDownloadListener downloadListener = new ImageDownloader.MediaDownloadListener() {
        @Override
        public void onSuccess(MediaItem item) {
            // Ignores completed downloads while pending is true, which is the case before
            // startDownload and again after recycleCover on a video.
            if (!pending) {
                loadScaledImage(coverImage, item.getPath());
            }
        }
    };

    // Fits the image inside this view while keeping its aspect ratio. For example, a 4000x3000
    // file in a 1000x600 view gives scale max(4.0, 5.0) = 5.0, a sample size of 5 and a 800x600
    // ImageView. Any decode error is printed and the view is left as it was.
    private void loadScaledImage(ImageView img, String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // 只解码边界
            // With inJustDecodeBounds set, this call reads only the file's dimensions into
            // outWidth and outHeight and decodes no pixels.
            BitmapFactory.decodeFile(path, options);
            // 计算缩放比例
            float scale = Math.max((float) options.outWidth / getWidth(), (float) options.outHeight / getHeight());
            // 设置采样率
            options.inSampleSize = Math.round(scale);
            ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
            // 宽度’ = 原始宽度 / scale，是将原宽度现在单位长度的像素点到缩放后单位长度的像素点；
            layoutParams.width = (int) (options.outWidth / scale);
            layoutParams.height = (int) (options.outHeight / scale);
            img.setLayoutParams(layoutParams);
            // Must be cleared before the second decode; otherwise decodeFile would again return no
            // bitmap.
            options.inJustDecodeBounds = false;
            Bitmap scaledBitmap = BitmapFactory.decodeFile(path, options);
            img.setImageBitmap(scaledBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap extractFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // OPTION_CLOSEST_SYNC picks a sync frame rather than an exact one, which is quicker to
        // decode for the cover image.
        return retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }


    private void startAudio(String path) {
        try {
            // An existing player is reset so that setDataSource can be called on it again;
            // prepareAsync returns at once, and preparedListener starts playback later.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startVideo(String path) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(path);
            // Without a live surface, the player keeps its data source but is never prepared, so
            // nothing plays until another tap calls startVideo after surfaceCallback has set
            // surfaceHolder.
            if (surfaceHolder == null) {
                //Surface 尚未创建时，后续操作无法进行；
                return;
            }
            mediaPlayer.setSurface(surfaceHolder.getSurface());
            // setVideoScalingMode exists only from API 16 (Jelly Bean) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //播放器监听器
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener=new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The listener removes itself, so the view is resized only on the first size report;
            // startVideo registers it again for each new start.
            mp.setOnVideoSizeChangedListener(null);
            fitVideoSize(width,height);
        }
    };

    // Written by setType when the surface is already valid and by surfaceCreated; startVideo reads
    // it.
    public SurfaceHolder surfaceHolder;

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Only creation stores the holder; surfaceDestroyed leaves it in place.
            surfaceHolder = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };


    /**
     * 定时刷新播放进度的处理器；
     */
    private Handler progressHandler = new SafeHandler(getContext()) {
        @Override
        public void handleMessage_try(Message msg) {
            // The null check skips ticks once the player has been released and set to null.
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                timeText.setText(TimeFormatter.formatTime(currentPosition));
            }
        }
    };

    /**
     * 为按钮注册的点击事件的监听器；
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            // The current state alone decides between pause and start; the clicked view is
            // ignored.
            if (state == STATE_PLAY) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    };

    /**
     * 播放完成的监听器；
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (type == MEDIA_TYPE_VIDEO) {
                // Brings back the thumbnail that setState(STATE_PLAY) hid, then resetPlayback
                // stops and releases the player and clears the progress.
                previewImage.setVisibility(VISIBLE);
            }
            resetPlayback();
        }
    };

    /**
     * 准备完毕的监听器；
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ticks begin before the duration and seek are applied, so the first updates may show
            // the position before seekTo takes effect.
            startTimer();
            int totalTime = mediaPlayer.getDuration();
            seekBar.setMax(totalTime);
            totalTimeText.setText(TimeFormatter.formatTime(totalTime));
            seekBar.setProgress(resumePosition);
            // If a pause saved 12345 ms, the newly prepared player seeks back to 12345 ms and the
            // bar shows the same position before playback starts.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
        }

        private void startTimer() {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so it only sends a message and
                    // leaves the view updates to progressHandler.
                    progressHandler.sendEmptyMessage(1);
                }
            };
            // The first tick runs immediately, then one runs every 100 ms until the timer is
            // cancelled.
            timer.schedule(task, 0, 100);
        }
    };

    /**
     * 视频时停止播放，否则回收图片；
     */
    public void recycleCover() {
        // A video only gets its playback reset and its pending flag set; its thumbnail bitmap is
        // left alone.
        if (type == MEDIA_TYPE_VIDEO) {
            pending = true;
            resetPlayback();
        } else {
            Drawable drawable = coverImage.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // The bitmap is detached from the view before recycle, so the view never draws a
                // recycled bitmap. The isRecycled check keeps a second call from recycling it
                // twice.
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverImage.setImageBitmap(null);
                    bitmap.recycle();
                }
            }
            coverImage.setBackgroundDrawable(null);
        }
    }

    private void fitVideoSize(int videoWidth, int videoHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Both ratios are width divided by height as float; a height of 0 gives infinity or NaN
        // rather than an exception.
        float viewRatio = viewWidth * 1.0f / viewHeight;
        float videoRatio = videoWidth * 1.0f / videoHeight;
        // Equal ratios leave the layout as it is. For example, a 1080x1920 view (0.5625) with a
        // 1920x1080 video (about 1.78) gets the params from SurfaceSizer.fitToAspect.
        if (viewRatio == videoRatio) {
            return;
        }
        ViewGroup.LayoutParams params = SurfaceSizer.fitToAspect(videoView, viewWidth, viewHeight, videoWidth, videoHeight);
        videoView.setLayoutParams(params);
    }

    /**
     * 返回文件的类型
     */
    private int mediaTypeOf(String path) {
        //通过文件的后缀名来判断媒体类型；
        return path.toLowerCase().endsWith(".mp4") ? MEDIA_TYPE_VIDEO
                : path.toLowerCase().endsWith(".wav") ? MEDIA_TYPE_AUDIO
                : MEDIA_TYPE_IMAGE;
    }
}
