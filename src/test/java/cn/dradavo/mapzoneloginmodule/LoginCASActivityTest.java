/*
 * Drives the login screen under Robolectric against a local HTTP server that is started once per
 * class and seeded with one user. loginAs builds the screen with the server's address in its
 * intent, types the credentials and clicks login. It then pumps the main looper until the screen
 * finishes, a toast appears or twenty seconds pass. One test expects correct credentials to finish
 * the screen with RESULT_OK and the user's ID stored. The other expects a wrong password to keep
 * the screen open and toast the server's text.
 */
package cn.dradavo.mapzoneloginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calvira.dradavo.common.AppSettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The login screen: typed name and password, login through LoginSet.userLogin, result or the server's message. */
@RunWith(RobolectricTestRunner.class)
public class LoginCASActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = cn.dradavo.mapzone.ServerSetup.start();
        // The user is added once for the whole class, so both tests sign in to the same account
        // and differ only in the password.
        server.mapzone.addUser("screen", "pw", "u-9", "Screen User", "110000", "13700000000");
    }

    private Activity loginAs(String user, String pwd) throws InterruptedException {
        // Settings are bound to the current application before the screen is built, since
        // Robolectric gives each test a fresh application.
        AppSettings.initInstance(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginCASActivity.class);
        // The login target reaches the screen through the LoginCAS.SERVICE extra, pointing at the
        // local server's mapzone path.
        intent.putExtra(LoginCAS.SERVICE, server.url() + "/mapzone/");
        Activity activity = Robolectric.buildActivity(LoginCASActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(pwd);
        // The click does not wait for the result; the loop below sleeps and idles the main looper
        // so that posted callbacks can run.
        activity.findViewById(R.id.login_button).performClick();
        long end = System.currentTimeMillis() + 20000;
        // Stops at whichever comes first: the screen finishing (success), a toast (failure) or the
        // 20-second limit. On timeout the activity is returned as it is and the assertions fail.
        while (!activity.isFinishing() && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @Test
    public void loginFinishesWithTheUsersInfo() throws Exception {
        Activity activity = loginAs("screen", "pw");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // The user's info is read from the shared LoginSet.userLogin object, not from the activity
        // result.
        assertEquals("u-9", LoginSet.userLogin.getLoginInfo().getUserID());
    }

    @Test
    public void wrongPasswordStaysAndShowsTheServersMessage() throws Exception {
        Activity activity = loginAs("screen", "nope");
        assertFalse(activity.isFinishing());
        // An exact match shows that the screen toasts the server's message unchanged.
        assertEquals("用户名或者密码出错", ShadowToast.getTextOfLatestToast());
    }
}
