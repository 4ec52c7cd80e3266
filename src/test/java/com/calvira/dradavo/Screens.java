package com.calvira.dradavo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.calvira.dradavo.common.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import cn.dradavo.mapzone.activity.MainActivity;

/**
 * Set-up shared by the base tests: fresh settings bound to this test's application (the settings
 * object is a process-wide singleton that would otherwise keep the previous test's context) with
 * the folders the start screen makes, the device's camera, the activity the program started last, and the map home.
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

    /**
     * The map home as the start opens it: what the manifest asks is allowed and its services are
     * bound. The page-state keeper registers with the event bus once a process; a home that an
     * earlier test made lets it go first.
     */
    public static MainActivity home() throws Exception {
        cn.dradavo.mapzone.activity.Home.prepare();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return home;
    }
}
