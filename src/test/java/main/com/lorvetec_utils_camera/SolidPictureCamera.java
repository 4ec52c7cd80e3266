package main.com.mapzone_utils_camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implements;

import stubs.device.ShadowDeviceCamera;

/**
 * The device's camera for the capture tests: the run's camera (ShadowDeviceCamera), whose shot is
 * a solid green JPEG.
 */
@Implements(Camera.class)
public class SolidPictureCamera extends ShadowDeviceCamera {
}
