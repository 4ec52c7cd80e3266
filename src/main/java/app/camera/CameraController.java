/*
 * Drives one Android camera through the legacy Camera API: opening it, previewing on a
 * SurfaceView, zoom, tap-to-focus, JPEG capture and MP4 recording through MediaRecorder. The back
 * camera is the default, and switchCamera toggles to the front one; each choice is mirrored into
 * AppSettings under "SELECTED_CAMERA". The stored device rotation and display orientation feed
 * three angle calculations, which set the JPEG rotation, the preview display orientation and the
 * video orientation hint. A working order is openCamera, setSurfaceView (which starts the
 * preview), configureSizes, then takePicture or startRecording and stopRecording; releaseCamera or
 * onPause frees the camera. The previewing flag decides whether rotation and orientation changes
 * reach the live camera at once or wait for the next preview start.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.camera.media.CameraHelper;
import app.camera.media.FileUtils;
import app.camera.media.VideoConfig;
import com.calvira.dradavo.common.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Deprecation warnings are silenced because the class is built on android.hardware.Camera.
 */
@SuppressWarnings("deprecation")
public class CameraController {
    /** Video bit rate in baseline mode. */
    private static final int BIT_RATE_BASELINE = 400000;
    /** Video bit rate in regular mode. */
    private static final int BIT_RATE = 1600000;
    /**
     * Shared by every instance and read only when configureSizes applies parameters, so a change
     * takes effect at the next configureSizes call; Camera.Parameters expects 1 to 100.
     */
    public static int jpegQuality = 100;

    /**
     * Raw JPEG bytes of the last capture, stored before any decoding; they stay until the next
     * capture replaces them.
     */
    private byte[] pictureData;

    /**
     * Called by stopRecording with a null path when the recording was cancelled; this class passes
     * null as the thumbnail in both of its calls.
     */
    public interface StopCallback {
        void onStopped(String videoPath, Bitmap thumbnail);
    }

    public interface ZoomListener {
        /**
         * 当相机的缩放倍数改变时触发
         * @param magnification，当前的放大倍数 1~MaxZoom+1
         * @param curZoom，相机当前的缩放系数
         * @param maxZoom，相机支持的最大缩放系数
         */
        void onZoomChanged(float magnification, int curZoom, int maxZoom);
    }

    /**
     * This class passes true as the success flag in every call it makes.
     */
    public interface PhotoCallback {
        /**
         * 当成功拍摄到照片时触发的回调
         * @param data，照片的数据
         * @param success，照片数据是否有效
         */
        void onPhotoTaken(byte[] data, Bitmap photo, boolean succcess);
    }

    private ZoomListener zoomListener;
    /**
     * Refreshed by openCamera; the orientation calculations read its facing and orientation, so
     * their results fit the camera only after openCamera has run.
     */
    public Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private SurfaceView surfaceView;
    /**
     * Each id stays -1 until findCameraIds sees a camera facing that way; if several cameras share
     * a facing, the highest index wins.
     */
    private int backCameraId = -1;
    private int frontCameraId = -1;
    private int selectedCameraId = -1; // selected one between the above two
    private Camera camera;
    /**
     * Set in openCamera from smooth-zoom support; zoomTo does nothing while it is false.
     */
    private boolean zoomSupported = false;
    /**
     * -1 means not yet computed; getZoomMagnification fills it from the largest zoom ratio divided
     * by 100, and zoomTo reads it to compute the reported magnification.
     */
    private float maxZoomFactor = -1f;
    /**
     * Screen rotation in degrees from setDisplayOrientation; it drives both the preview display
     * orientation and the recording orientation hint.
     */
    private int displayOrientation = 0;
    private int targetWidth;
    private int targetHeight;
    /**
     * Device rotation in degrees from updateRotation; it drives the JPEG rotation set in
     * parameters.
     */
    private int rotation = 0; // current orientation of device
    /**
     * True from startPreview until stopPreview or prepareForRecording; while false, rotation and
     * orientation setters only store their values.
     */
    private boolean previewing = false;
    private Bitmap photo;
    private MediaRecorder recorder;
    private String outputPath;
    /**
     * Set only after recorder.start succeeds; stopRecording returns at once while it is false.
     */
    private boolean recording;


    /**
     * Scans the cameras and picks the back camera without opening it, so openCamera must run
     * before any method that touches the camera.
     */
    public CameraController() {
        findCameraIds();
        selectedCameraId = backCameraId;
        AppSettings.getInstance().setString("SELECTED_CAMERA", "CAMERA_POST_POSITION");
    }

    /**
     * Front camera: a fixed table maps 0 to 270, 90 to 180, 180 to 90 and 270 to 0, and any other
     * value keeps (sensor orientation + rotation) % 360. Back camera: (rotation + 90) % 360, so a
     * rotation of 270 gives 0. The result goes to Parameters.setRotation, which sets the rotation
     * of the captured JPEG.
     */
    private int calculateCameraRotation(int rotation) {
        Log.e("calcCameraRotation", rotation + "");
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { //前置
            int lr = (cameraInfo.orientation + rotation) % 360;
            if (rotation == 0) {
                lr = 270;
            } else if (rotation == 90) {
                lr = 180;
            } else if (rotation == 270) {
                lr = 0;
            } else if (rotation == 180) {
                lr = 90;
            }

            Log.e("calcCameraRotation", lr + "    " + "CAMERA_FACING_FRONT");
            return lr;
        }
        //后置
        int backResult = (rotation + 90) % 360;
        Log.e("calcCameraRotation", backResult + "");
        return backResult;

    }

    /**
     * Back camera with sensor 90: screen 0 gives 90 and screen 90 gives 0; adding 360 keeps the
     * value non-negative before the modulo. Front camera with sensor 270: screen 90 gives (360) %
     * 360 = 0, and the mirror step leaves 0.
     */
    private int calculateDisplayOrientation(int screenOrientationDegrees) {
        Log.e("calcDisplayOrientation", screenOrientationDegrees + "   " + cameraInfo.orientation);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (cameraInfo.orientation + screenOrientationDegrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
            Log.e("calcDisplayOrientation", result + "    " + "CAMERA_FACING_FRONT");
            return result;
        } else { // back-facing
            int result = (cameraInfo.orientation - screenOrientationDegrees + 360) % 360;
            Log.e("calcDisplayOrientation", result + "");
            return result;
        }
    }

    /**
     * Uses the same arithmetic as calculateDisplayOrientation, plus extra logging; for a front
     * camera with sensor 270 and screen 0 it gives 270, then 360 - 270 = 90. The result becomes
     * MediaRecorder's orientation hint, which accepts 0, 90, 180 or 270.
     */
    private int calculateVideoOrientation(int screenOrientationDegrees) {
        Log.e("calcDisplayOrientationv", "mRotation   " + rotation);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.e("calcDisplayOrientationv", screenOrientationDegrees + "   " + cameraInfo.orientation);
            int result = (cameraInfo.orientation + screenOrientationDegrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
            Log.e("calcDisplayOrientationv", "degrees1   " + result);
            return result;
        } else { // back-facing
            Log.e("calcDisplayOrientationv", screenOrientationDegrees + "   " + cameraInfo.orientation);
            int result = (cameraInfo.orientation - screenOrientationDegrees + 360) % 360;
            Log.e("calcDisplayOrientationv", "degrees2   " + result);
            return result;
        }
    }

    /**
     * Find camera ids for back- and front-facing cameras If no cameras are
     * present both ids are set to -1
     */
    private void findCameraIds() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids run from 0 to numCameras - 1, and the same info object is refilled for each
        // id.
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            switch (info.facing) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    backCameraId = i;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    frontCameraId = i;
                    break;
            }
        }
    }
    /**
     * Releases the camera resources.
     */
    public void releaseCamera() {
        // Nulling the field lets the null checks in startPreview, takePicture and focusAt detect a
        // closed camera; an active recorder is not stopped here.
        if (camera != null) {
            camera.release(); // release the camera for other applications
            camera = null;
        }
    }

    


    /**
     * Bits per second: 400000 when VideoConfig asks for a low rate, otherwise 1600000.
     */
    private int getVideoBitRate() {
        return VideoConfig.useLowBitRate() ? BIT_RATE_BASELINE : BIT_RATE;
    }

    /**
     * Lists all sizes which camera can handle when taking a picture. Sizes are
     * sorted in descending order (starting from the largest size).
     */
    private List<Camera.Size> listPictureSizes() {
        List<Camera.Size> result = new ArrayList<Camera.Size>();
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // Sorts the list returned by the parameters in place, largest area first; area2 - area1
        // stays within int range for camera sizes.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                int area1 = size1.width * size1.height;
                int area2 = size2.width * size2.height;
                return area2 - area1; // descending order
            }
        });
        // Keeps sizes between 2,000,000 pixels and CameraHelper.maxArea: 1920x1080 (2,073,600)
        // passes while 1280x720 (921,600) is dropped. With no fallback, the result can be empty.
        for (Camera.Size s : sizes) {
            int pixels = s.width * s.height;
            if (pixels <= CameraHelper.maxArea && pixels >= 2000000) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Lists all sizes that avaiable in camera api for previewing images. List
     * is filtered to remove any too small frame sizes. In case all options
     * would be filtered, all available options are returned.
     */
    private List<Camera.Size> listPreviewSizes() {
        List<Camera.Size> result = new ArrayList<Camera.Size>();
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> rawSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size s : rawSizes) {
            // Skips frames under 250,000 pixels: 640x480 (307,200) is kept and 480x320 (153,600)
            // is dropped.
            if ((s.width * s.height) < 250000) {
                continue;
            }
            result.add(s);
        }
        if (result.isEmpty()) {
            return rawSizes;
        }
        return result;
    }

    
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            try {
                // Detaches the surface holder from the camera; a failure is only logged, and
                // previewing is cleared either way.
                camera.setPreviewDisplay(null);
            } catch (IOException e) {

                e.printStackTrace();
            }
            previewing = false;
        }
    }

    /**
     * 得到相机支持的缩放倍数集合，比如 100，  150， ....  6000这种放大倍数
     * @return
     */
    public List<Integer> getZoomRatios() {
        // Returns null when zoom is unsupported, which getZoomMagnification treats as no extra
        // zoom; an open camera is required.
        List<Integer> zoomRatios = null;
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            zoomRatios = parameters.getZoomRatios();
        }
        return zoomRatios;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public byte[] getPictureData() {
        return pictureData;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isSmoothZoomUnsupported() {
        // Requires an open camera, because it reads the live parameters.
        return camera.getParameters().isSmoothZoomSupported() == false;
    }


    public void openCamera() {
        // Releases any camera held earlier, so this object never owns two; the camera info is then
        // fetched for the new id so the orientation calculations match it. The preview is not
        // started here.
        releaseCamera();
        camera = Camera.open(selectedCameraId);
        Camera.getCameraInfo(selectedCameraId, cameraInfo);
        zoomSupported = !isSmoothZoomUnsupported();
    }

    
	 /**
	  * Any selection other than the front camera moves to the front one. Steps: stop the preview,
	  * release, reopen, attach the surface, then setSurfaceView, which applies rotation and
	  * display orientation and starts the preview; the final startPreview follows. An open camera
	  * and a stored surface view are both required.
	  */
	 public void switchCamera() {
        if (selectedCameraId == frontCameraId) {
            selectedCameraId = backCameraId;
            AppSettings.getInstance().setString("SELECTED_CAMERA", "CAMERA_POST_POSITION");
        } else {
            selectedCameraId = frontCameraId;
            AppSettings.getInstance().setString("SELECTED_CAMERA", "CAMERA_FRONT_POSITION");
        }
        camera.stopPreview();
        camera.release();
        openCamera();
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        setSurfaceView(surfaceView);
        camera.startPreview();
        
    }

    /**
     * 通知相机旋转了,更新相机的成像方向
     * @param deg，用户旋转的角度， 0，90，180,270
     */
    public void updateRotation(int deg) {
        // The new value is kept even when no preview is running, so the next startPreview or
        // configureSizes uses it; while previewing, it is also pushed to the camera right away.
        rotation = deg;
        synchronized (this) {
            if (previewing) {
                Camera.Parameters mParams = camera.getParameters();
                int rot = calculateCameraRotation(rotation);
                mParams.setRotation(rot);
                camera.setParameters(mParams);
            }
        }
    }

    public void setZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    /**
     * Relative zoom step; clamping happens in zoomTo, so with current 28, offset 5 and max 30 the
     * result is 30.
     */
    public boolean zoomBy(int offset) {
        Camera.Parameters parameters = camera.getParameters();
        int currentZoom = parameters.getZoom();
        int newValue = currentZoom + offset;
        return zoomTo(newValue);
    }

    
    /**
     * Stores the view and starts the preview, which happens only when a camera is already open.
     */
    public void setSurfaceView(final SurfaceView previewView) {
        surfaceView = previewView;
        startPreview(surfaceView.getContext());
    }
    /**
     * Screen size in pixels of the default display, used to scale tap coordinates for focusing.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);

        return dm;
    }

    /**
     * Order inside the lock: JPEG rotation, preview display orientation, surface holder, then
     * start. The lock is the same one used by updateRotation and setDisplayOrientation, so their
     * previewing checks never interleave with this sequence.
     */
    public void startPreview(Context context) {
        Log.e("doStartPreview", "doStartPreview: ");
        if (camera == null || surfaceView == null) {
            return;
        }
        synchronized (this) {
            Camera.Parameters mParams = camera.getParameters();
            int rot = calculateCameraRotation(rotation);
            Log.e("doStartPreview", "rotations: " + rot);
            mParams.setRotation(rot);
            camera.setParameters(mParams);


            camera.setDisplayOrientation(calculateDisplayOrientation(displayOrientation));
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * The value is cached after the first call. For example, a largest ratio of 400 gives
     * maxZoomFactor 4.0 and a return of 5.0, while no zoom support gives 0 and a return of 1.
     */
    public float getZoomMagnification() {
        if (maxZoomFactor == -1) {
            List<Integer> zoomRatios = getZoomRatios();
            if (zoomRatios==null) {
                maxZoomFactor = 0;
            } else {
                int v = zoomRatios.get(zoomRatios.size() - 1);
                maxZoomFactor = v / (float) 100;
            }
        }
        return maxZoomFactor + 1;
    }

    /**
     * Clamps the request to 0..maxZoom. The magnification passed to the listener is maxZoomFactor
     * * newZoom / maxZoom + 1; with factor 4, zoom 15 and max 30 it is 3.0. The listener runs
     * before setParameters. The return value only reports zoomSupported, since failures are caught
     * and logged.
     */
    public boolean zoomTo(int zoom) {
        if ( !zoomSupported) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        int maxZoom = parameters.getMaxZoom();
        int newZoom = zoom;

        newZoom = Math.min(maxZoom, zoom);
        newZoom = Math.max(newZoom, 0);
        try {
            parameters.setZoom(newZoom);
            if (zoomListener != null) {
                float num = maxZoomFactor * newZoom / maxZoom + 1;
                zoomListener.onZoomChanged(num, newZoom, maxZoom);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 保证指定文件的文件目录存在
     * @param path
     */
    private void ensureParentDir(String path) {
        // The path must contain a parent directory component, because getParentFile is
        // dereferenced without a null check.
        File f = new File(path);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
    }

    /**
     * Deletes the actual output file. This might for example be used to remove
     * unnecessary files when user cancels recording or taking picture session.
     */
    public void deleteOutputFile() {
        // A failed delete is only logged; nothing is thrown to the caller.
        if (!FileUtils.deleteFile(outputPath)) {
            Log.e("TAG", "删除文件失败！");
        }
    }

    public void attach(Context context) {

    }

    /**
     * Compute optimal preview size and picture size for the current surfaceview
     */
    public Camera.Size configureSizes(int width, int height) {

        // The preview is stopped while sizes change and restarted at the end only if it was
        // running.
        if (previewing) {
            camera.stopPreview();
        }

        // Kept for computeInSampleSize, which scales decoded photos toward these dimensions.
        targetWidth = width;
        targetHeight = height;

        List<Camera.Size> pictureSizes = listPictureSizes();
        // The picture size comes from the filtered, largest-first list; the preview size is then
        // chosen as the one closest in aspect ratio to it, so preview framing matches the photo.
        Camera.Size pictureSize = CameraHelper.loadSavedSize(pictureSizes, width, height);


        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = listPreviewSizes();
        Camera.Size previewSize = CameraHelper.findClosestRatio(previewSizes, pictureSize.width, pictureSize.height);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(jpegQuality);
        parameters.setRotation(calculateCameraRotation(rotation));

        camera.setParameters(parameters);
        // Runs after setParameters because it reads the camera's current parameters; run earlier,
        // its focus mode would be overwritten by the parameters set above.
        applyFocusMode(true);
        if (previewing) {
            camera.startPreview();
        }
        // The chosen preview size is returned so the caller can fit its view to it.
        return previewSize;
    }

    /**
     * The degrees are kept for later preview starts and for recording; they reach the camera at
     * once only while previewing.
     */
    public void setDisplayOrientation(int degrees) {
        Log.e("setDisplayOrientation", "setDisplayOrientation: ");
        displayOrientation = degrees;
        synchronized (this) {
            if (previewing) {
                int rot = calculateDisplayOrientation(displayOrientation);
                camera.setDisplayOrientation(rot);
            }
        }
    }

    
    /**
     * Returns false only when no camera is open; otherwise it returns true as soon as the capture
     * is requested, before any picture arrives. The "SensorDirection" preference is copied into
     * "takePictureInfo" at the moment of capture.
     */
    public boolean takePicture(final Context context, final PhotoCallback callback) {
        try {
            if (camera == null) {
                return  false;
            }
            Log.e("CaptureButton", "mCamera == null:");
            String customInfo=AppSettings.getInstance().getPreferenceString("SensorDirection");
            AppSettings.getInstance().setString("takePictureInfo", customInfo);
            Log.e("CaptureButton", "customInfo  "+customInfo);
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera mCamera) {
                    // The raw bytes are kept before decoding, so getPictureData works even if
                    // decoding fails later.
                    pictureData = data;
                    stopPreview();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes a downsampled bitmap to limit memory; the sample factor comes from
                    // the picture size and the configureSizes targets.
                    options.inSampleSize = computeInSampleSize();

                    // Reading EXIF from an InputStream requires API 24, so older devices decode
                    // without rotation correction.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            ExifInterface exif = null;
                            exif = new ExifInterface(bais);
                            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                            double orientation = tag;
                            Matrix m = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                m.setRotate(90);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                m.setRotate(180);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                m.setRotate(270);
                            } else {
                                m.setRotate(0);
                            }
                            photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            // Builds a rotated copy so the bitmap matches the EXIF orientation;
                            // any exception here is logged and the callback is not called.
                            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
                            if (callback != null) {
                                callback.onPhotoTaken(data, photo, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        if (callback != null) {
                            callback.onPhotoTaken(data, photo, true);
                        }
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }



      return true;
    }

    /**
     * An active recording is cancelled, which deletes its output file, and no stop callback is
     * given.
     */
    public void onPause() {
        releaseCamera();
        if (recording) {
            stopRecording(true, null);
        }
    }


    /**
     * Picks a focus mode on a fresh copy of the camera parameters and
     * applies the copy to the camera.
     *
     * @param tryContinuous prefer continuous picture focus when the device supports it
     * @return false if no camera is open
     */
    private boolean applyFocusMode(boolean tryContinuous) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            if (tryContinuous && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {

                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else {
                params.setFocusMode(modes.get(0));
            }
            camera.setParameters(params);
            return true;
        }
        return false;
    }

    /**
     * Focuses the camera on the given screen point.
     */
    public void focusAt(Context context, float x, float y, final Camera.AutoFocusCallback callback) {
        // Only acts while previewing; any running autofocus is cancelled before the new focus area
        // is set.
        if (camera != null && previewing) {
            Camera.Parameters params = camera.getParameters();
            Rect focusRect = calculateFocusRect(x, y, 1, context);
            camera.cancelAutoFocus();
            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                //add a weight 800 to the focus area
                focusAreas.add(new Camera.Area(focusRect, 800));
                params.setFocusAreas(focusAreas);
                try {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(params);
                    // Autofocus starts only after the parameters holding the focus area and AUTO
                    // mode are applied; a failure in either is logged.
                    camera.autoFocus(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //no focus areas supported, invoke the callback immediately
                callback.onAutoFocus(true, camera);
            }
        }
    }

    /**
     * Converts screen coordinates (x and y) to a focus area for the camera,
     * in the camera's -1000..1000 coordinate space.
     *
     * @param x
     * @param y
     * @param coefficient
     * @param context
     * @return Android Rect
     */
    private static Rect calculateFocusRect(float x, float y, float coefficient, Context context) {
        // Maps screen pixels linearly onto -1000..1000 and places a 300-unit square whose top-left
        // corner is clamped. For example, a 1080-pixel-wide screen tapped at x = 540 gives centerX
        // 0 and left -150; a 1920-pixel-tall screen tapped at y = 480 gives centerY -500 and top
        // -650.
        DisplayMetrics metrics = getDisplayMetrics(context);
        final float focusAreaSize = 300;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int centerX = (int) (x / metrics.widthPixels * 2000 - 1000);
        int centerY = (int) (y / metrics.heightPixels * 2000 - 1000);
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);

        RectF rect = new RectF(left, top, left + areaSize, top + areaSize);
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    
	
    private void prepareForRecording() {
        // MediaRecorder needs an open camera, so one is opened here if missing.
        if (camera == null) {
            openCamera();
        }
        Camera.Parameters params = camera.getParameters();

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(params);
        // Cleared so rotation and orientation setters leave the camera alone while MediaRecorder
        // owns it.
        previewing = false;
        // Unlocking hands the camera to MediaRecorder; this must happen before recorder.setCamera.
        camera.unlock();
    }
    public void startRecording(String path) {
        if (camera == null) {
            openCamera();
        }
        camera.setPreviewCallback(null);
        // A second call during recording is ignored; the preview callback is cleared before this
        // check.
        if (recording)	return;
        outputPath = path;
        String customInfo=AppSettings.getInstance().getPreferenceString("SensorDirection");
        AppSettings.getInstance().setString("takeVideoInfo", customInfo);
        // The video size is picked from the camera's supported video sizes to suit the surface
        // view, before the camera is unlocked.
        Camera.Size s = CameraHelper.findPreviewSize(camera.getParameters().getSupportedVideoSizes(), surfaceView);

        prepareForRecording();

        // A previous recorder is reset and reused when one is left; otherwise a new one is made.
        if (recorder == null) {
            recorder = new MediaRecorder();
        } else {
            recorder.reset();
        }
        recorder.setCamera(camera);
        // MediaRecorder requires this order: sources, then output format, then encoders, file and
        // size, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        ensureParentDir(path);
        recorder.setOutputFile(path);
        recorder.setVideoSize(s.width, s.height);
        recorder.setVideoEncodingBitRate(getVideoBitRate());

        Log.e("calcDisplayOrientationv", "mDisplayOrientation   " + displayOrientation);
        // The hint is derived from the stored display orientation, so setDisplayOrientation should
        // be called before recording starts.
        int rotationCamera = calculateVideoOrientation(displayOrientation);
        recorder.setOrientationHint(rotationCamera);

        recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

        try {
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // After a failed prepare or start, the camera is locked again so the app can use it;
            // recording stays false.
            camera.lock();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


    }

    /**
     * With picture width 4000 and targets 1080x1920, 4000/1920 = 2 and 4000/1080 = 3, giving
     * inSampleSize 2; the floor is 1. The targets must be non-zero, as set by configureSizes, or
     * the integer division throws.
     */
    private int computeInSampleSize() {
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPictureSize();
        int requestedLarge = Math.max(targetHeight, targetWidth);
        int requestedSmall = Math.min(targetHeight, targetWidth);
        int widthSample = size.width / requestedLarge;
        int heightSample = size.width / requestedSmall;
        return Math.max(1, Math.min(widthSample, heightSample));
    }

    /**
     * 停止录像
     * @param cancel,表示停止录制时，是否删除视频
     * @param callback,停止录制后的回调
     */
    public void stopRecording(boolean cancel, final StopCallback callback) {
        if (!recording) {
            return;
        }
        if (recorder != null) {
            // Listeners and the preview surface are detached first, so no callbacks arrive during
            // teardown.
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.setPreviewDisplay(null);
            try {
                // stop throws a RuntimeException when no valid data was recorded, such as right
                // after starting; the caught case is logged.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                recorder = null;
                recorder = new MediaRecorder();
            } finally {
                // The recorder is always released and dropped here, so the next startRecording
                // builds a new one.
                if (recorder != null)
                    recorder.release();
                recorder = null;
                recording = false;
            }
            // The preview is stopped after recording; with cancel set, the file is deleted and the
            // callback gets a null path.
            stopPreview();
            if (cancel) {
                deleteOutputFile();
                if (callback != null) {
                    callback.onStopped(null, null);
                }
            } else {
                if (callback != null) {
                    callback.onStopped(outputPath, null);
                }
            }
        }
    }
}
