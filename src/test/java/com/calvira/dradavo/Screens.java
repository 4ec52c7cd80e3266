package com.calvira.dradavo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.calvira.dradavo.common.AppSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Set-up shared by the base tests: fresh settings bound to this test's application (the settings
 * object is a process-wide singleton that would otherwise keep the previous test's context) with
 * the folders the start screen makes, the device's camera, and the activity the program started last.
 */
public final class Screens {
    private Screens() {
    }

    public static AppSettings freshSettings() throws Exception {
        Field instance = AppSettings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings settings = AppSettings.initInstance(RuntimeEnvironment.getApplication());
        // the folders the start screen makes before any other screen runs
        new File(settings.getLogDir()).mkdirs();
        new File(settings.getConfigDir()).mkdirs();
        return settings;
    }

    /** The device's back camera, for the measuring screens' preview. */
    public static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    public static Intent nextStarted(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }
}
