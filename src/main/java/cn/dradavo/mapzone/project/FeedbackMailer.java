/*
 * Sends a user feedback mail over SMTP, optionally with the app's log folder zipped and attached,
 * and reports success as a boolean. sendFeedback reads the server host, port and SSL flag from
 * AppSettings and builds an authenticated JavaMail session whose credentials come from
 * MailAuthenticator. It then assembles a mixed multipart message with an HTML body and the
 * optional zip, and sends it. Any exception is swallowed and turns into a false result. Static
 * helpers report the active network type and test strings for emptiness.
 */
package cn.dradavo.mapzone.project;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import cn.dradavo.mapzone.common2.AppConfig;
import com.calvira.dradavo.common.AppSettings;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class FeedbackMailer {
    /** The AppSettings keys of the mail server: host, port, and "true" for TLS from the start. */
    public static final String KEY_SMTP_HOST = "feedback_smtp_host";
    public static final String KEY_SMTP_PORT = "feedback_smtp_port";
    public static final String KEY_SMTP_SSL = "feedback_smtp_ssl";

    public boolean sendFeedback(boolean withLog,String content){

        Properties props = new Properties();
        props.put("mail.smtp.protocol", "smtp");
        // With auth on, the session asks MailAuthenticator for the user name and password when it
        // connects.
        props.put("mail.smtp.auth", "true");

        // The server comes from the settings (a run points them at its own mail server); a
        // server that speaks TLS from the first byte is marked by KEY_SMTP_SSL.
        AppSettings settings = AppSettings.getInstance();
        // The host is kept in a local because transport.connect below needs it too; the port
        // defaults to 25 and SSL to off.
        String smtpHost = settings.getPreference(KEY_SMTP_HOST, "smtp.sina.com");
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", settings.getPreference(KEY_SMTP_PORT, "25"));
        props.put("mail.smtp.ssl.enable", settings.getPreference(KEY_SMTP_SSL, "false"));
        props.put("mail.smtp.starttls.enable", "true");
        // STARTTLS is both enabled and required, so with the defaults a server that cannot upgrade
        // the plain connection makes sending fail and the method return false.
        props.put("mail.smtp.starttls.required", "true");


        Session session = Session.getInstance(props,new MailAuthenticator());

        // Display name shown for the sender address; the recipient is shown under the app name.
        String newFileName = AppConfig.appName + "问题收集邮箱";
        String fromAddr = "feedback.sender@mail.example";
        String toAddr = "feedback.inbox@mail.example";
        String username = "feedback.sender@mail.example";//发件人邮件账户
        String password = "YOUR_MAIL_PASSWORD";

        boolean bSuccess= false ;
        // Serves as the subject prefix and, when a log is attached, as the zip file name; without
        // a log the subject is this default title.
        String strSendFileName = "用户问题反馈";
        try {
            InternetAddress from = new InternetAddress(fromAddr,newFileName);
            InternetAddress to = new InternetAddress(toAddr, AppConfig.appName);

            // 1、创建一封邮件的实例对象
            MimeBodyPart logAttachment = new MimeBodyPart();
            MimeMultipart multi = new MimeMultipart("mixed");
            // 内容
            String disContext = "没有填写反馈信息";
            // isEmpty also treats the literal text "null" as empty, so such content is replaced by
            // the placeholder sentence.
            if (!isEmpty(content)) {
                disContext = content;
            }
            MimeBodyPart contend = new MimeBodyPart();
            // The body is declared as GBK-encoded HTML, so any markup in content is rendered
            // rather than shown as text.
            contend.setContent(disContext, "text/html;charset=GBK"); // 发送HTML格式的邮件。
            multi.addBodyPart(contend);

            // 2、设置日志文件附件
            if (withLog) {
                //压缩日志文件
                String path = Environment.getExternalStorageDirectory().getPath() + "/"+ AppConfig.appName+"/日志/";
                // The timestamp gives each zip a distinct name per second, and its pattern has no
                // spaces or colons, so it fits in a file name.
                String timestr = buildTimestamp();
                strSendFileName = AppConfig.appName + timestr + ".zip";
                String distFile = Environment.getExternalStorageDirectory().getPath() + "/"+AppConfig.appName+"/"+strSendFileName;
                // The zip is written into the app folder, beside the log folder rather than inside
                // it, so it is not packed into itself.
                ZipUtils.zip(path, distFile);
                FileDataSource fsLog = new FileDataSource(Environment.getExternalStorageDirectory().getPath() + "/"+AppConfig.appName+"/"+strSendFileName);
                logAttachment.setDataHandler(new DataHandler(fsLog));
                String nameLog = fsLog.getName();
                logAttachment.setFileName(nameLog);
                multi.addBodyPart(logAttachment);
            }
            // 3.创建一个Message，它相当于是邮件内容
            MimeMessage message = new MimeMessage(session);
            message.setContent(multi);
            message.setSubject(strSendFileName + "(见附件)");
            message.setFrom(from);
            message.addRecipient(Message.RecipientType.TO, to);

            // saveChanges fills in the MIME headers from the parts set above before the message is
            // handed to the transport.
            message.saveChanges();

            // 4.根据Session获取邮件传输对象
            Transport transport = session.getTransport("smtp");

            // 5.使用邮箱的用户名和密码连上邮件服务器，发送邮件时，发件人需要提交邮箱的用户名和密码给smtp服务器，
            // 用户名和密码都通过验证之后才能够正常发送邮件给收件人。
            transport.connect(smtpHost, username,password);
            // 6. 发送邮件, 发到所有的收件地址
            Transport.send(message);
            // Set only after send returns, so any earlier exception leaves the result false.
            bSuccess = true;
            // 7. 关闭连接
            transport.close();
        } catch (Exception e) {
            // 发送失败时通过返回值体现
        }

        // Runs after the try whether or not sending worked, removing the file named by
        // strSendFileName in the app folder; after a log attachment this is the zip just built.
        File delFile = new File(Environment.getExternalStorageDirectory().getPath() + "/"+AppConfig.appName+"/"+strSendFileName);
        if(delFile.exists()){
            delFile.delete();
        }
        return bSuccess;
    }
    /**
     * Handed to Session.getInstance; because mail.smtp.auth is true, the session calls it for
     * credentials when connecting.
     */
    public class MailAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            //用户名、密码
            String userName = "feedback.sender@mail.example";
            String password = "YOUR_MAIL_PASSWORD";
            return new PasswordAuthentication(userName, password);
        }
    }
    private String buildTimestamp(){
        String format = "yyyy-MM-dd_hhmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }
    /**
     * Static and shared, so it holds the result of the latest getNetworkType call; it reads 1
     * before any call.
     */
    static int networkType = 1;//网络类型：0表示无网络，1表示wifi,2表示移动网络

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Any active network other than Wi-Fi, not only cellular, is reported as 2; no active
        // network gives 0.
        if (cm != null && networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            } else {
                networkType = 2;
            }
        } else {
            networkType = 0;
        }
        return networkType;
    }

    public static boolean isEmpty(String str) {
        // Returns true for null, "" and the literal string "null"; anything else, even whitespace,
        // counts as non-empty.
        return !(str != null && !str.equals("") && !str.equals("null"));
    }
}
