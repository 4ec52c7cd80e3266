/*
 * Starts the stub server and the GreenMail SMTPS server on localhost and writes their addresses
 * into the program's static URL fields and into AppSettings. start must run before code that reads
 * those settings, and it calls mail(), which starts the mail server only once per process and sets
 * the process-wide default TLS context to trust GreenMail's certificate.
 */
package cn.dradavo.mapzone;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.upload.LogUploader;
import com.calvira.dradavo.obs.ObsConfig;
import com.dradavo.update.grauscaleupdate.GrayscaleUpdateManager;
import com.icegreen.greenmail.util.GreenMail;
import com.mzauthorization.AuthorizationManager;
import com.zallabex.zmnmodule.track.ServerUrls;

import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.project.FeedbackMailer;
import cn.dradavo.mapzone.project.ServerConfig;
import main.java.com.mz_map_adjunct.AdjunctManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import map.tile.layers.TileLayerManager;
import stubs.server.StubServer;
import stubs.server.TileHandler;

/**
 * The start's and the tests' set-up of the server stand-ins: starts them on free localhost ports
 * and points the program's server settings at them, so that no run calls an address the code names.
 */
public final class ServerSetup {
    /**
     * Created lazily by mail() and shared by every later call in the same process.
     */
    private static GreenMail mail;

    private ServerSetup() {
    }

    public static StubServer start() throws IOException {
        StubServer server = StubServer.start();
        // Full URLs, including the scheme, go to the URL fields; ServerConfig and the adjunct
        // setting take server.host() instead.
        ServerUrls.baseUrl = server.url();
        ServerUrls.defaultBaseUrl = server.url();
        ServerUrls.taskServerUrl = server.url();
        ServerUrls.fileServerUrl = server.url();
        ServerUrls.pingUrl = server.url();
        ServerUrls.helpUrl = server.url();
        ServerUrls.geocoderUrl = server.url() + "/geocoder";
        ObsConfig.endpoint = server.url();
        LogUploader.baseUrl = server.url();
        ServerConfig.setServerAddress(server.host());
        ServerConfig.setServiceProject("mapzone");
        ServerConfig.baseMapUrl = TileHandler.template(server, TileLayerManager.KEY_YAMI);
        APPConfiguration.ProjectConfig.interfaceForQueryPoint = server.url() + "/pointquery/query";
        APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails = server.url() + "/pointquery/details";
        // The adjunct setting is updated only when one is already loaded; otherwise it is skipped.
        if (AdjunctManager.getInstance().getSetting() != null) {
            AdjunctManager.getInstance().getSetting().setServiceAddress(server.host());
        }
        // initInstance binds the settings to the Robolectric application before any values are
        // written to them.
        AppSettings settings = AppSettings.initInstance(RuntimeEnvironment.getApplication());
        settings.setString(AuthorizationManager.KEY_SERVER_URL, server.url() + "/licence/activate");
        settings.setString(GrayscaleUpdateManager.KEY_UPDATE_URL, server.url());
        settings.setString(FeedbackMailer.KEY_SMTP_HOST, "127.0.0.1");
        // Asking for the port starts the mail server on its first use.
        settings.setString(FeedbackMailer.KEY_SMTP_PORT, String.valueOf(mail().getSmtps().getPort()));
        settings.setString(FeedbackMailer.KEY_SMTP_SSL, "true");
        return server;
    }

    /**
     * The mail stand-in: GreenMail's SMTP over TLS on a free localhost port, with the feedback sender's account. The
     * device trusts its certificate (the one GreenMail's key store holds).
     */
    public static synchronized GreenMail mail() throws IOException {
        // The method is synchronized and checks for null, so concurrent first calls still start
        // only one GreenMail.
        if (mail == null) {
            // Port 0 makes GreenMail pick a free port, which is why the port is read back later
            // instead of fixed.
            mail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTPS));
            mail.start();
            mail.setUser("feedback.sender@mail.example", "feedback.sender@mail.example", "YOUR_MAIL_PASSWORD");
            // The key store is read as PKCS12 from GreenMail's own classpath resource, and trust
            // managers are built from its certificates.
            try (InputStream keys = GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12")) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(keys, "changeit".toCharArray());
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, trust.getTrustManagers(), null);
                // From here on, connections that use the default TLS context trust the
                // certificates in that store, so the SMTPS connection to GreenMail can verify its
                // certificate.
                SSLContext.setDefault(tls);
            } catch (GeneralSecurityException e) {
                // Key store and TLS errors are wrapped so callers deal only with IOException.
                throw new IOException(e);
            }
        }
        return mail;
    }
}
