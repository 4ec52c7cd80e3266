/*
 * Tests the paged attachment viewer over the two photos takeTwoPhotos saves for record G1, as
 * listed by PhotoFileLoader.queryPhotos and opened at index 0. Paging moves the title to the next
 * item. A confirmed delete removes the file and its row and shrinks the adapter. With a delete
 * control setting of "2", both are kept and a message is shown instead.
 */
package main.com.mapzone_utils_camera.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivityTest;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;
import main.java.com.mz_map_adjunct.AdjunctManager;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and then
     * holds the items the viewer was opened with.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();

    /** The viewer opened on the first of the two photos taken of the record G1 (kept in items). */
    private VideoPlayActivity viewer() throws Exception {
        // The query supplies the list, so its order, not the file names, decides which photo is
        // index 0.
        items.addAll(PhotoFileLoader.queryPhotos(MPhotoGridActivityTest.takeTwoPhotos(folder), "PT", "G1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra("adjunct_list", items)
                .putExtra("show_index", 0);
        return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    }

    @Test
    public void viewerPagesToTheNextPhotoAndDeletesItsFileAndRow() throws Exception {
        VideoPlayActivity activity = viewer();
        TextView title = activity.findViewById(R.id.tv_title_show_adjunct_activity);
        // The title is the name of the shown item.
        assertEquals(items.get(0).getName(), title.getText().toString());

        activity.findViewById(R.id.next_adjunct_show_adjunct_activity).performClick();
        assertEquals(items.get(1).getName(), title.getText().toString());
        File shown = new File(items.get(1).getPath());
        // Deletes the second photo, which is the one now shown.
        activity.findViewById(R.id.adjunct_delete_show_adjunct_activity).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_sure).performClick();

        assertFalse(shown.exists());
        // One of the two G1 rows is left and the adapter drops to one page, while the first
        // photo's file stays.
        assertEquals(1, AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").size());
        assertEquals(1, activity.adapter.getCount());
        assertTrue(new File(items.get(0).getPath()).exists());
    }

    @Test
    public void deletingTheShownPhotoTitlesTheViewerWithThePhotoNowShown() throws Exception {
        VideoPlayActivity activity = viewer();
        // After index 0 is deleted, the former index 1 is shown and the title must follow it.
        String next = items.get(1).getName();
        activity.findViewById(R.id.adjunct_delete_show_adjunct_activity).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();

        TextView title = activity.findViewById(R.id.tv_title_show_adjunct_activity);
        assertEquals(next, title.getText().toString());
    }

    @Test
    public void settingThatForbidsDeletingKeepsTheAttachment() throws Exception {
        VideoPlayActivity activity = viewer();
        // The setting is static, so finally restores it even if the click throws, leaving other
        // tests unaffected; the dialog has already been shown by then.
        AdjunctConstants.photoDeleteControl = "2";
        try {
            activity.findViewById(R.id.adjunct_delete_show_adjunct_activity).performClick();
        } finally {
            AdjunctConstants.photoDeleteControl = "";
        }

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals("该程序配置为不允许删除附件。", message.getText().toString());
        assertTrue(new File(items.get(0).getPath()).exists());
        // Both the file and both rows remain.
        assertEquals(2, AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").size());
    }
}
