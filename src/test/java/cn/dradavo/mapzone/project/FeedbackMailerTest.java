package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AuthorizationActivity;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.XhFeedBackActivity;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.mzauthorization.AuthorizationManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import java.security.cert.X509Certificate;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The feedback mail job: the feedback screen's button sends the text through FeedbackMailer to the mail server its settings name, over TLS. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS server names cipher suites that Conscrypt rejects
public class FeedbackMailerTest {
    private GreenMail mail;
    private SSLContext systemDefault;

    @Before
    public void startMailServer() throws Exception {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        mail.start();
        mail.setUser("feedback.sender@mail.example", "feedback.sender@mail.example", "YOUR_MAIL_PASSWORD");
        // GreenMail's certificate is its own; this test's client trusts it
        systemDefault = SSLContext.getDefault();
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLContext.setDefault(trusting);
    }

    @After
    public void stopMailServer() {
        SSLContext.setDefault(systemDefault);
        mail.stop();
    }

    /** Points the settings at the given server, types the text on the feedback screen and presses its button. */
    static String sendFromTheScreen(int port, String text) throws Exception {
        AppSettings settings = Screens.freshSettings();
        settings.setString(FeedbackMailer.KEY_SMTP_HOST, "127.0.0.1");
        settings.setString(FeedbackMailer.KEY_SMTP_PORT, String.valueOf(port));
        settings.setString(FeedbackMailer.KEY_SMTP_SSL, "true");
        XhFeedBackActivity screen = Robolectric.buildActivity(XhFeedBackActivity.class).setup().visible().get();
        ((EditText) screen.findViewById(R.id.xh_feed_back_content)).setText(text);
        screen.findViewById(R.id.xh_feed_back_upload_btn).performClick();
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackIsMailedToTheInbox() throws Exception {
        assertEquals("您的意见已提交，感谢您的支持！", sendFromTheScreen(mail.getSmtps().getPort(), "地图无法打开"));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("feedback.inbox@mail.example", ((InternetAddress) received[0].getAllRecipients()[0]).getAddress());
        assertTrue(received[0].getSubject().startsWith("用户问题反馈"));
        assertEquals("地图无法打开", ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent());
    }

    /** The licence screen's "send authorization info" menu item mails the device info the same way. */
    @Test
    public void authorizationInfoIsMailedFromTheLicenceScreen() throws Exception {
        AppSettings settings = Screens.freshSettings();
        settings.setString(FeedbackMailer.KEY_SMTP_HOST, "127.0.0.1");
        settings.setString(FeedbackMailer.KEY_SMTP_PORT, String.valueOf(mail.getSmtps().getPort()));
        settings.setString(FeedbackMailer.KEY_SMTP_SSL, "true");
        new File(settings.getBaseDir()).mkdirs();
        // nothing checked the licence in this process yet (an earlier test's manager checked another folder)
        Field instance = AuthorizationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class).setup().visible().get();
        screen.findMenuView("").performClick();
        ListView menu = Home.find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        Home.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        DataSyncManagerTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("授权验证信息发送成功", ShadowToast.getTextOfLatestToast());
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        String body = (String) ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent();
        assertTrue(body, body.startsWith("本机信息:") && body.contains("\n问题说明:软件名:"));
    }

    @Test
    public void noMailServerReportsTheFailure() throws Exception {
        int port = mail.getSmtps().getPort();
        mail.stop();
        assertEquals("您的意见提交失败，请您稍后再试！", sendFromTheScreen(port, "x"));
    }
}
