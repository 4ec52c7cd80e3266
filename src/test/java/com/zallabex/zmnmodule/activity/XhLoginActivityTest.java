package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.StartApp;
import stubs.server.StubServer;

/** Sign-in: the patrol login page signs in against the patrol server stand-in and opens the main page; a wrong password stays with the code's message. */
@RunWith(RobolectricTestRunner.class)
public class XhLoginActivityTest {

    /** Signs in on the login page as the user does and waits for the page the program opens next (null if none). */
    static Intent signIn(String phone, String password) throws Exception {
        StartApp.grantAll();
        StartApp.bindServices();
        XhLoginActivity login = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_user_phone_num)).setText(phone);
        ((EditText) login.findViewById(R.id.login_edit_user_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (i > 40 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) return null;
            Thread.sleep(50);
        }
        return null;
    }

    /** The texts a view shows, one after another. */
    static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Opens the main page the sign-in started. */
    private static XHMainActivity open(Intent started) {
        return Robolectric.buildActivity(XHMainActivity.class, started).setup().visible().get();
    }

    /** The home's page state is one per application and outlives a test's page (closing the page ends the program). */
    @org.junit.After
    public void releaseHomeState() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
    }

    static StubServer serverWithUser(String phone, String password) throws Exception {
        StubServer server = ServerSetup.start();
        JsonObject info = new JsonObject();
        info.addProperty("real_name", "巡护员甲");
        for (String field : new String[]{"user_department", "sos_sms_phone", "sos_call_phone", "sex", "education", "nation", "maritalStatus", "position"}) {
            info.addProperty(field, "");
        }
        info.addProperty("org_id", "o1");
        info.addProperty("org_bh", "530101");
        info.addProperty("org_name", "林场");
        info.addProperty("layer_version", "0");
        info.addProperty("business_version", "FIRE:1");
        server.patrol.addUser(phone, password, info);
        server.patrol.addTemplate("FIRE", "{\"key\":\"FIRE\",\"name\":\"火情\",\"icon\":\"" + server.url() + "/patrol/businessIco/fire.png\",\"historyview\":{\"item\":\"PLACE\"},"
                + "\"editview\":{\"form_id\":\"fire\",\"fields\":[{\"name\":\"PLACE\",\"alias\":\"地点\"}]}}");
        server.patrol.addIcon("fire.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return server;
    }

    @Test
    public void signsInAndOpensTheMainPage() throws Exception {
        serverWithUser("13800000011", "secret");
        Intent next = signIn("13800000011", "secret");
        assertNotNull(next);
        assertEquals(XHMainActivity.class.getName(), next.getComponent().getClassName());
        XHMainActivity main = open(next);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        String shown = texts(main.findViewById(R.id.xh_main_tab_host));
        assertTrue(shown, shown.contains("地图") && shown.contains("通信录") && shown.contains("我的"));
    }

    /** From the main page's tabs: the contacts tab lists the signed-in user's team from the patrol server. */
    @Test
    public void contactsTabListsTheTeam() throws Exception {
        StubServer server = serverWithUser("13800000013", "secret");
        JsonObject mate = new JsonObject();
        mate.addProperty("real_name", "巡护员乙");
        mate.addProperty("org_bh", "530101");
        mate.addProperty("position", "护林员");
        server.patrol.addUser("13800000014", "other", mate);
        XHMainActivity main = open(signIn("13800000013", "secret"));
        main.tabHost.setCurrentTabByTag("通信录");
        for (int i = 0; i < 60 && !texts(main.findViewById(R.id.realtabcontent)).contains("巡护员乙"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        String shown = texts(main.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("巡护员乙"));
    }

    @Test
    public void wrongPasswordStaysWithTheMessage() throws Exception {
        serverWithUser("13800000012", "secret");
        assertNull(signIn("13800000012", "wrong"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("账号或密码错误!"));
    }
}
