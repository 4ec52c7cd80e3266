/*
 * Opens a PT record's details screen in wide form, taps its 拍照 item and follows the camera intent
 * that the tap starts. The intent must carry the record's MZGUID and table name, and its picture
 * folder is where the shot has to land. The camera screen is built from that intent and given a
 * GPS fix, then the camera test's helpers capture and confirm a shot. The record's photo browser
 * must point at the same folder. That folder must hold one file, matching the attachment row found
 * by the record's GUID, and the fix must appear in both the row and the EXIF.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.CheckErrorRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.CameraActivityTest;
import main.com.mapzone_utils_camera.SolidPictureCamera;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

/** The record form's 拍照 opens the camera on the record's photo folder; the shot lands there and in the record's attachments, with the phone's fix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolidPictureCamera.class)
public class DetailsPhotoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A wide screen, where the menu's first items stand on the title bar. */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void theFormsPhotoActionTakesAPhotoOfTheRecord() throws Exception {
        // cameraProject prepares the project that the record is saved into.
        CameraActivityTest.cameraProject(folder);
        CheckErrorRecord record = new CheckErrorRecord("PT");
        // The camera intent and the attachment query below both match on the GUID set here.
        record.setValue("MZGUID", "G1");
        assertTrue(record.save());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("tableName", "PT");
        intent.putExtra("PRIMARY_KEY", record.getPkUid());
        // wide builds the screen with its size read afresh, so 拍照 stands on the title bar where
        // Home.find can reach it.
        DetailsActivity details = DetailsActivityTest.wide(intent);
        Home.find(details.getWindow().getDecorView(), "拍照").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent camera = Screens.nextStarted(details);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("G1", camera.getStringExtra("camera_picture_guid"));
        assertEquals("PT", camera.getStringExtra("camera_picture_tableid"));
        File dir = new File(camera.getStringExtra("camera_picture_dir"));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // The fix is set before capture so that the shot can take it.
        CameraActivityTest.gpsFix(102.71, 25.04);
        CameraActivityTest.capture(activity);
        CameraActivityTest.confirm(activity);

        details.browsePhotos(); // the form's 浏览照片: the record's attachment grid
        Intent grid = Screens.nextStarted(details);
        assertEquals(MPhotoGridActivity.class.getName(), grid.getComponent().getClassName());
        // The paths are compared in canonical form, so two spellings of the same folder still
        // count as equal.
        assertEquals(dir.getCanonicalPath(), new File(grid.getStringExtra(AdjunctConstants.KEY_PHOTO_DIR)).getCanonicalPath());
        String[] photos = dir.list();
        // Exactly one file in the folder shows that a single shot was written.
        assertEquals(1, photos.length);
        AdjunctItem row = AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").get(0);
        assertEquals(photos[0], row.getFileName());
        // the photo carries the fix: its row's ADJUNCT_LON/LAT and its EXIF
        assertEquals(102.71, row.getLongitude(), 1e-9);
        assertEquals(25.04, row.getLatitude(), 1e-9);
        // EXIF keeps longitude as degree, minute and second rationals. 102.71 gives 102 degrees,
        // and 0.71 × 60 = 42.6 gives 42 minutes, so the value starts 102/1,42/1, and the seconds
        // are not compared.
        assertTrue(new ExifInterface(new File(dir, photos[0]).getPath()).getAttribute(ExifInterface.TAG_GPS_LONGITUDE).startsWith("102/1,42/1,"));
    }
}
