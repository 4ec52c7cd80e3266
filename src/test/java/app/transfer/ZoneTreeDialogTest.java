/*
 * Opens ZoneTreeDialog on a fresh activity and exercises the region tree against stub servers. In
 * the first test, the root is expanded, then Huangpu is expanded and chosen; the positive button
 * stays disabled until a region is selected, and pressing it opens a download dialog whose finish
 * button reports the project path through the callback. In the second test, the base URL points at
 * a closed port, and expanding the root must leave a toast and an unchanged one-row list. The
 * shared result slot holds whatever the callback last reported, with errors prefixed "error ".
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static cn.dradavo.mapzone.project.DataSyncManagerTest.await;
import static cn.dradavo.mapzone.project.DataSyncManagerTest.server;
import static cn.dradavo.mapzone.project.DataSyncManagerTest.signIn;
import static cn.dradavo.mapzone.project.DataSyncManagerTest.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import cn.dradavo.mapzone.project.ServerConfig;

import com.calvira.dradavo.common.AppSettings;
import com.tornelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

/** Download by region: the tree loads level by level from queryZqChildren.do, the chosen region's package is unzipped into the data folder; a server that is down leaves the tree as it was. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTreeDialogTest {
    /** A download still reporting its progress ends inside this test. */
    @org.junit.After
    public void settle() {
        // Called after each test so a download still reporting progress finishes within that test.
        cn.dradavo.mapzone.activity.Home.settle();
    }


    /**
     * Written by the callback: the success message, or the error message prefixed with "error ".
     */
    private final String[] result = {null};

    private ZoneTreeDialog tree(String baseUrl, String host) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TransferCallback callback = new TransferCallback() {
            @Override
            public void onSuccess(String message, Object extra) {
                result[0] = message;
            }

            @Override
            public void onProgress(int status, String statusMsg, Object extra) {
            }

            @Override
            public void onError(String message, Object extra) {
                result[0] = "error " + message;
            }
        };
        // The overrides return an empty parameter map, use the zone level unchanged as the file
        // name, and return false from handleSelection.
        return new ZoneTreeDialog(callback, activity, "app", baseUrl, host, "s-31") {
            @Override
            public Map<String, Object> newParams(String zoneCode) {
                return new HashMap<>();
            }

            @Override
            public String toFileName(String zoneLevel) {
                return zoneLevel;
            }

            @Override
            public boolean handleSelection(AlertDialog dialog, ZoneTreeDialog zoneTreeDialog, Map<String, Object> zoneParams, String fileName, Context context) {
                return false;
            }
        };
    }

    @Test
    public void regionTreeLoadsByLevelAndTheChosenRegionIsDownloaded() throws Exception {
        StubServer server = server("mapper", 31, "Region data", template("survey.mzmap"), "310000", "Shanghai", "310100", "Huangpu", "310200", "Xuhui");
        // Nanjing Road is a child of Huangpu, so only Huangpu has a second level to load.
        server.mapzone.addRegion("310101", "Nanjing Road", "310100");
        signIn("mapper");

        ZoneTreeDialog tree = tree(ServerConfig.getBaseUrl(), ServerConfig.getServerAddress());
        tree.show2(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.tree_listview);
        // Before anything is expanded, the list shows only the Shanghai root, and nothing is
        // selected yet.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        list.performItemClick(null, 0, 0);
        // Children load asynchronously, so the test waits: 1 root + Huangpu + Xuhui = 3 rows, and
        // expanding Huangpu at row 1 adds Nanjing Road for 4 rows.
        await(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 0);
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("Huangpu", tree.getSelected().getDesc());
        // getName returns the zone code, and Nanjing Road sits at index 3, just below Huangpu.
        assertEquals("310101", tree.getZones().get(3).getName());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        View finish = download.findViewById(R.id.dialog_finish);
        // The finish button appears only once the download dialog has completed.
        await(() -> finish.getVisibility() == View.VISIBLE);
        finish.performClick();
        assertNotNull(result[0]);
        assertTrue(result[0], result[0].startsWith("下载成功%%"));
        // The success message is "下载成功%%" followed by the project path; cutting off the prefix
        // leaves the path.
        File project = new File(result[0].substring("下载成功%%".length()));
        // The project folder takes the chosen region's description as its name.
        assertEquals(new File(AppSettings.getInstance().getDataDir(), "Huangpu").getCanonicalPath(), project.getCanonicalPath());
        assertEquals("<map/>", new String(Files.readAllBytes(new File(project, "survey.mzmap").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aServerThatIsDownLeavesTheTreeAsItWas() throws Exception {
        server("mapper2", 33, null, null, "310000", "Shanghai");
        signIn("mapper2");
        // Binding to port 0 and closing the socket at once leaves a port with nothing listening,
        // so requests to it fail.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ZoneTreeDialog tree = tree("http://127.0.0.1:" + port + "/mapzone/", "127.0.0.1:" + port);
        tree.show2(false);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tree_listview);
        list.performItemClick(null, 0, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("获取政区失败"));
        // The failed load adds no rows: the list still shows only the root.
        assertEquals(1, list.getAdapter().getCount());
    }
}
