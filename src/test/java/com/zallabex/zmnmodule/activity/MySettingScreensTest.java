/*
 * Robolectric tests that register a user on the stub server, sign in, open pages reached from the
 * main page and drive their views, then check both the screen and what the server recorded. Most
 * tests go through openFromMyTab, which builds XHMainActivity with XhLoginActivityTest's helpers,
 * switches to the "我的" tab, taps a row and builds the activity whose start it captured. Background
 * work is awaited with waitFor, which alternates main-looper time with real sleeps. Each test uses
 * its own phone number, and releaseHomeState runs after every test to clear process-wide EventBus
 * state.
 */
package com.zallabex.zmnmodule.activity;

import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.serverWithUser;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.signIn;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.dradavo.update.UpdateCheckActivity;
import com.dradavo.update.grauscaleupdate.GrayscaleUpdateManager;

import com.zallabex.zmnmodule.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.StubServer;

/** The pages the "我的" tab opens: password change, login options, and what the server's func_arg_authority switches. */
@RunWith(RobolectricTestRunner.class)
public class MySettingScreensTest {

    /**
     * The default EventBus and MainPageStateBiz's instance live for the whole process, so this
     * removes the registration left by a test's main page before the next test starts.
     */
    @After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
    }

    /** Signs in, opens the "我的" tab and taps the row that shows the label; gives the page it started, built and shown. */
    static <T extends Activity> T openFromMyTab(String phone, int row, String label, Class<T> page) throws Exception {
        // The password is always "secret", so the caller must have registered the phone with that
        // password through serverWithUser first.
        XHMainActivity main = XhLoginActivityTest.open(signIn(phone, "secret"));
        main.tabHost.setCurrentTabByTag("我的");
        // One second of looper time lets the tab's posted work run before its rows are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        XhLoginActivityTest.tap(main.findViewById(row), label);
        // Robolectric records the start instead of launching it; this takes that intent off the
        // queue. If the tap started nothing, started is null and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        // setup drives create, start and resume; visible attaches the window, so the page's views
        // count as shown.
        return Robolectric.buildActivity(page, started).setup().visible().get();
    }

    /**
     * Polls up to 80 rounds, each giving the main looper 100 ms and other threads 50 ms of real
     * time: at most 8 s of looper time. The condition is checked before each round, and a timeout
     * returns quietly, leaving the failure to the caller's assertion.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void changedPasswordSignsInNext() throws Exception {
        StubServer server = serverWithUser("13800000121", "secret");
        XhResetPasswordActivity page = openFromMyTab("13800000121", R.id.xh_setting_reset_password, "修改密码", XhResetPasswordActivity.class);
        ((EditText) page.findViewById(R.id.print_old_psw)).setText("secret");
        ((EditText) page.findViewById(R.id.print_new_psw)).setText("new.pass9");
        ((EditText) page.findViewById(R.id.print_new_psw_again)).setText("new.pass9");
        page.findViewById(R.id.xh_change_psw).performClick();
        // The page finishes only after the server's reply comes back on the main looper, so it is
        // awaited rather than checked at once.
        waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertFalse(server.patrol.records("updatePassword.do").isEmpty());
        // Signing in with the new password proves the server stored it, not just that the page
        // showed the success toast.
        assertNotNull(signIn("13800000121", "new.pass9"));
    }

    /** 我的 → 设置 → 登录设置: a tap on the 自动登录 row turns it on for the login page. */
    @Test
    public void loginOptionsAreKeptForTheLoginPage() throws Exception {
        // Only the registration matters here; the returned server is not read.
        serverWithUser("13800000122", "secret");
        SettingActivity settings = openFromMyTab("13800000122", R.id.xh_setting, "设置", SettingActivity.class);
        XhLoginActivityTest.tap(settings.findViewById(R.id.xh_setting_user), "登录设置");
        UserSettingActivity page = Robolectric.buildActivity(UserSettingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        XhLoginActivityTest.tap(page.findViewById(R.id.ll_zddl), "自动登录");
        assertTrue(((CheckBox) page.findViewById(R.id.cb_zddl)).isChecked());
        // A fresh login page built without an intent can only know the checkbox state from saved
        // settings, so a checked box proves the option was saved.
        XhLoginActivity login = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        assertTrue(((CheckBox) login.findViewById(R.id.xh_login_checkbox_automatic_login)).isChecked());
    }

    /** The server's func_arg_authority turns the real-time track row of the map's shortcut menu off and leaves the teammates row on. */
    @Test
    public void serverFunctionsSwitchTheShortcutRows() throws Exception {
        // The third argument is the authority JSON; the assertions below expect the row with value
        // 2 hidden and the row with value 1 shown.
        serverWithUser("13800000123", "secret", "{\"function\":{\"APP_REALTIME_TRACK\":2,\"APP_NEARBY_TEAMMATE\":1}}");
        XHMainActivity main = XhLoginActivityTest.open(signIn("13800000123", "secret"));
        main.tabHost.setCurrentTabByTag("地图");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.kuaijietuceng).performClick();
        // The popup's content view is read straight from the field after the click has opened it.
        android.view.View menu = main.quickLayerPopup.contentView;
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.shortcut_tracking_ll).getVisibility());
        assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.shortcut_my_teammate_ll).getVisibility());
    }

    /** About: the page shows its bundled version notes; seven quick taps on the logo switch to test mode, which the page shows when opened again; seven more switch back. */
    @Test
    public void sevenTapsOnTheLogoSwitchToTestMode() throws Exception {
        serverWithUser("13800000124", "secret");
        XhAboutActivity about = openFromMyTab("13800000124", R.id.xh_setting_about_layout, "关于", XhAboutActivity.class);
        // the version notes the page shows are bundled
        String notes = org.robolectric.Shadows.shadowOf((android.webkit.WebView) about.findViewById(R.id.xh_about_version_describe)).getLastLoadedUrl();
        about.getAssets().open(notes.substring(notes.indexOf("android_asset/") + "android_asset/".length())).close();
        // The seven clicks run back to back with no looper time between them, so they count as
        // quick taps.
        for (int i = 0; i < 7; i++) about.findViewById(R.id.logo).performClick();
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("进入测试模式"));
        // A new instance built without an intent must take test mode from saved settings.
        XhAboutActivity again = Robolectric.buildActivity(XhAboutActivity.class).setup().get();
        String version = ((android.widget.TextView) again.findViewById(R.id.about_version)).getText().toString();
        // The text is passed as the message so a failure shows the whole version line; it must be
        // the package's versionName followed by the test string.
        assertTrue(version, version.endsWith(again.getString(cn.dradavo.mapzone.R.string.test)));
        assertTrue(version, version.startsWith(again.getPackageManager().getPackageInfo(again.getPackageName(), 0).versionName));
        // seven more taps on the same page switch back
        for (int i = 0; i < 7; i++) about.findViewById(R.id.logo).performClick();
        // The second seven taps run on the first page, and the stored mode must read "official";
        // "" is returned if the key is missing.
        assertEquals("official", com.calvira.dradavo.common.AppSettings.getInstance().getPreference("SWITCHMODEL", ""));
    }

    /** The Tianditu key page: a confirmed new key is the one the map's tiles ask with, and the page shows it next time. */
    @Test
    public void tiandituKeyIsSavedForTheTiles() throws Exception {
        serverWithUser("13800000125", "secret");
        TianDiTuTokenSettingActivity page = openFromMyTab("13800000125", R.id.xh_setting_tianditu_tk_layout, "天地图访问token", TianDiTuTokenSettingActivity.class);
        ((EditText) page.findViewById(R.id.setting_current_tian_di_tu_token_et)).setText("0123456789abcdef0123456789abcdef");
        // The title bar's 确定 only opens a confirmation dialog; the key is saved when the dialog's
        // sure button is pressed.
        page.findMenuView("确定").performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertTrue(page.isFinishing());
        // The tiles read the key from this static field, so the new value must be there right
        // after confirming.
        assertEquals("0123456789abcdef0123456789abcdef", map.tile.layers.TileLayerManager.TIANDITU_TOKEN);
        TianDiTuTokenSettingActivity again = Robolectric.buildActivity(TianDiTuTokenSettingActivity.class).setup().get();
        assertEquals("0123456789abcdef0123456789abcdef", ((EditText) again.findViewById(R.id.setting_current_tian_di_tu_token_et)).getText().toString());
    }

    /** Feedback: with the log box clear the text goes up alone (a zip of its file); the app's facts are sent 30 s after the main page opens. */
    @Test
    public void feedbackAndAppInfoReachTheServer() throws Exception {
        StubServer server = serverWithUser("13800000126", "secret");
        // The server's log list can already hold uploads, so the wait below looks for growth past
        // this count.
        int before = server.logs.logs().size();
        // the program's start (StartActivity) makes the log folder
        new java.io.File(com.calvira.dradavo.common.AppSettings.getInstance().getLogDir()).mkdirs();
        XhSendEmailActivity page = openFromMyTab("13800000126", R.id.xh_setting_log_send, "意见反馈", XhSendEmailActivity.class);
        ((EditText) page.findViewById(R.id.xh_feed_back_content)).setText("轨迹上传偶尔失败");
        page.findViewById(R.id.xh_feed_back_upload_btn).performClick();
        assertTrue(page.isFinishing());
        waitFor(() -> server.logs.logs().size() > before);
        byte[] zip = server.logs.logs().get(server.logs.logs().size() - 1).content;
        String feedback = "", names = "";
        try (java.util.zip.ZipInputStream entries = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            // Reads entries until getNextEntry returns null, collecting names as "name;" so a
            // single entry such as "123反馈内容.txt" gives "123反馈内容.txt;".
            for (java.util.zip.ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                names += entry.getName() + ";";
                // readAllBytes stops at the end of the current entry, so only the feedback text is
                // decoded, as UTF-8.
                if (entry.getName().endsWith("反馈内容.txt")) feedback = new String(entries.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        assertTrue(names, feedback.contains("反馈意见:轨迹上传偶尔失败") && feedback.contains("APP 账号:13800000126"));
        // The regex allows exactly one entry, digits followed by the feedback file name, so any
        // extra file in the zip fails the test.
        assertTrue(names, names.matches("\\d+反馈内容.txt;"));

        // Advances the main looper past the 30 s delay so the app-info upload is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Other tests' uploads can be in the list, so this waits until the latest record carries
        // this user's phone number.
        waitFor(() -> !server.patrol.records("uploadAppInfo").isEmpty()
                && "13800000126".equals(server.patrol.records("uploadAppInfo").get(server.patrol.records("uploadAppInfo").size() - 1).get("phoneNumber").getAsString()));
        com.google.gson.JsonObject info = server.patrol.records("uploadAppInfo").get(server.patrol.records("uploadAppInfo").size() - 1);
        assertEquals("13800000126", info.get("phoneNumber").getAsString());
    }

    /** The help page the keep-alive row opens is the stand-in's patrol help page. */
    @Test
    public void keepAliveHelpLoadsTheServersHelpPage() throws Exception {
        StubServer server = serverWithUser("13800000127", "secret");
        // The page must be on the server before the help page loads it.
        server.patrol.addPage("help.htm", "<html><body>后台运行设置说明</body></html>");
        XhKeepBackgroundActivity page = openFromMyTab("13800000127", R.id.xh_setting_keep_live_layout, "后台运行设置", XhKeepBackgroundActivity.class);
        // The expected prefix ends at "?", so any query the page appends is allowed.
        assertLoadsPage(page, server.url() + "/patrol/help/help.htm?", "后台运行设置说明");
    }

    /** The page's WebView was handed an address that starts with url, and the server stand-in serves it with the text. */
    static void assertLoadsPage(Activity page, String url, String text) throws Exception {
        // The WebView sits somewhere under the decor view, so it is found by searching the view
        // tree.
        android.webkit.WebView web = findWebView(page.getWindow().getDecorView());
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url));
        // A real HTTP request to the loaded address shows the server answers it, not just that the
        // page was given the URL.
        java.net.HttpURLConnection served = (java.net.HttpURLConnection) new java.net.URL(loaded).openConnection();
        assertEquals(200, served.getResponseCode());
        assertTrue(new String(served.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains(text));
    }

    private static android.webkit.WebView findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        // The loop condition also checks for ViewGroup, so a leaf view skips the loop and yields
        // null. Children are searched depth first, and the first WebView found is returned.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A wrong old password is refused on the page, before the server is asked. */
    @Test
    public void wrongOldPasswordIsRefusedBeforeTheServerIsAsked() throws Exception {
        StubServer server = serverWithUser("13800000128", "secret");
        XhResetPasswordActivity page = openFromMyTab("13800000128", R.id.xh_setting_reset_password, "修改密码", XhResetPasswordActivity.class);
        // Counted after the page opens so that only requests made by the click below are compared.
        int asked = server.patrol.records("updatePassword.do").size();
        ((EditText) page.findViewById(R.id.print_old_psw)).setText("secret2");
        ((EditText) page.findViewById(R.id.print_new_psw)).setText("new.pass9");
        ((EditText) page.findViewById(R.id.print_new_psw_again)).setText("new.pass9");
        page.findViewById(R.id.xh_change_psw).performClick();
        // One second lets the page show its refusal dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密码修改失败，旧密码错误"));
        assertFalse(page.isFinishing());
        // An unchanged count proves the page refused the wrong password itself, without sending a
        // request.
        assertEquals(asked, server.patrol.records("updatePassword.do").size());
    }
    /** The patrol page's update check fetches the version released to the user's organisation, checks its SHA-256 and hands it to the installer; a damaged package is refused. */
    @Test
    public void releasedVersionIsCheckedAndHandedToTheInstaller() throws Exception {
        StubServer server = serverWithUser("13800000129", "secret");
        // Points the update check at the stub server before the main page opens and starts it.
        Screens.freshSettings().setString(GrayscaleUpdateManager.KEY_UPDATE_URL, server.url());
        String app = RuntimeEnvironment.getApplication().getPackageName();
        byte[] apk = {1, 2, 3};
        server.update.publish(app, 7, "7.0", "巡护改进", apk, "5301");
        XHMainActivity main = XhLoginActivityTest.open(signIn("13800000129", "secret"));
        Intent[] install = new Intent[1];
        // The array holds the intent because a lambda cannot assign a local variable; the loop
        // stops at the first started activity.
        waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The download is saved as package name, "_", versionName and ".apk", here
        // "<package>_7.0.apk".
        File saved = new File(AppSettings.getInstance().getDownloadDir(), app + "_7.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        apk[0] = 9; // damaged on the server after it was published
        main.tabHost.setCurrentTabByTag("我的");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        XhLoginActivityTest.tap(main.findViewById(R.id.xh_setting_check_update), "检查更新");
        UpdateCheckActivity page = Robolectric.buildActivity(UpdateCheckActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The update page's text is the first child of its content view.
        TextView text = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Text starting with "正在" means the check is still running, so the wait lasts until the
        // final message replaces it.
        waitFor(() -> !text.getText().toString().startsWith("正在"));
        assertEquals("发现新版本 7.0\n巡护改进\n安装包校验失败，未安装", text.getText().toString());
        // After the failed check the earlier download is gone and no install was started.
        assertFalse(saved.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
