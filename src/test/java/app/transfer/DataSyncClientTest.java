package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.tornelor.utils.ReplicaHelper;

import app.transfer.model.MissionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.StubServer;

/** Download by scheme and scope, then by mission: the server makes the project, the client polls, downloads and unzips it, logging in again once on code 106. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncClientTest {
    private final List<String> errors = new ArrayList<>();
    private String projectPath;

    private DataSyncClient client() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addRegion("320000", "Jiangsu", "");
        server.mapzone.addRegion("320100", "Nanjing", "320000");
        server.mapzone.addUser("ranger", "pw", "u-32", "Ranger", "320000", "13900000032");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(template)) {
            zip.putNextEntry(new ZipEntry("forest.mzmap"));
            zip.write("<map/>".getBytes(StandardCharsets.UTF_8));
        }
        server.mapzone.addScheme("s-forest", "Forest survey", "320000", template.toByteArray());
        LoginSet.userLogin.init(server.url() + "/mapzone/", "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("ranger", "pw", (code, message) -> { }));
        server.mapzone.expireTokens();
        DataSyncClient client = new DataSyncClient(AppSettings.getInstance().getBaseDir());
        client.setCallback(new TransferCallback() {
            @Override
            public void onSuccess(String message, Object extra) {
            }

            @Override
            public void onProgress(int status, String statusMsg, Object extra) {
                if (statusMsg.startsWith("工程路径%%")) projectPath = statusMsg.substring(6);
            }

            @Override
            public void onError(String message, Object extra) {
                errors.add(message);
            }
        });
        return client;
    }

    @Test
    public void expiredTokenIsRenewedAndTheSchemeProjectIsDownloaded() throws Exception {
        DataSyncClient client = client();
        String host = ServerConfig.getServerHost() + "/" + ServerConfig.contextPath;
        client.createProjectByScheme("Nanjing forest", host, "Nanjing", "s-forest", "Forest survey", "[{\"scopeId\":2}]");
        assertEquals(new ArrayList<String>(), errors);
        File project = new File(projectPath);
        assertEquals(new File(AppSettings.getInstance().getDataDir(), "Nanjing forest").getCanonicalPath(), project.getCanonicalPath());
        assertEquals("<map/>", new String(Files.readAllBytes(new File(project, "forest.mzmap").toPath()), StandardCharsets.UTF_8));
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(project, ReplicaHelper.infoFileName).toPath()), StandardCharsets.UTF_8));
        assertEquals("s-forest", info.getString("scheme_id"));
        assertEquals("选择方案范围下载", info.getString("下载模式"));

        // the mission the scheme download made is downloaded again by its id
        MissionInfo mission = new MissionInfo("", "u-32", 1, 1, info.getString("mission_id"), "Nanjing forest", 0, "s-forest");
        client.createProjectByMission("Nanjing again", host, mission);
        assertEquals(new ArrayList<String>(), errors);
        File again = new File(projectPath);
        assertEquals("Nanjing again", again.getName());
        assertTrue(new File(again, "forest.mzmap").exists());
        JSONObject missionInfo = new JSONObject(new String(Files.readAllBytes(new File(again, ReplicaHelper.infoFileName).toPath()), StandardCharsets.UTF_8));
        assertEquals("选择任务下载", missionInfo.getString("下载模式"));
        assertEquals(info.getString("mission_id"), missionInfo.getString("mission_id"));
    }

    @Test
    public void unknownSchemeIsRefusedWithTheServersMessage() throws Exception {
        DataSyncClient client = client();
        client.createProjectByScheme("None", ServerConfig.getServerHost() + "/" + ServerConfig.contextPath, "", "no-such", "None", "[]");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("方案不存在"));
    }
}
