/*
 * Exercises APPReleaseFileConfig and APPSettingsReflection on freshly reset settings. The tests
 * cover releasing the bundled assets and recording their file list, and the unZipFile post event
 * on a good, a missing and a corrupt zip. They also copy an asset folder onto a blocked path and
 * store one app_settings.conf flag. Each test gets a new config bound to a plain Activity in
 * setUp; failures that raise a dialog are read through ShadowAlertDialog.
 */
package cn.dradavo.mapzone.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class APPReleaseFileConfigTest {
    private AppSettings settings;
    private APPReleaseFileConfig config;

    @Before
    public void setUp() throws Exception {
        settings = Screens.freshSettings();
        // A plain Activity serves as the context; the settings returned by freshSettings are kept
        // for their base directory and flag reads.
        config = new APPReleaseFileConfig(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void startReleasesTheBundledFilesAndRecordsTheList() throws Exception {
        assertTrue(config.releaseConfig());

        File record = new File(config.getFileListPath());
        String bundled = config.getAssetsJson("app_filelist.conf");
        // The recorded list must equal the bundled app_filelist.conf text exactly, both read as
        // UTF-8.
        assertEquals(bundled, new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unZipFileExtractsBesideTheZipAndRemovesIt() throws Exception {
        File folder = new File(settings.getBaseDir(), "功能");
        folder.mkdirs();
        File zip = new File(folder, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A single entry under a subfolder a/ shows that extraction rebuilds nested paths.
            out.putNextEntry(new ZipEntry("a/readme.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }

        // The zip is named by file and folder relative to the base directory, matching 功能/pack.zip
        // built above; the "2" and 0 arguments are passed as in the other unZipFile tests.
        assertTrue(config.executePostEvent("pack.zip", "功能", "2", 0, "unZipFile"));

        assertFalse(zip.exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "a/readme.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingZipFailsWithADialog() {
        // No file is created, so the event returns false and leaves an alert dialog showing.
        assertFalse(config.executePostEvent("none.zip", "功能", "2", 0, "unZipFile"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A bundled zip that cannot be extracted fails the step, so the list is not recorded and the next start tries again. */
    @Test
    public void aZipThatCannotBeExtractedFailsWithADialog() throws Exception {
        File folder = new File(settings.getBaseDir(), "功能");
        folder.mkdirs();
        File zip = new File(folder, "broken.zip");
        // Plain text under a .zip name makes the extraction step fail, not the lookup of the file.
        Files.write(zip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        assertFalse(config.executePostEvent("broken.zip", "功能", "2", 0, "unZipFile"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A bundled folder with a file that cannot be written fails, so the list is not recorded and the next start tries again. */
    @Test
    public void aFolderWhoseFileCannotBeWrittenFails() {
        File target = new File(settings.getBaseDir(), "forms");
        // A directory is made where the asset file new_form_demo.json would be written, so writing
        // that file cannot succeed and the copy returns false.
        new File(target, "new_form_demo.json").mkdirs();

        assertFalse(config.copyAssetsFilesToSdCard("forms", target.getPath()));
    }

    /** A version 1004 app_settings.conf's interception flag is kept as its own setting; the storage stays uninitialized. */
    @Test
    public void theInterceptionFlagOfAppSettingsIsStoredUnderItsOwnKey() throws Exception {
        // The file goes into the config path under the APP_SETTINGS name, where reflectionConfig
        // reads it.
        File conf = new File(config.getConfigPath(), APPSettingsReflection.APP_SETTINGS);
        Files.write(conf.toPath(), "{\"version\": \"1004\", \"user_service_ip\": \"\", \"user_service_project\": \"p\", \"isBeyondLengthForcedInterception\": true}".getBytes(StandardCharsets.UTF_8));

        assertTrue(new APPSettingsReflection(Robolectric.buildActivity(Activity.class).setup().get()).reflectionConfig());

        // The flag is read back under the JK_BEYOND_LENGTH_FORCED_INTERCEPTION key constant.
        assertTrue(settings.getBoolean(APPSettingsReflection.JK_BEYOND_LENGTH_FORCED_INTERCEPTION));
        assertFalse(settings.isInitialized());
    }
}
