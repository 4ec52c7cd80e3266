/*
 * Checks incremental upload from an open project. In the first test, two rows saved to table PT
 * are sent to the stub server as one package under group g-1, after which the change table PT_M
 * must hold no rows. In the second test, a pending attachment zip is sent to a local server that
 * answers every request with HTTP 200 and an HTML error page; the zip must stay on disk and the
 * summary must count one failure. clientLogging collects progress and error texts into a list so
 * the assertions can search them.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dradavo.mapzone.ServerSetup;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.tornelor.SyncSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;
import workspace.mapzone.WorkspaceImplTest;

/** Upload: the changed rows of the open project go to the server as an increment package, and the change table is emptied. */
@RunWith(RobolectricTestRunner.class)
public class IncrementalUploadTest {
    /**
     * Each test gets its own folder for the project, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void changedRowsAreUploadedAndTheChangeTableIsCleared() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        String zdb = folder.newFolder("plot") + "/data.zdb";
        WorkspaceImplTest.openProject(zdb);
        // Each saved row is a change that the upload must send and then clear from PT_M.
        for (String name : new String[]{"A", "B"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            assertTrue(record.save());
        }
        List<String> messages = new ArrayList<>();
        DataSyncClient client = clientLogging(messages);
        SyncSession session = new SyncSession(AppSettings.getInstance().getAttachmentDir(), server.url() + "/mapzone/uploadAdjunct.do", "app", "u", "t");

        // The session's upload URL points at the stub server's uploadAdjunct.do, so attachments go
        // to the same stub.
        client.runIncrementalUpload(zdb, server.host() + "/mapzone", "plots", "g-1", "PT", session, null);

        assertTrue(messages.toString(), messages.contains("增量数据上传成功"));
        // Both rows travel in a single increment package for group g-1.
        assertEquals(1, server.mapzone.uploads("g-1").size());
        assertEquals(0, ConfigManager.getInstance().getDataProvider().query("SELECT * FROM [PT_M]").getCount());
    }

    @Test
    public void anAttachmentPackageAnsweredWithAnErrorPageIsKept() throws Exception {
        Screens.freshSettings();
        String zdb = folder.newFolder("plot") + "/data.zdb";
        WorkspaceImplTest.openProject(zdb);
        // A one-byte zip in the attachment upload folder stands for a pending attachment package.
        File pack = new File(AppSettings.getInstance().getBaseDir() + "/DataUpZip/附件/plot_1_a.zip");
        pack.getParentFile().mkdirs();
        java.nio.file.Files.write(pack.toPath(), new byte[]{1});
        // Port 0 lets the system choose a free port; the handler answers every path with status
        // 200, so only the HTML body shows that the upload failed.
        com.sun.net.httpserver.HttpServer errorPage = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
        List<String> messages = new ArrayList<>();
        DataSyncClient client = clientLogging(messages);
        SyncSession session = new SyncSession(AppSettings.getInstance().getAttachmentDir(), "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/uploadAdjunct.do", "app", "u", "t");
        try {
            client.runIncrementalUpload(zdb, "127.0.0.1:1/mapzone", "plots", "g-2", "PT", session, null);
        } finally {
            // Stopping in finally shuts the error-page server down even when the upload throws.
            errorPage.stop(0);
        }

        assertTrue(messages.toString(), pack.exists());
        // The summary reads total 1, succeeded 0, failed 1.
        assertTrue(messages.toString(), messages.contains("(总数：1，成功：0，失败：1)"));
    }

    /** A sync client whose progress and error messages go to the list. */
    private static DataSyncClient clientLogging(List<String> messages) {
        DataSyncClient client = new DataSyncClient(AppSettings.getInstance().getBaseDir());
        client.setCallback(new TransferCallback() {
            @Override
            public void onSuccess(String message, Object extra) {
            }

            @Override
            public void onProgress(int status, String statusMsg, Object extra) {
                // Progress texts are stored unchanged; errors get an "error " prefix so the two
                // kinds can be told apart in the list.
                messages.add(statusMsg);
            }

            @Override
            public void onError(String message, Object extra) {
                messages.add("error " + message);
            }
        });
        return client;
    }
}
