/*
 * Drives RegisterModel's phone registration against a local HTTP server, then checks that the
 * registered phone can log in through LoginCAS. Each step reports to an OnResultListener that
 * queues an "ok:" or "failed:" string. await pumps the main looper until one arrives and takes it
 * off the queue, so every step's result is checked before the next step starts. A second test
 * points doRegister at a closed local port and expects a failure.
 */
package cn.dradavo.mapzoneloginmodule.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.mode.ModeHolder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.dradavo.mapzoneloginmodule.Interface.OnResultListener;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import stubs.server.StubServer;

/** Phone registration through RegisterModel against the registration handler of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterModelTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = cn.dradavo.mapzone.ServerSetup.start();
    }

    /**
     * Results are taken in arrival order. A step that called the listener twice would leave an
     * extra entry for the next await to pick up.
     */
    private final List<String> results = new ArrayList<>();
    private final OnResultListener listener = new OnResultListener() {
        @Override
        public void onSuccess(String msg) {
            results.add("ok:" + msg);
        }

        @Override
        public void onFailed(String msg) {
            results.add("failed:" + msg);
        }
    };

    private String await() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Returns null when nothing arrived within 20 seconds, which fails the equality check that
        // follows.
        return results.isEmpty() ? null : results.remove(0);
    }

    @Test
    public void registeredPhoneLogsIn() throws Exception {
        AppSettings.initInstance(RuntimeEnvironment.getApplication());
        // getVerify and verifyPhoneNum take no address argument, so the server address is set in
        // ModeHolder, here without the trailing slash. doRegister gets its address from the bundle
        // instead.
        ModeHolder.getInstance().setServiceIp(server.url() + "/mapzone");
        Bundle bundle = new Bundle();
        bundle.putString(LoginCAS.SERVICE, server.url() + "/mapzone/");
        RegisterModel model = new RegisterModel();

        model.getVerify("13900000001", listener);
        assertEquals("ok:验证码已经发送", await());
        // A wrong code comes first: the server rejects it and the model reports the server's
        // message as a failure.
        model.doRegister(bundle, "13900000001", "000000", "pw1", listener);
        assertEquals("failed:验证码错误", await());
        // The code the server issued for this phone is read back from the server, so the test
        // needs no fixed code.
        model.doRegister(bundle, "13900000001", server.mapzone.phoneCode("13900000001"), "pw1", listener);
        assertEquals("ok:注册成功", await());
        model.verifyPhoneNum("13900000001", listener);
        // After registration the phone check fails, the expected answer for a number that is
        // already taken.
        assertEquals("failed:手机号已注册", await());

        LoginCAS login = new LoginCAS("REGISTER_TEST_LOGININFO");
        login.init(server.url() + "/mapzone/", "1001", 1001, 1001, "app");
        // The new account must log in with the password given at registration. The listener does
        // nothing because the return value already carries the outcome.
        assertTrue(login.getPublicKeyNotOpenThread("13900000001", "pw1", (code, msg) -> { }));
    }

    /** With the login server out of reach the registration ends with a failure the page can show. */
    @Test
    public void unreachableServerFailsTheRegistration() throws Exception {
        AppSettings.initInstance(RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        // Port 1 on the loopback address normally refuses connections, so the request fails fast
        // instead of waiting for a timeout.
        bundle.putString(LoginCAS.SERVICE, "http://127.0.0.1:1/mapzone/");
        new RegisterModel().doRegister(bundle, "13900000002", "000000", "pw1", listener);
        assertEquals("failed:注册失败", await());
    }
}
