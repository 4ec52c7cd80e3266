package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.popup.ExitLoginPopup;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.service.MyJobService;
import com.zallabex.zmnmodule.track.ServerUrls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import stubs.server.StubServer;

/** Sign-in's error paths: a disabled account, offline sign-in while the server is down, and the forced logout once it answers again. */
@RunWith(RobolectricTestRunner.class)
public class XhLoginErrorsTest {

    @After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
        // the server is reachable again for the run's next tests
        com.zallabex.zmnmodule.network2.NetworkMonitor.getInstance().setConnected(true);
    }

    @Test
    public void disabledAccountShowsItsMessage() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13900000321", "secret");
        server.patrol.disable("13900000321");
        assertNull(XhLoginActivityTest.signIn("13900000321", "secret"));
        String shown = XhLoginActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("账号未启用"));
    }

    /**
     * A user who signed in before signs in offline against the cached user while the server is down; when the
     * network comes back the sign-in is repeated, the server says the account is off and the popup logs out.
     */
    @Test
    public void offlineSignInThenForcedLogout() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13900000322", "secret");
        assertNotNull(XhLoginActivityTest.signIn("13900000322", "secret"));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerUrls.baseUrl = "http://127.0.0.1:" + closedPort;
        assertNull(XhLoginActivityTest.signIn("13900000322", "wrong"));
        Intent offline = XhLoginActivityTest.signIn("13900000322", "secret");
        assertEquals(XHMainActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(1, LoginState.getInstance().getState());

        XHMainActivity main = Robolectric.buildActivity(XHMainActivity.class, offline).setup().visible().get();
        ServerUrls.baseUrl = server.url();
        server.patrol.disable("13900000322");
        // the job service the main page starts listens for the connectivity broadcast
        Robolectric.buildService(MyJobService.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 60 && (ExitLoginPopup.getInstance() == null || !ExitLoginPopup.getInstance().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(ExitLoginPopup.getInstance().isShowing());
        ExitLoginPopup.getInstance().getContentView().findViewById(R.id.dialog_only_sure_ll).performClick();
        assertTrue(android.text.TextUtils.isEmpty(UserSession.getInstance().getToken()));
        assertEquals(-1, LoginState.getInstance().getState());
        assertEquals(XhLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
