/*
 * Checks the single-video viewer on a clip added beside the two photos of record G1. The clip is
 * 2048 zero bytes, registered through CameraHelper.saveVideo with a location, so the record then
 * has three attachment rows. The details dialog must show the clip's longitude, and a confirmed
 * delete removes the file and its row and finishes the screen.
 */
package main.com.mapzone_utils_camera.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.camera.media.CameraHelper;
import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivityTest;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;
import main.java.com.mz_map_adjunct.AdjunctManager;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayOldActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void videoShowsWhereItWasTakenAndDeletingRemovesFileAndRow() throws Exception {
        String dir = MPhotoGridActivityTest.takeTwoPhotos(folder);
        File clip = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Only the file's presence and path matter here, not its contents.
            out.write(new byte[2048]);
        }
        Location location = new Location("gps");
        location.setLongitude(118.5);
        location.setLatitude(40);
        CameraHelper.saveVideo(clip.getPath(), location, "PT", "G1");
        // Two photo rows plus the new video row.
        assertEquals(3, AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").size());
        // For an .mp4 file the loader returns an AudioVideoItem, which this cast depends on.
        AudioVideoItem video = (AudioVideoItem) PhotoFileLoader.createPhotoFromFile(clip);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayOldActivity.class)
                .putExtra("play_video", video);
        VideoPlayOldActivity activity = Robolectric.buildActivity(VideoPlayOldActivity.class, intent).setup().get();

        activity.findViewById(R.id.video_play_detail).performClick();
        TextView details = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // 118.5 is the longitude passed to saveVideo.
        assertTrue(details.getText().toString(), details.getText().toString().contains("经度：118.5"));
        // Dismissed so that the next getLatestDialog is the delete confirmation.
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(200);
        activity.findViewById(R.id.video_play_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();

        assertFalse(clip.exists());
        // The count is back to the two photo rows.
        assertEquals(2, AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").size());
        assertTrue(activity.isFinishing());
    }
}
