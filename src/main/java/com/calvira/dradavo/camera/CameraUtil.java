/*
 * Opens one Android camera, shows its preview on a SurfaceHolder turned to match the screen, and
 * releases it. The static cameraId ties openCamera to startPreview, which attaches the holder,
 * sets the rotation and then starts the preview inside the run_try of a StartupTask built for the
 * activity.
 */
package com.calvira.dradavo.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvira.dradavo.error.StartupTask;

public class CameraUtil {
    private CameraUtil() {
    }

    /**
     * Camera index shared by openCamera and startPreview; nothing in this class changes it from 0.
     */
    private static int cameraId = 0;

    private static class SingletonHolder {
        private static CameraUtil instance = new CameraUtil();
    }

    public static CameraUtil getInstance() {
        return SingletonHolder.instance;
    }


    //获取相机对象

    public Camera openCamera() {
        // Stays null when Camera.open throws, for example when the camera is in use, so callers
        // must check the result.
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            Log.e("SGCameraUtil", "getCamera: " + e);
        }
        return camera;
    }

    public void startPreview(final Activity activity,
                             final Camera camera, final SurfaceHolder holder) {
        new StartupTask(activity) {
            @Override
            public void run_try(Context content) throws Exception {
                camera.setPreviewDisplay(holder);
                // Casts the Context given to run_try to Activity, so the task must receive an
                // Activity.
                updateDisplayOrientation((Activity) content, cameraId, camera);
                camera.startPreview();
            }
        };
    }

    public void initParameters(Context content, final Camera camera, final SurfaceView cameraView) {
        camera.getParameters();
    }

    /**
     * 更新相机的角度
     */
    public void updateDisplayOrientation(final Activity activity, final int selectedCameraId, final Camera camera) {
        new StartupTask(activity) {
            @Override
            public void run_try(Context content) throws Exception {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(selectedCameraId, cameraInfo);

                Display display = activity.getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                int result;
                // Front cameras preview mirrored, so the sum is negated: sensor 270 at screen 0
                // gives 270, then (360-270)%360 = 90. For a back camera with sensor 90 at screen
                // 90, the result is (90-90+360)%360 = 0.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (cameraInfo.orientation + degrees) % 360;
                    result = (360 - result) % 360;
                } else {
                    result = (cameraInfo.orientation - degrees + 360) % 360;
                }
                camera.setDisplayOrientation(result);
            }
        };
    }

    //释放摄像头
    public void releaseCamera(Camera camera) {
        if (camera != null) {
            // Clearing the callback before stopping keeps frames from arriving during teardown; a
            // null camera is ignored.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

}
