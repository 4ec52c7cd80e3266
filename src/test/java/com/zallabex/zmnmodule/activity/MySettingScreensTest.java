package com.zallabex.zmnmodule.activity;

import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.serverWithUser;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.signIn;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zallabex.zmnmodule.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.StubServer;

/** The pages the "我的" tab opens: password change, login options, and what the server's func_arg_authority switches. */
@RunWith(RobolectricTestRunner.class)
public class MySettingScreensTest {

    @After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
    }

    /** Signs in, opens the "我的" tab and taps the row; gives the page it started, built and shown. */
    static <T extends Activity> T openFromMyTab(String phone, int row, Class<T> page) throws Exception {
        XHMainActivity main = Robolectric.buildActivity(XHMainActivity.class, signIn(phone, "secret")).setup().visible().get();
        main.tabHost.setCurrentTabByTag("我的");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(row).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(page, started).setup().visible().get();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void changedPasswordSignsInNext() throws Exception {
        StubServer server = serverWithUser("13800000021", "secret");
        XhResetPasswordActivity page = openFromMyTab("13800000021", R.id.xh_setting_reset_password, XhResetPasswordActivity.class);
        ((EditText) page.findViewById(R.id.print_old_psw)).setText("secret");
        ((EditText) page.findViewById(R.id.print_new_psw)).setText("new.pass9");
        ((EditText) page.findViewById(R.id.print_new_psw_again)).setText("new.pass9");
        page.findViewById(R.id.xh_change_psw).performClick();
        waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertFalse(server.patrol.records("updatePassword.do").isEmpty());
        assertNotNull(signIn("13800000021", "new.pass9"));
    }

    @Test
    public void loginOptionsAreKeptForTheLoginPage() throws Exception {
        serverWithUser("13800000022", "secret");
        UserSettingActivity page = openFromMyTab("13800000022", R.id.xh_setting_user, UserSettingActivity.class);
        page.findViewById(R.id.ll_zddl).performClick();
        assertTrue(((CheckBox) page.findViewById(R.id.cb_zddl)).isChecked());
        XhLoginActivity login = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        assertTrue(((CheckBox) login.findViewById(R.id.xh_login_checkbox_automatic_login)).isChecked());
    }

    /** The server's func_arg_authority turns the real-time track row of the map's shortcut menu off and leaves the teammates row on. */
    @Test
    public void serverFunctionsSwitchTheShortcutRows() throws Exception {
        serverWithUser("13800000023", "secret", "{\"function\":{\"APP_REALTIME_TRACK\":2,\"APP_NEARBY_TEAMMATE\":1}}");
        XHMainActivity main = Robolectric.buildActivity(XHMainActivity.class, signIn("13800000023", "secret")).setup().visible().get();
        main.tabHost.setCurrentTabByTag("地图");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.kuaijietuceng).performClick();
        android.view.View menu = main.quickLayerPopup.contentView;
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.shortcut_tracking_ll).getVisibility());
        assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.shortcut_my_teammate_ll).getVisibility());
    }
}
