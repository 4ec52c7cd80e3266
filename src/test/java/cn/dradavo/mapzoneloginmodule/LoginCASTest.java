/*
 * Exercises LoginCAS against a local HTTP server seeded with one user, once on the calling thread
 * and once on a worker whose result is posted back to the main looper. The listener records the
 * last result code and message in one-element arrays, with 99 meaning no call yet; awaitResult
 * polls until that changes. On success the tests check the logged-in state, the user fields, the
 * remembered login name and the stored login-info preference. On a wrong password they check the
 * error code, the server's message and the logged-out state.
 */
package cn.dradavo.mapzoneloginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvira.dradavo.common.AppSettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** Login through LoginCAS against the mapzone server stand-in: public key, RSA password, token, user info. */
@RunWith(RobolectricTestRunner.class)
public class LoginCASTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = cn.dradavo.mapzone.ServerSetup.start();
        server.mapzone.addUser("surveyor", "secret", "u-7", "Surveyor Seven", "110000", "13800000000");
    }

    /**
     * 99 marks "no result yet" for awaitResult. If a real result code were 99, the change would go
     * unseen and the wait would run the full 20 seconds.
     */
    private final int[] code = {99};
    private final String[] message = {null};
    /**
     * Arrays let the lambda write results that the test reads afterwards, since a lambda cannot
     * assign to captured variables. JUnit makes a new instance per test, so each test starts at
     * 99.
     */
    private final LoginResultListener listener = (c, m) -> {
        code[0] = c;
        message[0] = m;
    };

    private LoginCAS login() {
        AppSettings.initInstance(RuntimeEnvironment.getApplication());
        // The argument is the preference key that loginStoresTokenAndUserInfo reads back to see
        // that the login info was kept.
        LoginCAS login = new LoginCAS("TEST_LOGININFO_ENCRYPT_JSON");
        login.init(server.url() + "/mapzone/", "1001", 1001, 1001, "app");
        return login;
    }

    @Test
    public void loginStoresTokenAndUserInfo() {
        LoginCAS login = login();
        // The login runs on the calling thread and returns true on success, so the listener has
        // already been called when it returns and no looper pumping is needed.
        assertTrue(login.getPublicKeyNotOpenThread("surveyor", "secret", listener));
        assertEquals(LoginCAS.LOGIN_SUCCESS, code[0]);
        assertTrue(login.isLogin());
        assertEquals("u-7", login.getLoginInfo().getUserID());
        assertEquals("110000", login.getLoginInfo().getZqcode());
        assertEquals("surveyor", AppSettings.getInstance().getLoginName());
        // Only checks that something was stored under the key, not what it holds.
        assertFalse(AppSettings.getInstance().getPreference("TEST_LOGININFO_ENCRYPT_JSON", "").isEmpty());
    }

    private void awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        // Ends as soon as the listener has set a code, or after 20 seconds; a timeout then shows
        // up as a code of 99 in the assertions.
        while (code[0] == 99 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void threadedLoginReportsOnTheMainLooper() throws Exception {
        LoginCAS login = login();
        // getPublicKey returns at once; the listener call arrives through the main looper, which
        // awaitResult idles.
        login.getPublicKey("surveyor", "secret", listener);
        awaitResult();
        assertEquals(LoginCAS.LOGIN_SUCCESS, code[0]);
        assertEquals("Surveyor Seven", login.getLoginInfo().getUserName());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        LoginCAS login = login();
        login.getPublicKey("surveyor", "wrong", listener);
        awaitResult();
        assertEquals(LoginCAS.LOGIN_ERROR_USER_PASSWORD, code[0]);
        // contains rather than equals, so the check passes even if the reported message carries
        // more than the server's text.
        assertTrue(message[0].contains("用户名或者密码出错"));
        assertFalse(login.isLogin());
    }
}
