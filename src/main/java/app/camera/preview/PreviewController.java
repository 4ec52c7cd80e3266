/*
 * Drives the camera screen as a state machine over a CameraController, an OrientationHelper and
 * the CameraViewControl view. setState is the single transition point: it records the state,
 * updates the view, notifies the listener, then runs the state's action (resume preview, show
 * picture, start recording or show the video path). Capture and recording callbacks feed back into
 * setState with states 1 and 3, and reset and onBackPressed return to 0. Orientation callbacks
 * rotate the camera and, when stable in state 0, trigger a centre auto-focus. setListener must
 * come before startPreview, since setState calls the listener without a null check.
 */
package app.camera.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import app.camera.CameraController;
import app.camera.OrientationHelper;

import com.lorvetec.camera.view.CameraViewControl;
import com.lorvetec.camera.view.MzCameraView;

import com.calvira.dradavo.error.ContextTask;

public class PreviewController implements OrientationHelper.OrientationCallback,
        CameraController.ZoomListener {
    private Context context;
    private CameraViewControl view;
    private CameraController camera;
    private OrientationHelper focusTimer;

    private MzCameraView.CameraListener listener;

    // 0: shooting, 1: picture result, 2: recording video, 3: video result
    private int state = -1;

    /**
     * Creates and attaches its own CameraController and registers this object for orientation and
     * zoom callbacks; the camera is opened only in startPreview.
     */
    public PreviewController(Context context, CameraViewControl view) {
        this.context = context;
        this.view = view;
        this.camera = new CameraController();
        camera.attach(this.context);

        focusTimer = new OrientationHelper(context);
        focusTimer.setCallback(this);
        camera.setZoomListener(this);
    }

    /**
     * From a video result, restarts the view preview and deletes the recorded file before
     * returning to shooting. A picture result just goes to state 0, which resumes the camera
     * preview.
     */
    public void reset() {
        if (state == 3) {
            view.startPreview();
            camera.deleteOutputFile();
        }
        setState(0, null);
    }

    /**
     * 确认
     */
    public void deliverResult() {
        // Runs on the AsyncTask thread pool, so state is read when the task runs and the listener
        // callbacks arrive off the main thread. In states other than 1 and 3 nothing is delivered.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new ContextTask(context) {
            @Override
            public void run_try(Context context) throws Exception {
                if (listener != null) {
                    if (state == 1) {
                        byte[] image = camera.getPictureData();
                        Bitmap bitmap = camera.getPhoto();
                        listener.onPictureTaken(image, bitmap);
                        listener.onExit();
                    } else if (state == 3) {
                        String path = camera.getOutputPath();
                        listener.onVideoSaved(path);
                        listener.onExit();
                    }
                }
            }
        });
    }

    /**
     * Stops orientation updates, then the preview, before releasing the camera.
     */
    public void release() {
        focusTimer.stop();

        camera.stopPreview();

        camera.releaseCamera();
    }

    /**
     * 预览相机
     */
    public void startPreview() {
        // The context must be an Activity for this cast.
        focusTimer.start((Activity) context);

        camera.openCamera();

        //选择最合适的尺寸
        Point point = view.getSurfaceViewSize();
        // configureSizes picks the camera size from the view's measured size, and the view is then
        // resized to match it.
        Camera.Size size = camera.configureSizes(point.x, point.y);
        view.setSurfaceViewSize(size);

        view.setMaxZoomRatio(camera.getZoomMagnification());

        // State 0 also starts the camera preview through resumePreview.
        setState(0, null);
    }

    public void resumePreview() {
        camera.startPreview(context);
        focusTimer.reset();
    }

    public void stopRecord() {
        // A clip the view reports as too short is stopped with true and the controller goes
        // straight back to shooting. Otherwise state 3 is set later by recordCallback once a
        // non-empty path arrives.
        if (view.isRecordingTooShort()) {
            Log.e("stopRecord", "isShort");
            camera.stopRecording(true, recordCallback);
            view.stopRecording();
            setState(0, null);
            return;
        }

        camera.stopRecording(false, recordCallback);
        view.stopRecording();
    }

    public boolean startCapture() {
        // Returns what takePicture reports; the callback moves to state 1 with the returned
        // bitmap.
        return camera.takePicture(context, new CameraController.PhotoCallback() {
            @Override
            public void onPhotoTaken(byte[] data, Bitmap image, boolean success) {
                setState(1, image);
            }
        });
    }

    /**
     * Starts recording to the listener's video path through state 2; without a listener nothing
     * happens.
     */
    public void refreshView() {
        if (listener == null)
            return;

        setState(2, listener.getVideoPath());
    }

    /**
     * param must match the state: a Bitmap for 1, a String path for 2 and 3, and it is ignored for
     * 0. A wrong type fails the cast. The view and listener are updated before the state's action
     * runs.
     */
    public void setState(int state, Object param) {
        this.state = state;
        view.setState(state);
        listener.onModeChanged(state);
        Log.e("setState", "" + state);
        switch (state) {
            case 0:
                resumePreview();
                break;

            case 1:
                Bitmap image = (Bitmap) param;
                view.showPicture(image);
                break;

            case 3:
                String path = (String) param;
                view.showFilePath(path);
                break;
            case 2:
                String recordingPath = (String) param;
                camera.startRecording(recordingPath);
                view.startRecording();
                break;
        }
    }

    public void pause() {
        camera.onPause();
        focusTimer.stop();
    }

    public CameraController getCamera() {
        return camera;
    }

    /**
     * Passes diff to zoomBy. On success it sets the helper's suppression deadline 1.5 s ahead;
     * otherwise it shows a toast that zoom is unsupported.
     */
    public void zoomIn(int diff) {
        view.setFocusColor(1);
        if (!camera.zoomBy(diff)) {
            Toast.makeText(context, "当前相机不支持变焦", Toast.LENGTH_LONG).show();
        } else {
            focusTimer.setSuppressUntil(System.currentTimeMillis() + 1500);
        }
    }

    /**
     * Same as zoomIn, but calls zoomTo with diff.
     */
    public void zoomOut(int diff) {
        view.setFocusColor(1);
        if (!camera.zoomTo(diff)) {
            Toast.makeText(context, "当前相机不支持变焦", Toast.LENGTH_LONG).show();
        } else {
            focusTimer.setSuppressUntil(System.currentTimeMillis() + 1500);
        }
    }

    @Override
    public void onRotationChanged(int rotation) {
        camera.setDisplayOrientation(rotation);
    }

    /**
     * Always consumes the back press: result states go back to shooting, and other states exit
     * through the listener.
     */
    public boolean onBackPressed() {
        if (state == 1 ||
                state == 3) {
            reset();
        } else if (listener != null) {
            listener.onExit();
        }

        return true;
    }

    public void setListener(MzCameraView.CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int mOrientation) {
        camera.updateRotation(mOrientation);
    }

    @Override
    public void onStable() {
        // Centre focus runs only while shooting, using integer halves of the screen; for example,
        // 1080x2340 gives (540, 1170). Focus colour 2 marks success and 3 failure.
        if (state == 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float x = dm.widthPixels / 2;
            float y = dm.heightPixels / 2;

            camera.focusAt(
                    context, x, y,
                    new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera) {
                            view.setFocusColor(b ? 2 : 3);
                        }
                    });

            view.focusAt(x, y);
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        camera.setSurfaceView(surfaceView);
    }

    public void focusAt(float x, float y) {
        view.focusAt(x, y);
        // Tap focus sets the helper's suppression deadline 5 s ahead, longer than the 1.5 s used
        // by zoom.
        focusTimer.setSuppressUntil(System.currentTimeMillis() + 5000);

        camera.focusAt(
                context,
                x, y,
                new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                        view.setFocusColor(b ? 2 : 3);
                    }
                }
        );
    }

    @Override
    public void onZoomChanged(float ratio, int measuredWidth, int measuredHeight) {
        view.updateZoomRatio(ratio, measuredWidth, measuredHeight);
    }

    /**
     * An empty or null path leaves the state unchanged; otherwise the video result is shown with
     * that path.
     */
    private CameraController.StopCallback recordCallback = new CameraController.StopCallback() {
        @Override
        public void onStopped(String path, Bitmap preview) {
            if (!TextUtils.isEmpty(path)) {
                setState(3, path);
            }
        }
    };
}
