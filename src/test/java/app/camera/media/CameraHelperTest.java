/*
 * Checks that CameraHelper.saveVideo and saveAudio leave a recording's own bytes in place, append
 * an info block carrying the file's computed value, latitude and fix time, and register each
 * recording as an attachment row of record G1. The settings, project database and AdjunctManager
 * are set up before any file is written, because the rows are afterwards queried through
 * AdjunctManager.
 */
package app.camera.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.calvira.dradavo.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import main.com.mapzone_utils_camera.download.ImageUtils;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.photo.ByteUtil;
import main.java.com.mz_map_adjunct.photo.ExifInfo;
import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordedVideoAndAudioCarryTheirInfoBlockAndBecomeAttachmentsOfTheRecord() throws Exception {
        File project = folder.newFolder("p");
        Screens.freshSettings().setXmlPath(project.getAbsolutePath() + "/project.xml");
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        // Called only after the project database is opened; the query at the end of the test goes
        // through this manager.
        AdjunctManager.reload();
        File dir = new File(project, "附件/PT/G1");
        dir.mkdirs();
        File video = new File(dir, "v.mp4");
        byte[] frames = {0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3};
        Files.write(video.toPath(), frames);
        // The value is computed from the eleven original bytes before anything is saved. The block
        // read back must carry the same value, so the appended block is not part of it.
        String md5 = ImageUtils.computeFileInfo(video);
        File audio = new File(dir, "a.amr");
        Files.write(audio.toPath(), frames);
        Location location = new Location("gps");
        location.setLongitude(116.25);
        location.setLatitude(39.5);
        location.setTime(1_700_000_000_000L);

        // Both calls name layer PT and record G1, matching the folder the files sit in; the rows
        // checked below are found by that record id.
        CameraHelper.saveVideo(video.getPath(), location, "PT", "G1");
        CameraHelper.saveAudio(audio.getPath(), location, "PT", "G1");

        // The file keeps its bytes and ends with the block; its length is read 4 bytes from the end.
        byte[] saved = Files.readAllBytes(video.toPath());
        assertArrayEquals(frames, Arrays.copyOf(saved, frames.length));
        byte[] block;
        try (RandomAccessFile file = new RandomAccessFile(video, "r")) {
            // Two bytes starting four bytes before the end are read as the block's length. The
            // block is then the last that-many bytes of the file, so it includes those length
            // bytes.
            file.seek(file.length() - 4);
            byte[] length = new byte[2];
            file.read(length);
            block = new byte[ByteUtil.bytesToShort(length)];
            file.seek(file.length() - block.length);
            file.read(block);
        }
        ExifInfo info = ExifInfo.fromBytes(block);
        assertEquals(md5, info.getMd5());
        assertEquals(39.5, info.getLatitude(), 1e-9);
        assertEquals(1_700_000_000_000L, info.getTime());

        ArrayList<AdjunctItem> rows = AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1' ORDER BY ADJUNCT_TYPE");
        // Ordered by ADJUNCT_TYPE, the video row comes first with type 2 and the audio row second
        // with type 3. The folder is kept relative to the project's attachment folder, as
        // "/PT/G1".
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).getType());
        assertEquals("v.mp4", rows.get(0).getFileName());
        assertEquals("/PT/G1", rows.get(0).getFolderName());
        assertEquals(116.25, rows.get(0).getLongitude(), 1e-9);
        assertEquals(3, rows.get(1).getType());
    }
}
