/*
 * Opens the single-photo screen on tree1, the second photo takeTwoPhotos saves, and checks its
 * details dialog and its delete flow. The details show the longitude stored when the photo was
 * saved. Deleting removes the file, finishes the screen and sets isdelete in the result.
 */
package main.com.mapzone_utils_camera.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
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

import main.com.mapzone_utils_camera.MediaFile;

@RunWith(RobolectricTestRunner.class)
public class MSinglePhotoShowActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoDetailsShowWhereItWasTakenAndDeleteReportsBack() throws Exception {
        String dir = MPhotoGridActivityTest.takeTwoPhotos(folder);
        // tree1 was saved at longitude 116 + 1.
        MediaFile photo = new MediaFile(dir + "tree1.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MSinglePhotoShowActivity.class)
                .putExtra("lastphoto", photo);
        MSinglePhotoShowActivity activity = Robolectric.buildActivity(MSinglePhotoShowActivity.class, intent)
                .setup().get();

        activity.findViewById(R.id.yhswheaddetails).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // Child 1 of the coordinate row holds the value, so longitude 117 shows as "117.0".
        ViewGroup x = details.findViewById(R.id.takephoto_detail_coorx);
        assertEquals("117.0", ((TextView) x.getChildAt(1)).getText().toString());
        // Dismissed so that the next getLatestDialog returns the delete confirmation.
        details.dismiss();

        activity.findViewById(R.id.yhswheaddelete).performClick();
        // The delete only happens once dialog_sure is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();

        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isdelete", false));
    }
}
