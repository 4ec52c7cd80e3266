/*
 * Camera screen widget that inflates its layout and wires the buttons, touch gestures, vertical
 * zoom bar and one or two capture buttons to a PreviewController, which receives this view at
 * construction. It implements CameraViewControl, whose calls switch control visibility through
 * setState, update the zoom label and focus marker, and run the recording clock. Delayed UI work
 * (focus reset, hiding the zoom label, starting and ticking the clock) is posted on the view's own
 * queue as ContextTask runnables. resetTasks, stopRecording and release cancel that work.
 * setContext must be called with the CameraActivity before showPicture.
 */
package com.lorvetec.camera.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.common.RunLogger;

import app.camera.media.CameraHelper;
import app.camera.preview.PreviewController;
import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.download.FileExtensionUtils;
import main.com.mapzone_utils_camera.indicator.Indicator;
import main.com.mapzone_utils_camera.indicator.IndicatorManager;
import main.com.mapzone_utils_camera.indicator.IndicatorView;

public class MzCameraView extends FrameLayout implements CameraViewControl, SurfaceHolder.Callback {

    private View rootView;

    /**
     * Created in initViews with this view passed in; every user action on the screen is forwarded
     * to it.
     */
    private PreviewController cameraController;

    private SurfaceView previewSurface;
    private GestureLayout gestureLayout;

    private ImageView pictureImage;

    private TextView videoTimeText;

    /**
     * Both buttons share one capture listener and get the same progress animation and reset calls.
     */
    private CaptureButton captureButton;
    /**
     * Optional: null when the layout lacks it or when it is GONE at inflation, so every use checks
     * for null.
     */
    private CaptureButton captureButton2;
    /**
     * Holds -1 from startRecording until the delayed startRecordingTask stores the real start
     * time; isRecordingTooShort treats -1 as too short.
     */
    private long captureStartTime;

    private TextView zoomRatioText;
    private VerticalSeekBar zoomSeekBar;
    private FocusView focusView;
    private View zoomLayout;
    private View backButton;
    private View cancelButton;
    private View confirmButton;


    /**
     * Null until setContext is called; showPicture dereferences it.
     */
    private CameraActivity activity;

    /**
     * Player bound to the same SurfaceView as the camera preview; it plays a recorded file and is
     * stopped when the preview returns.
     */
    private CameraVideoPlayer cameraHelper;

    private IndicatorView indicatorView;



    public MzCameraView(Context context) {
        this(context, null);
    }

    public MzCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating with this view as the parent attaches the layout directly, so initViews can find
     * every child from rootView.
     */
    public MzCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inf = LayoutInflater.from(context);
        rootView = inf.inflate(R.layout.view_camera_view_layout, this);
        initViews(rootView);

        setBackgroundColor(Color.BLACK);
    }

    /**
     * Relies on initViews having already created cameraHelper, which the constructor guarantees.
     */
    public void setContext(CameraActivity activity) {
        this.activity = activity;
        cameraHelper.setCameraView(this);
        cameraHelper.setActivity(activity);
    }

    /**
     * 绑定组成部分的事件
     */
    public void initViews(View v) {
        // The controller is created before the surface callback is registered, so surfaceCreated
        // always finds it.
        cameraController = new PreviewController(getContext(), this);

        previewSurface = (SurfaceView) v.findViewById(R.id.sf_preview_view_camera_layout);
        gestureLayout = (GestureLayout) v.findViewById(R.id.gl_gesture_layout_camera_layout);
        zoomLayout = v.findViewById(R.id.ll_camera_zoom_camera_layout);
        captureButton = (CaptureButton) v.findViewById(R.id.cb_capture_button_camera_view);
        // Labelled block so a missing view, a missing indicator or any exception simply skips
        // indicator activation without aborting the rest of view setup.
        indicatorSetup:
        {
            try {
                captureButton2 = (CaptureButton) v.findViewById(R.id.cb_capture_button2_camera_view);
                // A second button that is hidden at inflation is dropped, so later code treats it
                // as absent.
                if (captureButton2 != null && captureButton2.getVisibility() == GONE) {
                    captureButton2 = null;
                }
                indicatorView = v.findViewById(R.id.cv_indicator_view_camera_activity);
                if (null == indicatorView) {
                    break indicatorSetup;
                }
                Indicator indicator;
                indicator = IndicatorManager.getInstance().getIndicator();
                if (null == indicator) {
                    break indicatorSetup;
                }
                // Reached only when both the indicator view and an indicator from the manager
                // exist.
                indicator.activate();
            } catch (Exception e) {
                e.printStackTrace();
                break indicatorSetup;
            }
        }
        pictureImage = (ImageView) v.findViewById(R.id.im_show_picture_camera_layout);

        zoomSeekBar = v.findViewById(R.id.bar_camera_zoom_camera_layout);
        focusView = v.findViewById(R.id.fv_focus_view_camera_layout);
        zoomRatioText = (TextView) v.findViewById(R.id.tv_zoom_ratios_camera_layout);
        videoTimeText = v.findViewById(R.id.tv_show_video_time_camera_layout);
        backButton = v.findViewById(R.id.im_back_camera_view);
        cancelButton = v.findViewById(R.id.btn_cancel_button_camera_view);
        confirmButton = v.findViewById(R.id.btn_confirm_button_camera_view);



        cameraHelper = new CameraVideoPlayer(previewSurface);

        SurfaceHolder holder = previewSurface.getHolder();
        // This type is required for camera preview on older Android versions and is ignored on
        // newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Once registered, surfaceCreated hands the surface to the controller each time it is
        // created.
        holder.addCallback(this);


        backButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

        gestureLayout.setGestureListen(gestureListener);

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The zoom label stays visible for 500 ms after the user releases the bar.
                postDelayed(hideZoomTextTask, 500);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // VerticalSeekBar.setProgress does not call this listener, so updateZoomRatio
                // moving the bar never feeds back into the controller.
                cameraController.zoomOut(progress);
            }
        });

        // isReady returns the controller's startCapture result to the button; a long press
        // refreshes the controller's view and releasing it stops recording.
        CaptureButton.CaptureListener captureListener = new CaptureButton.CaptureListener() {

            @Override
            public boolean isReady() {
                Log.e("CaptureButton", "onClickListen: ");
                return cameraController.startCapture();
            }

            @Override
            public void onLongPressStart() {
                cameraController.refreshView();
            }

            @Override
            public void onLongPressEnd() {
                cameraController.stopRecord();
            }
        };
        captureButton.setViewListen(captureListener);
        CaptureButton captureButton2 = this.captureButton2;
        if (captureButton2 != null) {
            captureButton2.setViewListen(captureListener);
        }
    }


    /**
     * 点击指定位置调整焦点
     */
    @Override
    public void focusAt(float x, float y) {

        // The tap point is clamped so the whole marker stays inside this view. For example, with a
        // 120 px marker and x = 20, x becomes 60 and the marker's left edge lands at 0. The
        // vertical clamp also uses the marker's width.
        focusView.setVisibility(VISIBLE);
        if (x < focusView.getWidth() / 2) {
            x = focusView.getWidth() / 2;
        }
        if (x > getMeasuredWidth() - focusView.getWidth() / 2) {
            x = getMeasuredWidth() - focusView.getWidth() / 2;
        }
        if (y < focusView.getWidth() / 2) {
            y = focusView.getWidth() / 2;
        }
        if (y > getMeasuredHeight() - focusView.getWidth() / 2) {
            y = getMeasuredHeight() - focusView.getWidth() / 2;
        }
        focusView.setX(x - focusView.getWidth() / 2);
        focusView.setY(y - focusView.getHeight() / 2);

        // Shrinks the marker from full size to 80% over 500 ms as tap feedback.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(focusView, "scaleX", 1, 0.8f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(focusView, "scaleY", 1, 0.8f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animatorX, animatorY);
        animSet.setDuration(500);
        animSet.start();

    }

    // 重置聚焦图标
    private void resetFocus() {
        // Hides the marker and restores its neutral white colour, ready for the next tap.
        focusView.setVisibility(INVISIBLE);
        focusView.setColor(Color.WHITE);
    }

    /**
     * 更新变焦提示
     */
    @Override
    public void updateZoomRatio(float ratio, int progress, int maxProgress) {
        // Moves the bar without triggering its listener; the label is hidden again by
        // hideZoomTextTask.
        zoomSeekBar.setProgress(progress);
        zoomRatioText.setVisibility(VISIBLE);
        zoomRatioText.setText(formatZoomRatio(ratio));
    }

    /**
     * Formats to one decimal and appends ".0" when the result has no decimal point, so a whole
     * value rendered as "2" is shown as "2.0 x".
     */
    private String formatZoomRatio(float ratio) {
        String formatted = FileExtensionUtils.formatDecimal(ratio, 1, false);
        if (!formatted.contains(".")) {
            formatted += ".0";
        }
        return formatted + " x";
    }

    /**
     * 显示最高的变焦值
     */
    @Override
    public void setMaxZoomRatio(float maxZoomRatio) {
        // The max-zoom label is looked up by id on each call rather than held in a field.
        TextView tv = findViewById(R.id.tv_camera_max_zoom_camera_layout);
        tv.setText(formatZoomRatio(maxZoomRatio));
    }

    @Override
    public void setSurfaceViewSize(Camera.Size previewSize) {
        CameraHelper.fitSurfaceView(previewSurface, previewSize);
    }

    @Override
    public Point getSurfaceViewSize() {
        // Measured size is 0 before the first layout pass; the full display size is used in that
        // case.
        int width = previewSurface.getMeasuredWidth();
        int height = previewSurface.getMeasuredHeight();
        if (0 == width || 0 == height) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        return new Point(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Only creation is handled; surfaceChanged and surfaceDestroyed do nothing, and the camera
        // is paused from onDetachedFromWindow instead.
        cameraController.setSurfaceView(previewSurface);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * 设置聚焦图标颜色
     */
    @Override
    public void setFocusColor(int focusState) {
        // Code 1 cancels any pending reset and clears the marker at once. Code 2 colours it teal
        // and any other code colours it red; either colour is then cleared after 500 ms.
        if (focusState == 1) {
            removeCallbacks(resetFocusTask);
            resetFocus();
            return;
        }
        int color = focusState == 2 ? 0xFF1CBBB4 : 0xFFFA5A5A;
        focusView.setColor(color);
        postDelayed(resetFocusTask, 500);
    }


    @Override
    protected void onDetachedFromWindow() {

        // Pending UI tasks are cancelled and applied at once before the camera is paused, so
        // nothing fires after detachment.
        resetTasks();
        cameraController.pause();
        super.onDetachedFromWindow();
    }

    /**
     * 重置异步任务
     */
    private void resetTasks() {
        // Removes pending copies first, then runs both tasks synchronously, so the marker and zoom
        // label end up hidden right away. The recording tasks are not touched here.
        removeCallbacks(resetFocusTask);
        removeCallbacks(hideZoomTextTask);

        resetFocusTask.run();
        hideZoomTextTask.run();
    }

    private final ContextTask resetFocusTask = new ContextTask(null) {
        @Override
        public void run_try(Context threadObj) {
            setContext(MzCameraView.this.getContext());
            resetFocus();
        }
    };
    private final ContextTask hideZoomTextTask = new ContextTask(null) {
        @Override
        public void execute() {
            setContext(MzCameraView.this.getContext());
            zoomRatioText.setVisibility(INVISIBLE);
        }
    };

    public void setCameraListen(CameraListener l) {
        cameraController.setListener(l);
    }

    /**
     * A single listener is dispatched by view id for the back, cancel and confirm buttons.
     */
    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.im_back_camera_view) {
                RunLogger.log("拍照界面 点击界面返回");
                cameraController.onBackPressed();
            } else if (id == R.id.btn_cancel_button_camera_view) {
                RunLogger.log("拍照预览界面 点击取消");
                cameraController.reset();
            } else if (id == R.id.btn_confirm_button_camera_view) {
                RunLogger.log("拍照预览界面 点击保存");
                // The confirm button disables itself before delivering so a second tap cannot
                // deliver the result twice.
                v.setEnabled(false);
                cameraController.deliverResult();
            }
        }
    };

    @Override
    public void setState(int state) {
        // Each case sets the visibility of every control it cares about; controls a case does not
        // mention keep their previous state.
        switch (state) {
            // Shows the captured picture with cancel and confirm sliding in, and hides every
            // capture, zoom, focus and back control.
            case 1:
                resetTasks();
                videoTimeText.setVisibility(GONE);
                zoomLayout.setVisibility(INVISIBLE);
                focusView.setVisibility(INVISIBLE);
                captureButton.setVisibility(INVISIBLE);
                if (null != captureButton2) {
                    captureButton2.setVisibility(INVISIBLE);
                }
                backButton.setVisibility(GONE);
                gestureLayout.setVisibility(GONE);
                pictureImage.setVisibility(VISIBLE);
                cancelButton.setVisibility(VISIBLE);
                confirmButton.setVisibility(VISIBLE);
                animateButtons();
                break;
            // Resets the clock to "00:00" and shows it while hiding other controls; the capture
            // buttons are left as they are so the press in progress keeps its button.
            case 2:
                resetTasks();
                videoTimeText.setText("00:00");
                gestureLayout.setVisibility(GONE);
                backButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                confirmButton.setVisibility(GONE);
                focusView.setVisibility(INVISIBLE);
                zoomLayout.setVisibility(INVISIBLE);
                videoTimeText.setVisibility(VISIBLE);
                break;
            // Returns to live preview: the capture, zoom, back and gesture controls are visible,
            // and the picture and cancel/confirm are gone.
            case 0:
                videoTimeText.setVisibility(GONE);
                focusView.setVisibility(INVISIBLE);
                cancelButton.setVisibility(GONE);
                confirmButton.setVisibility(GONE);
                pictureImage.setVisibility(GONE);
                zoomLayout.setVisibility(VISIBLE);
                captureButton.setVisibility(VISIBLE);
                if (null != captureButton2) {
                    captureButton2.setVisibility(VISIBLE);
                }
                backButton.setVisibility(VISIBLE);
                gestureLayout.setVisibility(VISIBLE);
                break;
            // Hides the capture controls and clock and animates cancel/confirm without changing
            // their visibility; showControls makes them visible.
            case 3:
                backButton.setVisibility(GONE);
                focusView.setVisibility(INVISIBLE);
                zoomLayout.setVisibility(INVISIBLE);
                gestureLayout.setVisibility(GONE);
                captureButton.setVisibility(INVISIBLE);
                if (null != captureButton2) {
                    captureButton2.setVisibility(INVISIBLE);
                }
                videoTimeText.setVisibility(GONE);
                animateButtons();
                break;
            default:
                break;
        }
    }

    /**
     * 对按键进行动画
     */
    private void animateButtons() {
        // Both buttons ignore taps until the slide finishes and onAnimationEnd restores them.
        confirmButton.setClickable(false);
        cancelButton.setClickable(false);
        // Animates from 80 dp in pixels down to 0, for example 240 px at density 3. Cancel starts
        // shifted right and confirm left, and both slide to their layout positions over 200 ms.
        ValueAnimator animator = ValueAnimator.ofInt((int) (80 * getResources().getDisplayMetrics().density), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currValue = (int) animation.getAnimatedValue();
                cancelButton.setTranslationX(currValue);
                confirmButton.setTranslationX(-currValue);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                confirmButton.setClickable(true);
                cancelButton.setClickable(true);
            }
        });
        animator.setDuration(200).start();
    }

    // 便于计算录制时长
    private boolean stopped = false;

    /**
     * 更新录制视频的时间
     */
    private final ContextTask timeUpdateTask = new ContextTask(null) {
        // Reposts itself every 100 ms until stopRecording sets stopped, which also ends a tick
        // already running.
        @Override
        public void execute() {
            setContext(MzCameraView.this.getContext());
            if (!stopped) {
                updateVideoTime();
                postDelayed(timeUpdateTask, 100);
            }
        }
    };


    /**
     * 显示录制视频的时间
     */
    private void updateVideoTime() {
        // Elapsed time is clamped at 0 so a clock step backwards never shows a negative value.
        long duration = Math.max(0, System.currentTimeMillis() - captureStartTime);

        String time;
        // Whole seconds are shown as "00:SS" with a leading zero below 10. For example, 7400 ms
        // gives "00:07" and 12000 ms gives "00:12"; minutes are never shown.
        int captureTime = (int) (duration / 1000);

        if (captureTime >= 10) {
            time = "00:" + Integer.toString(captureTime);
        } else {
            time = "00:0" + Integer.toString(captureTime);
        }
        videoTimeText.setText(time);

        // Once 15 s have elapsed, each tick asks the controller to stop recording.
        if(duration >= 1000 * 15){
            cameraController.stopRecord();
        }
    }


    /**
     * 开启录制
     */
    @Override
    public void startRecording() {
        // The real start is delayed 400 ms. If recording stops first, the task is removed, the
        // start time stays -1, and isRecordingTooShort reports too short.
        captureStartTime = -1;
        postDelayed(startRecordingTask, 400);
    }

    private final ContextTask startRecordingTask = new ContextTask(null) {
        @Override
        public void execute() {
            setContext(MzCameraView.this.getContext());
            // The start time is stored before updateVideoTime so the first display reads "00:00".
            captureStartTime = System.currentTimeMillis();
            captureButton.startProgressAnimation();
            if (null != captureButton2) {
                captureButton2.startProgressAnimation();
            }
            updateVideoTime();
            // stopped is cleared before the tick loop is posted; otherwise the first tick would
            // exit without reposting.
            stopped = false;
            postDelayed(timeUpdateTask, 100);
            // Drops any other queued copy of this task so the clock cannot be started twice.
            removeCallbacks(startRecordingTask);
        }
    };

    /**
     * 结束录制
     */
    @Override
    public void stopRecording() {
        // Cancels both a pending start and the next tick.
        removeCallbacks(startRecordingTask);
        removeCallbacks(timeUpdateTask);

        captureButton.reset();
        if (null != captureButton2) {
            captureButton2.reset();
        }
        // Setting stopped also stops a tick already in progress from reposting.
        stopped = true;
    }
    /**
     * Measures from the stored start to the moment of the call, so 1200 ms gives true and 2000 ms
     * gives false.
     */
    @Override
    public boolean isRecordingTooShort() {
        if (captureStartTime == -1) {
            return true;
        }
        long time = System.currentTimeMillis() - captureStartTime;
        return time < 1500;
    }


    private GestureLayout.GestureListener gestureListener = new GestureLayout.GestureListener() {
        @Override
        public void onTouchFocus(MotionEvent event) {
            cameraController.focusAt(event.getX(), event.getY());
        }

        @Override
        public void onZoom(float scale) {
            // Pinch scale is turned into an integer percentage, for example 1.25 becomes 125,
            // before reaching the controller.
            cameraController.zoomIn((int) (scale * 100));
        }

        @Override
        public void onGestureEnd() {
            // The zoom label stays visible for 500 ms after the gesture ends, matching the seek
            // bar's behaviour.
            postDelayed(hideZoomTextTask, 500);
        }
    };

    /**
     * Returns the result of the controller's onBackPressed, so calling this also runs that back
     * handling rather than only querying.
     */
    public boolean isCameraBusy() {
        return cameraController.onBackPressed();
    }

    /**
     * Order: cancel the UI tasks and the clock loop, stop video playback on the shared surface,
     * then release the camera.
     */
    public void release() {
        resetTasks();
        removeCallbacks(timeUpdateTask);
        cameraHelper.stopPlayback();
        cameraController.release();
    }

    public void restartPreview() {
        cameraController.startPreview();
    }

    public void showControls() {
        confirmButton.setVisibility(VISIBLE);
        cancelButton.setVisibility(VISIBLE);
    }

    /**
     * The preview is restarted right after switching so the new camera's frames appear.
     */
    public void switchCamera() {
        cameraController.getCamera().switchCamera();
        cameraController.startPreview();
    }

    /**
     * Callback set handed to the controller through setCameraListen; this view never calls it
     * directly.
     */
    public interface CameraListener {
        void onPictureTaken(byte[] pictureData, Bitmap bitmap);

        void onVideoSaved(String path);

        void onModeChanged(int mode);

        String getVideoPath();

        void onExit();
    }

    @Override
    public void startPreview() {
        // Only stops video playback on the shared surface; the camera preview itself is restarted
        // through restartPreview.
        cameraHelper.stopPlayback();
    }

    @Override
    public void showFilePath(String path) {
        cameraHelper.playVideo(path);
    }

    @Override
    public void showPicture(Bitmap bitmap) {
        // Re-applies the activity's current requested orientation before showing the bitmap. This
        // needs setContext to have been called.
        activity.setRequestedOrientation(activity.getRequestedOrientation());
        Log.e("showPicture", "showPicture: ");
        pictureImage.setImageBitmap(bitmap);
    }

}
