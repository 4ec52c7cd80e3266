package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The old camera screen's viewfinder: shows the camera it is given on its surface once the surface
 * exists.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private boolean surfaceReady;

    public CameraPreviewView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** Shows this camera (null: none any more); the id is the camera's, as Camera.open took it. */
    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        if (camera != null && surfaceReady) {
            showPreview();
        }
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
