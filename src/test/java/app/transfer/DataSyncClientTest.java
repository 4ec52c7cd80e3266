/*
 * Drives DataSyncClient against a stub server whose tokens are expired right after sign-in, so the
 * first request has to renew the login. One test downloads a project by scheme and scope and then
 * downloads the same mission by its id, checking the unzipped map and the info file each time. The
 * other test checks that an unknown scheme yields exactly one error carrying the server's message.
 * Both read results from the shared errors list and projectPath slot, which the client's callback
 * fills.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dradavo.mapzone.project.DataSyncManagerTest;
import cn.dradavo.mapzone.project.ServerConfig;

import com.calvira.dradavo.common.AppSettings;
import com.tornelor.utils.ReplicaHelper;

import app.transfer.model.MissionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** Download by scheme and scope, then by mission: the server makes the project, the client polls, downloads and unzips it, logging in again once on code 106. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncClientTest {
    /**
     * Handed to the client's callback, which adds each error message here; an empty list means the
     * download succeeded.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * A one-element array so the callback can report the path of the project it just made.
     */
    private final String[] projectPath = {null};

    private DataSyncClient client() throws Exception {
        StubServer server = DataSyncManagerTest.server("ranger", 32, "Forest survey", DataSyncManagerTest.template("forest.mzmap"), "320000", "Jiangsu", "320100", "Nanjing");
        DataSyncManagerTest.signIn("ranger");
        // Expiring the tokens after sign-in means the client's first call meets an expired token.
        server.mapzone.expireTokens();
        return DataSyncManagerTest.client(projectPath, errors);
    }

    @Test
    public void expiredTokenIsRenewedAndTheSchemeProjectIsDownloaded() throws Exception {
        DataSyncClient client = client();
        String host = ServerConfig.getServerHost() + "/" + ServerConfig.contextPath;
        client.createProjectByScheme("Nanjing forest", host, "Nanjing", "s-32", "Forest survey", "[{\"scopeId\":2}]");
        assertEquals(new ArrayList<String>(), errors);
        File project = new File(projectPath[0]);
        // The project folder is named after the project under the data dir; canonical paths make
        // the comparison ignore how each path was spelled.
        assertEquals(new File(AppSettings.getInstance().getDataDir(), "Nanjing forest").getCanonicalPath(), project.getCanonicalPath());
        assertEquals("<map/>", new String(Files.readAllBytes(new File(project, "forest.mzmap").toPath()), StandardCharsets.UTF_8));
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(project, ReplicaHelper.infoFileName).toPath()), StandardCharsets.UTF_8));
        assertEquals("s-32", info.getString("scheme_id"));
        assertEquals("选择方案范围下载", info.getString("下载模式"));

        // the mission the scheme download made is downloaded again by its id
        MissionInfo mission = new MissionInfo("", "u-32", 1, 1, info.getString("mission_id"), "Nanjing forest", 0, "s-32");
        client.createProjectByMission("Nanjing again", host, mission);
        assertEquals(new ArrayList<String>(), errors);
        File again = new File(projectPath[0]);
        assertEquals("Nanjing again", again.getName());
        assertTrue(new File(again, "forest.mzmap").exists());
        JSONObject missionInfo = new JSONObject(new String(Files.readAllBytes(new File(again, ReplicaHelper.infoFileName).toPath()), StandardCharsets.UTF_8));
        assertEquals("选择任务下载", missionInfo.getString("下载模式"));
        assertEquals(info.getString("mission_id"), missionInfo.getString("mission_id"));
    }

    @Test
    public void unknownSchemeIsRefusedWithTheServersMessage() throws Exception {
        DataSyncClient client = client();
        // "no-such" is a scheme the stub server does not know, and the scope list is empty.
        client.createProjectByScheme("None", ServerConfig.getServerHost() + "/" + ServerConfig.contextPath, "", "no-such", "None", "[]");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("方案不存在"));
    }
}
