/*
 * Runs the licence check with no licence file against a local licence server and follows it to the
 * authorization screen, then tries activation on that screen and on the settings one. Each test
 * reads the device id from the .uid file in the base folder and expects a short phone number to be
 * refused in a dialog. An eleven-digit number must reach the server, whose refusal comes back as a
 * 激活失败 toast while the result stays 无授权文件.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.mzauthorization.AuthorizationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.project.DataSyncManagerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** No licence: the application's handler opens the authorization screen, which shows the device id, refuses a wrong phone number, and reports the licence server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    @Test
    public void refusedLicenceOpensTheScreenAndActivationIsRefused() throws Exception {
        // Starts a fresh local server per test and points activation at its /licence/activate
        // path.
        String server = ServerSetup.start().url();
        AppSettings settings = Screens.freshSettings();
        settings.setString(AuthorizationManager.KEY_SERVER_URL, server + "/licence/activate");
        // A plain activity is enough to host the check and record what it starts.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // earlier tests' applications still listen on the shared manager: only this one's (added last) stays
        for (String name : new String[]{"authCallbacks", "authorizeCallbacks"}) {
            // Reaches the manager's private callback lists by reflection; retainAll with a
            // singleton of the last entry keeps only that entry and any equal to it, and an empty
            // list would throw at get(-1).
            java.lang.reflect.Field field = AuthorizationManager.class.getDeclaredField(name);
            field.setAccessible(true);
            java.util.List<?> callbacks = (java.util.List<?>) field.get(AuthorizationManager.getInstance());
            callbacks.retainAll(java.util.Collections.singleton(callbacks.get(callbacks.size() - 1)));
        }

        // With no licence in the base folder, the check leads to the authorization screen; idling
        // lets it run before the started intent is read.
        AuthorizationManager.getInstance().verifyAuthorization(home, settings.getBaseDir());
        ShadowLooper.idleMainLooper();
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the recorded intent and made visible.
        Activity screen = Robolectric.buildActivity(AuthorizationActivity.class, opened).setup().visible().get();
        assertEquals("无授权文件", ((TextView) screen.findViewById(R.id.authorization_result)).getText().toString());
        // The id shown is the .uid file name without UUID_ and .uid, so UUID_ab12.uid shows ab12;
        // at least one such file must exist.
        File[] uid = new File(settings.getBaseDir()).listFiles((dir, name) -> name.endsWith(".uid"));
        assertEquals(uid[0].getName().replace("UUID_", "").replace(".uid", ""),
                ((TextView) screen.findViewById(R.id.deviceid)).getText().toString());

        ((EditText) screen.findViewById(R.id.zuthorization_code)).setText("A123456789");
        ((EditText) screen.findViewById(R.id.telepone_code)).setText("12345");
        screen.findViewById(R.id.activate_dialog).performClick();
        // A five-digit number gets the 手机号填写不正确 dialog.
        assertTrue(DataSyncManagerTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "手机号填写不正确"));

        ((EditText) screen.findViewById(R.id.telepone_code)).setText("13800000000");
        screen.findViewById(R.id.activate_dialog).performClick();
        // Waits until some toast exists, since the refusal arrives after the click returns.
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("激活失败"));
        // A refused activation leaves the result text unchanged.
        assertEquals("无授权文件", ((TextView) screen.findViewById(R.id.authorization_result)).getText().toString());
    }

    @Test
    public void settingsAuthorizationScreenRefusesAWrongPhoneAndReportsTheRefusal() throws Exception {
        String server = ServerSetup.start().url();
        AppSettings settings = Screens.freshSettings();
        settings.setString(AuthorizationManager.KEY_SERVER_URL, server + "/licence/activate");
        // The base folder is created up front for the screen's .uid file.
        new File(settings.getBaseDir()).mkdirs();
        // nothing checked the licence in this process yet (an earlier test's manager checked another folder)
        java.lang.reflect.Field instance = AuthorizationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a new manager for this
        // base folder.
        instance.set(null, null);
        // as the settings screen opens it
        Activity screen = Robolectric.buildActivity(AuthorizationActivity_new.class).setup().visible().get();
        File[] uid = new File(settings.getBaseDir()).listFiles((dir, name) -> name.endsWith(".uid"));
        assertEquals(uid[0].getName().replace("UUID_", "").replace(".uid", ""),
                ((TextView) screen.findViewById(R.id.deviceid)).getText().toString());

        ((EditText) screen.findViewById(R.id.zuthorization_code)).setText("A123456789");
        ((EditText) screen.findViewById(R.id.telepone_code)).setText("1380000");
        screen.findViewById(R.id.activate).performClick();
        assertTrue(DataSyncManagerTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "手机号填写不正确"));

        ((EditText) screen.findViewById(R.id.telepone_code)).setText("13800000000");
        screen.findViewById(R.id.activate).performClick();
        // This screen asks for confirmation before activating, so the dialog's 确定 is pressed
        // first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("激活失败"));
        // Idled so the result text reflects the refusal before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("无授权文件", ((TextView) screen.findViewById(R.id.authorization_result)).getText().toString());
    }
}
