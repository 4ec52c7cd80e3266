/*
 * Runs the program's network classes against live servers. A stub server, restarted before each
 * test, answers the action endpoints, and one test builds its own HTTPS server to check host-name
 * verification. Results arrive through listener callbacks, so both helpers block on a one-count
 * latch for up to 20 seconds and read the recorded fields afterwards. Because of the latch, fields
 * written in a callback are visible to the test thread once await returns.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.server.StubServer;

/** The mapzone server's action protocol through the program's own request classes. */
@RunWith(RobolectricTestRunner.class)
public class ActionRequestTest {
    /**
     * Reassigned before each test; post builds its URLs from it.
     */
    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        server = cn.dradavo.mapzone.ServerSetup.start();
    }

    /**
     * Keeps whichever of response or failure arrives and releases the waiting test.
     */
    private static final class Answer implements ActionListener {
        final CountDownLatch done = new CountDownLatch(1);
        String response;
        String failure;

        @Override
        public void onActionResponse(String response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(String exception) {
            failure = exception;
            done.countDown();
        }
    }

    /**
     * The builder is given version 1001, and then the built request gets the caller's version
     * string. With 1001 the answer is accepted; with 1002 the test expects a version error.
     */
    private static Answer post(String endpoint, String version) throws InterruptedException {
        Answer answer = new Answer();
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(server.url() + "/mapzone/" + endpoint);
        builder.setVersion(1001);
        builder.setProjectVersion(1001);
        builder.setProjectId("app");
        builder.setOperatorId("deputy");
        builder.setListener(answer);
        ActionRequest request = builder.build();
        request.setVersion(version);
        new NetworkClient().postAction(request);
        assertTrue(answer.done.await(20, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void publicKeyArrivesAsActionAndData() throws Exception {
        Answer answer = post("getPublicKey.do", "1001");
        assertNull(answer.failure);
        // The answer is the action name and its JSON joined by "~". The key's "module" is a hex
        // string that must be 1024 bits long.
        String[] parts = answer.response.split("~");
        assertEquals("publicKey", parts[0]);
        JSONObject key = new JSONObject(parts[1]).getJSONObject("publicKey");
        assertEquals(1024, new BigInteger(key.getString("module"), 16).bitLength());
    }

    @Test
    public void answersOfAnotherVersionOrStatusFail() throws Exception {
        // Both checks read failure directly, so a request that unexpectedly succeeds ends the test
        // with a NullPointerException rather than an assertion message.
        assertTrue(post("getPublicKey.do", "1002").failure.contains("Response version error"));
        assertTrue(post("noSuchAction.do", "1001").failure.contains("code=404"));
    }

    private static final class Upload implements ResultCallback {
        final CountDownLatch done = new CountDownLatch(1);
        String data;
        String failure;

        @Override
        public void onResult(String version, String response) {
            data = response;
            done.countDown();
        }

        @Override
        public void onFailure(String e) {
            failure = e;
            done.countDown();
        }
    }

    /**
     * A new UploadCallback is made for each upload while the client is reused, so the certificate
     * set on the client governs both uploads in the TLS test.
     */
    private static Upload upload(NetworkClient client, String url) throws InterruptedException {
        Upload upload = new Upload();
        UploadCallback callback = new UploadCallback(url);
        callback.setListener(upload);
        client.uploadFile(callback);
        assertTrue(upload.done.await(20, TimeUnit.SECONDS));
        return upload;
    }

    @Test
    public void uploadWithCertificatesChecksTheHostName() throws Exception {
        // a server whose own certificate names localhost, which the client is given
        File dir = Files.createTempDirectory("tls").toFile();
        File keys = new File(dir, "server.p12");
        // The running JDK's keytool writes a PKCS12 store with one RSA key. Its certificate names
        // localhost as subject and as its only DNS alternative name. A non-zero exit fails the
        // test at once.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        // Only key managers are given: the server presents its certificate and asks none of the
        // client.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free loopback port, which is read back for the URLs.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            // Every path gets this same body. The assertion on data shows that the client is
            // expected to strip the leading 1001 and pass on only the JSON.
            byte[] answer = "1001{\"saved\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        https.start();
        try {
            NetworkClient client = new NetworkClient();
            client.setCertificates(new ByteArrayInputStream(store.getCertificate("server").getEncoded()));
            int port = https.getAddress().getPort();
            Upload named = upload(client, "https://localhost:" + port + "/upload.do");
            assertNull(named.failure);
            assertEquals("{\"saved\":1}", named.data);
            // the same certificate does not name 127.0.0.1
            Upload unnamed = upload(client, "https://127.0.0.1:" + port + "/upload.do");
            assertNull(unnamed.data);
            assertTrue(unnamed.failure, unnamed.failure.contains("SSLPeerUnverifiedException"));
        } finally {
            https.stop(0);
        }
    }
}
