/*
 * Tests the start screen with and without runtime permissions. Without grants, nothing is started
 * after two seconds of main-looper time. After the four permissions are granted, a new start
 * screen opens XhLoginActivity, finishes itself, and leaves the data folder and a non-empty
 * version.html. The second test goes through the rationale dialog and the permission request,
 * refuses every permission, and checks that the denial dialog leads to the app's details page in
 * the settings.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The start: with its permissions allowed it makes the app's folders and opens the sign-in (MZApplication's start page, which leads to the patrol main page); without, it asks and, refused, points to the settings. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void startOpensTheSignInOnceItsPermissionsAreAllowed() {
        StartActivity refused = Robolectric.buildActivity(StartActivity.class).setup().get();
        // idleFor moves the paused main looper's clock ahead by two seconds, so that delayed work
        // posted during start-up can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(refused).getNextStartedActivity());

        // The grants go to the shadow application before the second screen is built, so that
        // screen finds them already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // A new instance is needed because the first one has already made its check.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(start).getNextStartedActivity();
        assertEquals(com.zallabex.zmnmodule.activity.XhLoginActivity.class.getName(), home.getComponent().getClassName());
        // The start screen closes itself once it has launched the sign-in.
        assertTrue(start.isFinishing());
        assertTrue(new File(AppSettings.getInstance().getDataDir()).isDirectory());
        // The start-up also writes version.html under the base folder; the file must not be empty.
        assertTrue(new File(AppSettings.getInstance().getBaseDir(), "更新说明/version.html").length() > 0);
    }

    @Test
    public void refusedPermissionsShowTheDialogThatLeadsToTheAppsSettings() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Running posted work lets the rationale dialog appear.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog rationale = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        rationale.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // The screen asks with request code 10000; the same code is handed back to the callback
        // below.
        assertEquals(10000, request.requestCode);

        // There is one DENIED per requested permission, matching the request's length, so every
        // permission reads as refused.
        int[] refused = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(refused, android.content.pm.PackageManager.PERMISSION_DENIED);
        // The permission callback is called by hand with the recorded permissions and the
        // refusals.
        start.onRequestPermissionsResult(10000, request.requestedPermissions, refused);
        android.app.AlertDialog denied = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("请到“应用信息 -> 权限” 中授予！", shadowOf(denied).getMessage().toString());
        denied.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // APPLICATION_DETAILS_SETTINGS is the platform's settings action for one app's details
        // page.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(start).getNextStartedActivity().getAction());
    }
}
