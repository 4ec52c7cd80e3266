/*
 * Checks that starting the app downloads and applies a newer configuration package. A v2 package
 * is exported from a temporary source folder and published to a stub update server at version 2.
 * The settings' update URL points at that server, and the project folder holds a v1 map file. The
 * test then starts Home and polls DataUpgrader.installedVersion until it reads 2. The URL and the
 * seeded project must be in place before Home.start, because the check runs during that start.
 */
package com.mz_upgradeas.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.mz_upgradeas.export.ConfigExporter;
import com.mz_upgradeas.tools.DataConfigUpgrader;
import com.mz_upgradeas.upgrade.DataUpgrader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import cn.dradavo.mapzone.R;
import stubs.server.StubServer;

/** A newer data configuration package published on the update server is downloaded and applied at the start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerPackageIsDownloadedAndApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = Screens.freshSettings();
        StubServer server = StubServer.start();
        // The URL is stored before Home.start so the start's check reaches the stub server.
        settings.setString(ConfigDownloadHandler.KEY_UPDATE_URL, server.url());
        File project = new File(DataConfigUpgrader.projectDir());
        project.mkdirs();
        // Seeding the project with "<map v1/>" lets the final assertion tell an applied package
        // apart from a file that was left untouched.
        Files.write(new File(project, "map.mzmap").toPath(), "<map v1/>".getBytes(StandardCharsets.UTF_8));

        File source = folder.newFolder("source");
        Files.write(new File(source, "map.mzmap").toPath(), "<map v2/>".getBytes(StandardCharsets.UTF_8));
        File export = folder.newFolder("export");
        new ConfigExporter().export(export.getPath(), new File(source, "data.zdb").getPath(), "pkg", "2", Collections.singletonList("地图文档"));
        String resourceId = context.getString(R.string.mapzone_id);
        // The published version 2 is the same number the poll waits for. Publishing any other
        // number would leave the loop running until it times out.
        server.update.publishConfig(resourceId, 2, Files.readAllBytes(new File(export, "pkg.zip").toPath()));

        // the start, allowed what it asks, looks for a newer package (isAllowAutoDownloadDataConfigUpgrade, shipped on)
        cn.dradavo.mapzone.activity.Home.start();
        // The test polls up to 200 times at 50 ms, about 10 seconds, and stops early once version
        // 2 is installed. If it never appears, the assertions below fail.
        for (int i = 0; i < 200 && DataUpgrader.installedVersion(project.getPath()) != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("<map v2/>", new String(Files.readAllBytes(new File(project, "map.mzmap").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, DataUpgrader.installedVersion(project.getPath()));
    }
}
