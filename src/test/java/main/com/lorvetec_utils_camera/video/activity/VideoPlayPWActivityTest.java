/*
 * Runs the row-based viewer over record G1's attachment rows, taken straight from AdjunctManager
 * rather than from files. It opens at index 0, pages to index 1 and checks that the details dialog
 * shows that row's longitude.
 */
package main.com.mapzone_utils_camera.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

import java.util.ArrayList;

import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivityTest;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayPWActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rowViewerPagesThroughTheRecordsAttachmentsAndShowsWhereOneWasTaken() throws Exception {
        MPhotoGridActivityTest.takeTwoPhotos(folder);
        // The query order decides which row is index 0, so the test reads names and the longitude
        // from the rows themselves.
        ArrayList<AdjunctItem> rows = AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayPWActivity.class)
                .putExtra("adjunct_list", rows)
                .putExtra("show_index", 0);
        VideoPlayPWActivity activity = Robolectric.buildActivity(VideoPlayPWActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_title_show_adjunct_activity);
        // The title is the file name of the shown row.
        assertEquals(rows.get(0).getFileName(), title.getText().toString());

        activity.findViewById(R.id.next_adjunct_show_adjunct_activity).performClick();
        assertEquals(rows.get(1).getFileName(), title.getText().toString());
        activity.findViewById(R.id.adjunct_details_show_adjunct_activity).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // The expected text appends the row's longitude as a double, so tree1's 117 would read
        // "117.0".
        assertTrue(message.getText().toString(), message.getText().toString().contains("经度：" + rows.get(1).getLongitude()));
    }
}
