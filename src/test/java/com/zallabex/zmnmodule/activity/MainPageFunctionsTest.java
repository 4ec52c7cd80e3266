/*
 * Drives the patrol main activity under Robolectric against a stub server, from sign-in through
 * the notice badge, contacts filtered by org or by title, contact calls, SOS calls and texts, and
 * the map data download. Each test first puts users, notices, pages or map packages on the server,
 * and only then signs in through the login test's helpers. The SMS shadow below keeps one
 * SmsManager in a static field, so every SOS test reads sent texts from that same instance. Tests
 * that switch LaunchConfig.mode to 2 rely on the @After method to set it back and to unsubscribe
 * the page-state singleton from EventBus.
 */
package com.zallabex.zmnmodule.activity;

import static com.zallabex.zmnmodule.activity.MySettingScreensTest.waitFor;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.serverWithUser;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.signIn;
import static com.zallabex.zmnmodule.activity.XhLoginActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.common.track.LaunchConfig;
import com.zallabex.zmnmodule.service.NoticeLoop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.server.StubServer;

/** What the patrol main page offers beside the map: notices with their unread badge, the contacts (both tab sets) and SOS. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MainPageFunctionsTest.SmsCapableManager.class)
public class MainPageFunctionsTest {

    /** The phone's SMS service: long text goes in parts of 70 characters, as for Chinese text. */
    @org.robolectric.annotation.Implements(android.telephony.SmsManager.class)
    public static class SmsCapableManager extends org.robolectric.shadows.ShadowSmsManager {
        /**
         * Created on the first getDefault call and then kept for the rest of the run, so each
         * later call returns the same manager and its recorded sends.
         */
        private static android.telephony.SmsManager phones;

        /** The phone's own manager, made under this shadow (the process-wide one may have been made under another test's). */
        @org.robolectric.annotation.Implementation
        protected static android.telephony.SmsManager getDefault() {
            // Null only on the first call; after that the cached manager is returned without
            // building another.
            if (phones == null) {
                // Calls the non-public constructor by reflection with a null Context and the
                // default SMS subscription id, so the manager is built while this shadow is active
                // and shadowOf can read what it sent.
                phones = org.robolectric.util.ReflectionHelpers.callConstructor(android.telephony.SmsManager.class,
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context.class, null),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.telephony.SmsManager.getDefaultSmsSubscriptionId()));
            }
            return phones;
        }

        /**
         * Cuts the text into fixed 70-character chunks. For example, 150 characters give parts
         * 0–70, 70–140 and 140–150, which is three parts. Empty text gives an empty list because
         * the loop body never runs.
         */
        @org.robolectric.annotation.Implementation
        protected java.util.ArrayList<String> divideMessage(String text) {
            java.util.ArrayList<String> parts = new java.util.ArrayList<>();
            // Math.min trims the last chunk to the text's end, so substring never runs past it.
            for (int start = 0; start < text.length(); start += 70) parts.add(text.substring(start, Math.min(text.length(), start + 70)));
            return parts;
        }
    }

    /**
     * Runs after every test, so a mode-2 test cannot leave mode 2 for the next one, and the next
     * test starts with the MainPageStateBiz singleton not subscribed to the default EventBus.
     */
    @After
    public void releaseHomeState() {
        LaunchConfig.mode = 1;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance());
    }

    /**
     * Signs in with the fixed password every stub user gets, and requires the sign-in to return
     * the Intent for the next screen. It then opens that screen through XhLoginActivityTest.open
     * and returns it as the main activity.
     */
    private static XHMainActivity signedIn(String phone) throws Exception {
        Intent next = signIn(phone, "secret");
        // When sign-in yields no Intent, the failure message is the text of the latest dialog, or
        // an empty string if no dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), next != null);
        return XhLoginActivityTest.open(next);
    }

    /** A teammate of the org (its own org code keeps this test's contacts apart from the other tests' users). */
    static JsonObject addUser(StubServer server, String phone, String name, String org, String orgName, String title) {
        // Builds the profile the stub server returns for this phone. Callers that change it
        // afterwards register it again with server.patrol.addUser.
        JsonObject info = new JsonObject();
        // The ids are the phone and the org code with a "u" or "o" prefix. For example, org 530188
        // gets org_id o530188.
        info.addProperty("user_id", "u" + phone);
        info.addProperty("real_name", name);
        // Blanks the SOS numbers and the other profile fields. A test that needs SOS numbers sets
        // them afterwards, as the landline test does.
        for (String field : new String[]{"user_department", "sos_sms_phone", "sos_call_phone", "sex", "education", "nation", "maritalStatus"}) {
            info.addProperty(field, "");
        }
        info.addProperty("position", title);
        info.addProperty("org_id", "o" + org);
        info.addProperty("org_bh", org);
        info.addProperty("org_name", orgName);
        // Layer version 0 is the baseline. The map data test raises it to 7 and registers the user
        // again.
        info.addProperty("layer_version", "0");
        info.addProperty("business_version", "FIRE:1");
        server.patrol.addUser(phone, "secret", info);
        return info;
    }

    /** The list row that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Looks only at rows the RecyclerView currently has as children, and returns the first
        // whose text contains the given text. Null means no such row yet, so callers wait until
        // the result is non-null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * One notice on the server should show as the count 1 on the 信息 tab's badge, and the 通知公告 row
     * should open the notice list that shows it.
     */
    @Test
    public void noticeBadgeCountsTheNewNoticeAndTheListShowsIt() throws Exception {
        StubServer server = serverWithUser("13800000151", "secret");
        server.patrol.addNotice("13800000151", "明日护林防火检查", "林场", 2);
        // a fresh round for this user, as after a logout
        NoticeLoop.stop();
        // Signs in after NoticeLoop.stop, so the loop's next request is made for this user.
        XHMainActivity main = signedIn("13800000151");
        main.tabHost.setCurrentTabByTag("信息");
        // Lets the tab switch settle for a second of main-looper time before the notice request is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NoticeLoop.requestNotices();
        // Polls until the badge view exists and is visible, because the notice request is answered
        // asynchronously.
        waitFor(() -> main.findViewById(R.id.iv_icon_nocice_num) != null && main.findViewById(R.id.iv_icon_nocice_num).getVisibility() == View.VISIBLE);
        // The server holds exactly one notice for this phone, so the badge text is "1".
        assertEquals("1", ((TextView) main.findViewById(R.id.iv_icon_nocice_num)).getText().toString());

        row(main.findViewById(R.id.recy_func_list), "通知公告").performClick();
        // A one-element array lets the lambda passed to waitFor store the Intent it found, since
        // the local itself must stay effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // If no activity started, the failure message shows the latest dialog's text, or "none".
        assertTrue(ShadowDialog.getLatestDialog() == null ? "none" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), started[0] != null);
        assertEquals(NoticeListActivity.class.getName(), started[0].getComponent().getClassName());
        // Builds the notice list from the captured Intent, so it receives the same extras the main
        // page sent.
        NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class, started[0]).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(notices.getWindow().getDecorView()), texts(notices.getWindow().getDecorView()).contains("明日护林防火检查"));
    }

    /** Launch mode 1: the contacts tab narrows to the org picked in the org tree; a tap on a contact places the call. */
    @Test
    public void contactsFilterByOrgAndCallTheContact() throws Exception {
        StubServer server = serverWithUser("13800000152", "secret");
        // Two users share org 530188. The third is in 53018801, whose code starts with 530188, and
        // picking that sub-org later should leave only the third user.
        addUser(server, "13800000152", "巡护员丁", "530188", "北山林场", "护林员");
        addUser(server, "13800000153", "巡护员戊", "530188", "北山林场", "护林员");
        addUser(server, "13800000154", "巡护员己", "53018801", "一分场", "队长");
        // no org picked before (the logout clears the pick)
        com.calvira.dradavo.common.AppSettings.getInstance().setString("address_org_list_select_item", "");
        XHMainActivity main = signedIn("13800000152");
        main.tabHost.setCurrentTabByTag("通信录");
        // Before any pick, the list holds users from both orgs. The test waits for the sub-org
        // member, then checks that a parent-org member is shown too.
        waitFor(() -> texts(main.findViewById(R.id.realtabcontent)).contains("巡护员己"));
        assertTrue(texts(main.findViewById(R.id.realtabcontent)), texts(main.findViewById(R.id.realtabcontent)).contains("巡护员戊"));

        // The selector opens the org tree in a PopupWindow, which Robolectric reports as the
        // latest popup.
        main.findViewById(R.id.tv_org_list_selector).performClick();
        PopupWindow tree = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView orgs = tree.getContentView().findViewById(R.id.item_mullti_leave_recycler);
        // The tree's rows appear asynchronously, so the test polls until the 一分场 row is laid out.
        waitFor(() -> row(orgs, "一分场") != null);
        // The tap goes to the row's political button rather than to the row itself.
        row(orgs, "一分场").findViewById(R.id.btn_location_tree_list_item_political).performClick();
        // Polls until the list has reloaded: the sub-org member is present and the parent-org
        // member is gone.
        waitFor(() -> texts(main.findViewById(R.id.realtabcontent)).contains("巡护员己") && !texts(main.findViewById(R.id.realtabcontent)).contains("巡护员戊"));
        String shown = texts(main.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("巡护员己") && !shown.contains("巡护员戊"));

        // A tap on a contact does not call at once. It shows an AlertDialog whose negative button
        // places the call.
        row(main.findViewById(R.id.recycler_view_address), "巡护员己").performClick();
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer == null ? "none" : texts(offer.getWindow().getDecorView()), offer != null && offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An ACTION_CALL Intent carries a tel: URI with the chosen contact's phone, the third user
        // added above.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000154", call.getDataString());

        // The contacts tab's question mark: how calls are placed, a page of the patrol server.
        server.patrol.addPage("call.html", "<html><body>拨打电话说明</body></html>");
        // The question mark opens CallPhoneExplainActivity. The expected URL is the stub server's
        // base URL plus the help path of the page added above.
        main.addressHint.performClick();
        MySettingScreensTest.assertLoadsPage(Robolectric.buildActivity(com.zallabex.zmnmodule.CallPhoneExplainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get(), server.url() + "/patrol/mobile/webService/help/call.html", "拨打电话说明");
    }

    /** Launch mode 2: the contacts tab of activity.address narrows to the title picked in its spinner. */
    @Test
    public void contactsOfLaunchMode2FilterByTitle() throws Exception {
        StubServer server = serverWithUser("13800000155", "secret");
        // All three users share org 530177, so only their titles tell them apart: two 护林员 and one
        // 站长.
        addUser(server, "13800000155", "巡护员庚", "530177", "南山林场", "护林员");
        addUser(server, "13800000156", "巡护员辛", "530177", "南山林场", "护林员");
        addUser(server, "13800000157", "巡护员壬", "530177", "南山林场", "站长");
        // Set before sign-in so the main page is built in mode 2. releaseHomeState sets it back to
        // 1 afterwards.
        LaunchConfig.mode = 2;
        // An empty pick means no org filter is carried over from an earlier test.
        com.calvira.dradavo.common.AppSettings.getInstance().setString("address_org_list_select_item", "");
        XHMainActivity main = signedIn("13800000155");
        main.tabHost.setCurrentTabByTag("通信录");
        waitFor(() -> texts(main.findViewById(R.id.realtabcontent)).contains("巡护员壬"));
        assertTrue(texts(main.findViewById(R.id.realtabcontent)), texts(main.findViewById(R.id.realtabcontent)).contains("巡护员辛"));

        // In mode 2 this selector is a Spinner of titles, not the org tree used in mode 1.
        Spinner titles = main.findViewById(R.id.tv_org_list_selector_zc);
        int chief = -1;
        // Keeps the position of the 站长 entry. If the title is missing, chief stays -1.
        for (int i = 0; i < titles.getCount(); i++) if ("站长".equals(titles.getItemAtPosition(i))) chief = i;
        titles.setSelection(chief);
        // Polls until the reload shows the 站长 user and no longer shows a 护林员 user.
        waitFor(() -> texts(main.findViewById(R.id.realtabcontent)).contains("巡护员壬") && !texts(main.findViewById(R.id.realtabcontent)).contains("巡护员辛"));
        String shown = texts(main.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("巡护员壬") && !shown.contains("巡护员辛"));
    }

    /** Launch mode 2: a pull-up past the last contact, then a title picked in the spinner: that title's contacts from their first page, alone. */
    @Test
    public void contactsOfLaunchMode2FilterByTitleAfterLoadingMore() throws Exception {
        StubServer server = serverWithUser("13800000159", "secret");
        addUser(server, "13800000159", "巡护员癸", "530178", "北山林场", "护林员");
        addUser(server, "13800000160", "巡护员子", "530178", "北山林场", "护林员");
        addUser(server, "13800000161", "巡护员丑", "530178", "北山林场", "站长");
        LaunchConfig.mode = 2;
        com.calvira.dradavo.common.AppSettings.getInstance().setString("address_org_list_select_item", "");
        XHMainActivity main = signedIn("13800000159");
        main.tabHost.setCurrentTabByTag("通信录");
        View content = main.findViewById(R.id.realtabcontent);
        // Waits until both titles are on the first page, so the pull-up below starts from a full
        // list.
        waitFor(() -> texts(content).contains("巡护员丑") && texts(content).contains("巡护员子"));
        // pulled up at the list's end: the next page holds no one
        int asked = server.patrol.records("getAddressList.do").size();
        View layout = content.findViewById(R.id.fg_refresh_Layout);
        // All four events share the same down time t, as one gesture. Their event times step by 10
        // ms.
        long t = android.os.SystemClock.uptimeMillis();
        // The drag starts at y=400 and moves up to y=200 and then y=10, an upward pull at the
        // list's end that the refresh layout takes as a request for more.
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 400, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 10, 200, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 10, 10, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Polls until the server has recorded at least one request beyond the baseline.
        waitFor(() -> server.patrol.records("getAddressList.do").size() > asked);
        // The first request after the pull-up asks for page 2, the page after the one already
        // shown.
        assertEquals("2", server.patrol.records("getAddressList.do").get(asked).get("pagenum").getAsString());

        Spinner titles = main.findViewById(R.id.tv_org_list_selector_zc);
        int chief = -1;
        for (int i = 0; i < titles.getCount(); i++) if ("站长".equals(titles.getItemAtPosition(i))) chief = i;
        // Picking a title after page 2 was requested must reload that title from its first page,
        // replacing the rows of the earlier pages.
        titles.setSelection(chief);
        waitFor(() -> !texts(content).contains("巡护员子"));
        String shown = texts(content);
        // Only the 站长 user may remain. A leftover row from the earlier pages would make the 子
        // check fail.
        assertTrue(shown, shown.contains("巡护员丑") && !shown.contains("巡护员子"));
    }

    /** SOS: the numbers saved on the profile page get the call and the SMS with the user's name and position. */
    @Test
    public void sosCallsAndTextsTheProfilesNumbers() throws Exception {
        serverWithUser("13800000158", "secret");
        XHMainActivity main = signedIn("13800000158");
        main.tabHost.setCurrentTabByTag("我的");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The 我的 tab's user-info row starts the profile screen, which is built from the Intent it
        // sent.
        main.findViewById(R.id.xh_setting_user_info).performClick();
        XhUserInformation profile = Robolectric.buildActivity(XhUserInformation.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) profile.findViewById(R.id.xh_user_sms_one)).setText("13900000058");
        ((EditText) profile.findViewById(R.id.xh_user_emergencyContactPhone)).setText("13900000059");
        // Saving is asynchronous. The profile finishes once the save is done, which is what the
        // test waits for.
        profile.findViewById(R.id.xh_user_submit_btn).performClick();
        waitFor(profile::isFinishing);

        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the SIM state to ready before SOS is triggered.
        shadowOf(telephony).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.05);
        fix.setLongitude(102.72);
        // Puts a known fix in the main page's location cache, so the SMS can be checked for 25.05
        // and 102.72.
        main.updateLocationCache(fix);
        main.tabHost.setCurrentTabByTag("地图");
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        // SOS first shows a dialog with call and message checkboxes. Both are checked, so one
        // confirm should do both.
        View choice = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((CheckBox) choice.findViewById(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        ((CheckBox) choice.findViewById(R.id.xh_main_page_sos_type_message)).setChecked(true);
        choice.findViewById(R.id.dialog_sure).performClick();

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The call goes to the number saved in the emergency-contact field, not to the SMS number.
        assertEquals("tel:13900000059", call.getDataString());
        // SmsManager.getDefault is answered by the shadow above, so this is the same manager the
        // SOS code sent through.
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000058", sms.getDestinationAddress());
        // The text must hold the signed-in user's name and both coordinates of the cached fix.
        assertTrue(sms.getText(), sms.getText().contains("巡护员甲") && sms.getText().contains("25.05") && sms.getText().contains("102.72"));
        // Confirming closes the choice dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The org's map data as the data server packs it: map.mzmap over data.zdb, whose stand layer PG holds one square (113.50-113.51, 30.25-30.26). */
    static byte[] standsPackage() throws Exception {
        // Builds the package in the app's cache directory. mkdirs does nothing if the directory
        // already exists.
        java.io.File made = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "stands");
        made.mkdirs();
        workspace.model.Workspace ws = new workspace.mapzone.WorkspaceImpl();
        // load on a data.zdb path inside that directory must succeed before layers can be made.
        assertTrue(ws.load(new java.io.File(made, "data.zdb").getPath()));
        workspace.mapzone.FieldListImpl fields = new workspace.mapzone.FieldListImpl();
        // NAME is the one attribute field, with the alias 小班号.
        workspace.mapzone.FieldDefImpl name = new workspace.mapzone.FieldDefImpl();
        name.setName("NAME");
        name.setAlias("小班号");
        name.setLength(50);
        name.setPrecision(10);
        fields.addField(name);
        com.draderio.core.data.table.CheckErrorRecord stand = new com.draderio.core.data.table.CheckErrorRecord("PG");
        stand.setValue("NAME", "0101");
        // The stand's geometry is in SRID 4490, the same code used by createLayer and by the map
        // file below.
        stand.setGeometry(new geo.mobile.map.sdk.core.data.geometry.Geometry2(app.geometry.crs.CoordinateSystem.fromSrid(4490), app.map.layer.FeatureLayerDrawTest.square(113.50)));
        // Creates layer PG, named 小班, and saves the single stand record into it.
        ws.createLayer(fields, "PG", "小班", 5, 4490, 0, 0).save(stand);
        // Closes the workspace before its file is read into the archive.
        ws.close();
        // The map is centred at 113.505, 30.255, the midpoint of the stand square, so the stand
        // lies at the centre of the opened map.
        java.nio.file.Files.write(new java.io.File(made, "map.mzmap").toPath(), ("<map title='巡护' srid='4490' centerX='113.505' centerY='30.255' scale='20000' zdb='data.zdb'>"
                + "<layer name='PG'/></map>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        // Every file in the directory becomes a top-level entry named after the file. Closing the
        // stream in try-with-resources finishes the archive before toByteArray reads it.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
            // listFiles returns whatever is in the directory, so files left by an earlier call in
            // the same cache go into the archive too.
            for (java.io.File f : made.listFiles()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
            }
        }
        return zipped.toByteArray();
    }

    /** Map data: a newer layer version on the patrol server makes the main page download the org's map data project through the data sync (app.transfer); 完成 opens it on the page, where a tap on a stand selects it. */
    @Test
    public void newerLayerVersionDownloadsTheMapData() throws Exception {
        StubServer server = serverWithUser("13800000159", "secret");
        JsonObject info = addUser(server, "13800000159", "巡护员癸", "530166", "东山林场", "护林员");
        // the project of the app and the org's first four digits
        server.mapzone.addScheme(RuntimeEnvironment.getApplication().getString(cn.dradavo.mapzone.R.string.mapzone_id) + "_5301", "巡护数据", "", standsPackage());
        // A layer_version above the 0 the device holds is what makes the main page fetch the map
        // data. The user is registered again so the server returns the new value.
        info.addProperty("layer_version", "7");
        server.patrol.addUser("13800000159", "secret", info);
        // as the start reads it: app_config.conf shows the home's 采集, select tools and 删除
        new cn.dradavo.mapzone.config.APPConfigReflection(RuntimeEnvironment.getApplication()).reflectionConfig();
        XHMainActivity main = signedIn("13800000159");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // with map data already on the device the user is asked first
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("服务器数据有更新")) {
            // Accepts the update so the download proceeds. When no such dialog is showing, the
            // download goes ahead without a question.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        }
        // The project is unpacked into the app data directory under xhlayer_ plus the phone.
        java.io.File project = new java.io.File(com.calvira.dradavo.common.AppSettings.getInstance().getDataDir(), "xhlayer_13800000159");
        // Polls for the map file, then checks the database file too, so both archive entries have
        // been unpacked.
        waitFor(() -> new java.io.File(project, "map.mzmap").exists());
        assertTrue(new java.io.File(project, "data.zdb").exists());
        // the download dialog's 完成, once the download is done, opens the map data and records its version
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_finish) != null
                && ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_finish).getVisibility() == View.VISIBLE);
        // The session's layer version is only updated after 完成 is tapped, as the next wait shows.
        ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_finish).performClick();
        waitFor(() -> "7".equals(com.zallabex.zmnmodule.login2.UserSession.getInstance().getUser().getLayer_version()));
        assertEquals("7", com.zallabex.zmnmodule.login2.UserSession.getInstance().getUser().getLayer_version());
        var control = main.getMapControl();
        // Waits until the config manager's project path points at the downloaded project.
        // String.valueOf turns a null path into the text "null" instead of failing.
        waitFor(() -> String.valueOf(com.draderio.core.data.table.ConfigManager.getInstance().getProjectPath()).contains("xhlayer_13800000159"));
        cn.dradavo.mapzone.activity.Home.settle();
        assertTrue(texts(main.getWindow().getDecorView()), ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The downloaded map holds exactly one feature layer, PG.
        assertEquals(1, control.getGeoMap().getFeatureLayers().size());
        // a tap on the stand, then the map's frame that tells the page of the selection
        android.graphics.PointF stand = control.toScreenPoint(new app.geometry.GeoPoint(app.geometry.crs.CoordinateSystem.fromSrid(4490), 113.505, 30.255));
        // A down and an up at the same point 50 ms apart, at the screen position of the square's
        // centre, is a tap on the stand.
        long now = android.os.SystemClock.uptimeMillis();
        control.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, stand.x, stand.y, 0));
        control.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, stand.x, stand.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Draws one frame into a bitmap the size of the map control. This needs the control to be
        // laid out, because createBitmap rejects a zero width or height.
        control.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(control.getWidth(), control.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly the one stand is selected.
        assertEquals(1, control.getGeoMap().getSelectedFeatures().size());
        TextView details = cn.dradavo.mapzone.activity.Home.find(main.getWindow().getDecorView(), "属性");
        assertTrue(texts(main.getWindow().getDecorView()), details != null && details.isShown());
        // the selection bar's 更多, clear of the patrol page's keys and tab bar, opens its tools
        XhLoginActivityTest.tap(cn.dradavo.mapzone.activity.Home.find(main.getWindow().getDecorView(), cn.dradavo.mapzone.wiget.ToolButton.class, b -> "更多".equals(b.getText())), "更多");
        // 更多 shows its tools in a popup, found as the latest PopupWindow.
        android.widget.GridView tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(cn.dradavo.mapzone.R.id.select_tools_view_gridview);
        assertTrue(tools.isShown());
        // its 节点列表 opens the stand's form in the sidebar, whose keys lie clear of the title bar, 开始巡护 and the selection bar
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            // Clicks the grid child at the same index as the matching adapter item.
            if ("节点列表".equals(((cn.dradavo.mapzone.bean.DetailsMenusBean) tools.getAdapter().getItem(i)).getMenuName())) tools.performItemClick(tools.getChildAt(i), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View sidebar = main.findViewById(cn.dradavo.mapzone.R.id.fl_layout_sidebar_form);
        // Each tap goes through XhLoginActivityTest.tap, first to full screen, then to the 数据检查
        // key, then to back.
        XhLoginActivityTest.tap(sidebar.findViewById(cn.dradavo.mapzone.R.id.fl_button_full_screen_sidebar_form), "全屏");
        XhLoginActivityTest.tap(sidebar.findViewWithTag("数据检查"), "数据检查");
        XhLoginActivityTest.tap(sidebar.findViewById(cn.dradavo.mapzone.R.id.fl_button_back_sidebar_form), "返回");
        shadowOf(Looper.getMainLooper()).idle();
        // After back, no fragment is left in the sidebar container.
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(cn.dradavo.mapzone.R.id.fl_layout_sidebar_form));
        // the bottom bar's 清空, clear of 开始巡护, clears the selection
        XhLoginActivityTest.tap(cn.dradavo.mapzone.activity.Home.find(main.getWindow().getDecorView(), cn.dradavo.mapzone.wiget.ToolButton.class, b -> "清空".equals(b.getText())), "清空");
        // 清空 leaves no feature selected.
        assertEquals(0, control.getGeoMap().getSelectedFeatures().size());
    }

    /** SOS without a configured number tells the user to ask the administrator and places no call. */
    @Test
    public void sosWithoutNumbersPlacesNoCall() throws Exception {
        // This user's SOS numbers are not set by this test.
        serverWithUser("13800000160", "secret");
        XHMainActivity main = signedIn("13800000160");
        main.tabHost.setCurrentTabByTag("地图");
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        // The dialog text must carry the failure message for a missing SOS number.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("呼叫失败，未配置求救电话，请联系管理员"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Passes when nothing was started, or when the started Intent is not a call.
        assertTrue(next == null || !Intent.ACTION_CALL.equals(next.getAction()));
    }

    /** SOS to a landline that the profile holds (Beijing's area code 010, as the server gives it) places the call. */
    @Test
    public void sosCallsTheProfilesLandline() throws Exception {
        StubServer server = serverWithUser("13800000162", "secret");
        JsonObject info = addUser(server, "13800000162", "巡护员寅", "530179", "西山林场", "护林员");
        // These fields are set after addUser has blanked them, then the user is registered again
        // so sign-in returns them.
        info.addProperty("sos_call_phone", "010-62345678");
        info.addProperty("sos_sms_phone", "13900000062");
        server.patrol.addUser("13800000162", "secret", info);
        XHMainActivity main = signedIn("13800000162");
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is marked ready, as in the other SOS call test.
        shadowOf(telephony).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        main.tabHost.setCurrentTabByTag("地图");
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        View choice = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((CheckBox) choice.findViewById(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        ((CheckBox) choice.findViewById(R.id.xh_main_page_sos_type_message)).setChecked(false);
        // Only the call box is checked, so this confirm places a call and sends no text.
        choice.findViewById(R.id.dialog_sure).performClick();

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no call, the expected value is compared with the dialog's text, so the failure
        // shows what the page said.
        assertEquals("tel:010-62345678", call == null ? texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : call.getDataString());
    }
}
