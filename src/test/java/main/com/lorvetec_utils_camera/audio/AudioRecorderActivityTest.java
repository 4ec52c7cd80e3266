/*
 * Records a short clip from a synthetic microphone and checks what the recorder produces for
 * record G1. It expects a WAV file with a non-empty data chunk, appended info that ExifInfo can
 * parse, one attachment row of type 3, and one report to the registered LocationCallback.
 * ShadowAudioRecord feeds the recorder from tone(), and the test's callback sits in the shared
 * CallbackRegistry under "test", so tearDown has to clear both before the next test.
 */
package main.com.mapzone_utils_camera.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import cn.dradavo.mapzone.StartApp;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.Screens;
import com.lorvetec_utils_camera.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.location.CallbackRegistry;
import main.com.mapzone_utils_camera.location.LocationCallback;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.java.com.mz_map_adjunct.photo.ExifInfo;
import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The source is static shadow state; left set, it would feed later tests' recorders.
        ShadowAudioRecord.clearSource();
        // The registry is a singleton, so a leftover "test" callback would keep collecting reports
        // from other tests.
        CallbackRegistry.getInstance().getCallbacks().remove("test");
    }

    /** The microphone: a paced 440 Hz tone. */
    public static ShadowAudioRecord.AudioRecordSource tone() {
        // Each source keeps its own sample counter, so the sine phase carries on across reads
        // instead of restarting with every buffer.
        return new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes 16-bit samples as little-endian byte pairs, low byte first; the i + 1
                // bound stops before an odd last byte, which is left untouched while size is still
                // returned.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // A 440 Hz wave at 16000 samples per second with peak 8000, well inside the
                    // short range of plus or minus 32767.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    buffer[i] = (byte) value;
                    buffer[i + 1] = (byte) (value >> 8);
                }
                try {
                    // Paces reads at 32000 bytes per second (16000 two-byte samples), so a
                    // 3200-byte read sleeps 100 ms and the recording grows in real time.
                    Thread.sleep(size * 1000L / 32000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recorder thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    @Test
    public void recordingIsSavedAsWavWithItsInfoRegisteredAsAudioAndReported() throws Exception {
        StartApp.bindServices();
        File project = folder.newFolder("p");
        Screens.freshSettings().setXmlPath(project.getAbsolutePath() + "/project.xml");
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        LoginSet.userLogin.isLogin();
        ShadowAudioRecord.setSource(tone());
        final List<String> told = new ArrayList<>();
        CallbackRegistry.getInstance().register("test", new LocationCallback() {
            @Override
            public void onLocation(String path, Location location, String tableId, String guid, int type) {
                told.add(type + " " + tableId + " " + guid + " " + new File(path).getName());
            }

            @Override
            public void onLocations(List<String> paths, List<String> deleted, Location location, String tableId,
                                    String guid, int type) {
            }
        });
        File dir = new File(project, "附件/PT/G1/音频");
        // The extras give the folder, base name, table and GUID; the assertions below show the
        // file is saved as exactly voice.wav in that folder.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecorderActivity.class)
                .putExtra("camera_picture_dir", dir.getPath())
                .putExtra("camera_picture_name", "voice")
                .putExtra("camera_picture_name_unique", 1)
                .putExtra("camera_picture_tableid", "PT")
                .putExtra("camera_picture_guid", "G1");
        AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class, intent).setup().get();

        // The first tap starts recording, the 300 ms pause lets about 9600 bytes of tone arrive,
        // and the second tap stops it, after which the screen finishes.
        activity.findViewById(R.id.btn_record_audio_recorder).performClick();
        Thread.sleep(300);
        activity.findViewById(R.id.btn_record_audio_recorder).performClick();

        assertTrue(activity.isFinishing());
        File audio = new File(dir, "voice.wav");
        byte[] header = new byte[44];
        try (FileInputStream in = new FileInputStream(audio)) {
            assertEquals(44, in.read(header));
        }
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        // Bytes 40 to 43 of the canonical 44-byte WAV header hold the data chunk length,
        // little-endian; masking each byte with 0xff stops negative bytes from sign-extending.
        int dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
        assertTrue(dataSize > 0);
        assertNotNull(ExifInfo.fromBytes(CameraUtil.readAppendedInfo(audio.getPath())));
        ArrayList<AdjunctItem> rows = AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'");
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).getType());
        // The callback reports type, table, GUID and file name exactly once, matching the row's
        // type 3.
        assertEquals(List.of("3 PT G1 voice.wav"), told);
    }
}
