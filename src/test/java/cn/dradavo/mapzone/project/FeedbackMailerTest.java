/*
 * Drives the feedback and licence screens as a user would and reads what arrives at an embedded
 * GreenMail server started through ServerSetup. The helper types text, clicks the send button, and
 * polls until a toast appears, since the outcome is reported only as a toast. One test switches on
 * the run log, walks from the home's toolbox to the feedback screen and unzips the mail's
 * attachment. Another test points the SMTP port at a closed socket to get the failure toast.
 */
package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.AuthorizationActivity;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MoreSettingsActivity;
import cn.dradavo.mapzone.activity.ProjectPropertyActivityTest;
import cn.dradavo.mapzone.activity.XhFeedBackActivity;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.SettingsAndRunLogTest;
import com.mzauthorization.AuthorizationManager;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The feedback mail job: the feedback screen's button sends the text through FeedbackMailer to the mail server the start's settings name, over TLS. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMailerTest {
    /**
     * The server is shared through ServerSetup, so its mailboxes are purged before each test and
     * the counts below see only that test's messages.
     */
    private GreenMail mail;

    @Before
    public void startMailServer() throws Exception {
        ServerSetup.start();
        mail = ServerSetup.mail();
        mail.purgeEmailFromAllMailboxes();
    }

    /** Types the text on the feedback screen and presses its button. */
    static String sendFromTheScreen(String text) throws Exception {
        XhFeedBackActivity screen = Robolectric.buildActivity(XhFeedBackActivity.class).setup().visible().get();
        ((EditText) screen.findViewById(R.id.xh_feed_back_content)).setText(text);
        screen.findViewById(R.id.xh_feed_back_upload_btn).performClick();
        // Sending may finish after performClick returns. The helper therefore waits for the first
        // toast and returns its text, which distinguishes the success message from the failure
        // message.
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackIsMailedToTheInbox() throws Exception {
        assertEquals("您的意见已提交，感谢您的支持！", sendFromTheScreen("地图无法打开"));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        // The recipient comes from the settings the mail server setup provides, not from anything
        // typed on the screen.
        assertEquals("feedback.inbox@mail.example", ((InternetAddress) received[0].getAllRecipients()[0]).getAddress());
        assertTrue(received[0].getSubject().startsWith("用户问题反馈"));
        // The typed text travels as the first body part of a multipart message.
        assertEquals("地图无法打开", ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent());
    }

    /** 问题反馈 from the home's toolbox with 日志 ticked: the mail's zip carries the run log that the start began. */
    @Test
    public void feedbackWithTheLogCarriesTheRunLog() throws Exception {
        // the run log's folder is read once a process: this test's program starts it in this test's folder
        SettingsAndRunLogTest.letGoOfTheRunLog();
        // Configuring the logger with the "MZRunLog" prefix and the settings' log folder makes the
        // file names match the "MZRunLog-" filter applied to the zip entries below.
        RunLogger.configure("", 1000L * 1024 * 1024, 50, 20 * 1024 * 1024, "MZRunLog", AppSettings.getInstance().getLogDir());
        MoreSettingsActivity more = ProjectPropertyActivityTest.openFromHomeMenu(Home.open(), "更多", MoreSettingsActivity.class);
        ProjectPropertyActivityTest.tapTool((GridView) more.findViewById(R.id.gv_tool_box_more_activity), "问题反馈");
        // Starting the screen from the intent the settings screen fired checks the real navigation
        // path rather than a freshly built activity.
        XhFeedBackActivity screen = Robolectric.buildActivity(XhFeedBackActivity.class, Shadows.shadowOf(more).getNextStartedActivity()).setup().visible().get();
        ((EditText) screen.findViewById(R.id.xh_feed_back_content)).setText("图层列表为空");
        ((CheckBox) screen.findViewById(R.id.xh_feed_back_upload_log_check)).setChecked(true);
        // Earlier screens may already have shown a toast, so this reset makes the wait below last
        // until this send's own toast appears.
        ShadowToast.reset();
        screen.findViewById(R.id.xh_feed_back_upload_btn).performClick();
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);

        MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
        String log = "";
        // With the log box ticked, the zip arrives as the second body part, after the text.
        try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                zip.transferTo(text);
                // Only run-log entries are appended, so any other files in the zip cannot satisfy
                // the assertion.
                log += e.getName().startsWith("MZRunLog-") ? text.toString("UTF-8") : "";
            }
        }
        // The settings screen opened during this test must appear in the log, which shows that the
        // zipped log is the one this test's run wrote.
        assertTrue(log, log.contains("cn.dradavo.mapzone.activity.MoreSettingsActivity"));
    }

    /** The licence screen's "send authorization info" menu item mails the device info the same way. */
    @Test
    public void authorizationInfoIsMailedFromTheLicenceScreen() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        new File(settings.getBaseDir()).mkdirs();
        // nothing checked the licence in this process yet (an earlier test's manager checked another folder)
        Field instance = AuthorizationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class).setup().visible().get();
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(screen.findMenuView(""), "更多");
        ListView menu = Home.find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Position 1 is the second entry of the popup's list. Clicking it through the adapter's
        // view mimics a tap on that entry.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        // Idling runs the queued main-looper work so the dialog opened by the menu item exists
        // before it is read.
        Home.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("授权验证信息发送成功", ShadowToast.getTextOfLatestToast());
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        String body = (String) ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent();
        // The body must begin with the device-info header and carry the problem-description line,
        // which shows the mail is built from device information rather than typed text.
        assertTrue(body, body.startsWith("本机信息:") && body.contains("\n问题说明:软件名:"));
    }

    @Test
    public void noMailServerReportsTheFailure() throws Exception {
        // Port 0 asks the system for a free port. Closing the socket at once leaves a port number
        // with nothing listening, so the SMTP connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        AppSettings.getInstance().setString(FeedbackMailer.KEY_SMTP_PORT, String.valueOf(closed.getLocalPort()));
        assertEquals("您的意见提交失败，请您稍后再试！", sendFromTheScreen("x"));
    }
}
