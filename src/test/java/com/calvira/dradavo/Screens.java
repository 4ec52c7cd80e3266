package com.calvira.dradavo;

import android.app.Activity;
import android.content.Intent;

import com.calvira.dradavo.common.AppSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Set-up shared by the base tests: fresh settings bound to this test's application (the settings
 * object is a process-wide singleton that would otherwise keep the previous test's context), and
 * the activity the program started last.
 */
public final class Screens {
    private Screens() {
    }

    public static AppSettings freshSettings() throws Exception {
        Field instance = AppSettings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AppSettings.initInstance(RuntimeEnvironment.getApplication());
    }

    public static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static Intent nextStarted(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }
}
