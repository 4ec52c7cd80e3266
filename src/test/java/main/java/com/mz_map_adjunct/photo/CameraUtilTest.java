/*
 * Tests CameraUtil.savePhotoWithInfo under Robolectric. Each test sets up a throwaway project: it
 * sets the settings XML path, opens the database through WorkspaceImplTest.openProject, and then
 * calls AdjunctManager.reload. It then JPEG-encodes a generated bitmap and saves it under the
 * folder for table PT and record G1. The first test checks the file, its appended info, its
 * adjunct row and the listener call. The second lowers the static size limit and checks that the
 * stored image was scaled down.
 */
package main.java.com.mz_map_adjunct.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void takenPhotoIsSavedWithItsInfoTrailerAndRegisteredAsAPhotoOfTheRecord() throws Exception {
        File project = folder.newFolder("p");
        Screens.freshSettings().setXmlPath(project.getAbsolutePath() + "/project.xml");
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        // A 64×48 solid blue JPEG. These exact bytes are hashed again at the md5 check, so that
        // assertion proves the stored md5 is of the bytes as passed in.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        File dir = new File(project, "附件/PT/G1");
        dir.mkdirs();
        String path = new File(dir, "photo.jpg").getPath();
        Location location = new Location("gps");
        location.setLongitude(116.25);
        location.setLatitude(39.5);
        location.setTime(1_700_000_000_000L);
        // Each callback is recorded as "fileName gid tableId". The last assertion expects exactly
        // one entry, path + " G1 PT", made before savePhotoWithInfo returns. Note that the save
        // takes the table id before the record id, while the callback takes them the other way
        // round.
        final List<String> told = new ArrayList<>();
        CameraUtil camera = CameraUtil.getInstance();
        camera.setContext(RuntimeEnvironment.getApplication());
        camera.setListener(new PhotoCallback() {
            @Override
            public void onLocationUpdate(Location l, String fileName, String gid, String tableId) {
                told.add(fileName + " " + gid + " " + tableId);
            }
        });

        camera.savePhotoWithInfo(bytes, path, location, "PT", "G1", "");

        assertTrue(new File(path).length() > 0);
        ExifInfo info = ExifInfo.fromBytes(CameraUtil.readAppendedInfo(path));
        assertEquals(CameraUtil.md5(bytes), info.getMd5());
        assertEquals(116.25, info.getLongitude(), 1e-9);
        // Exactly one adjunct row must exist for record G1, of type 1, holding the bare file name
        // rather than the path.
        ArrayList<AdjunctItem> rows = AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'");
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getType());
        assertEquals("photo.jpg", rows.get(0).getFileName());
        assertEquals(List.of(path + " G1 PT"), told);
    }

    @Test
    public void photoOverTheSizeLimitIsSavedDownsampledToFitIt() throws Exception {
        File project = folder.newFolder("p");
        Screens.freshSettings().setXmlPath(project.getAbsolutePath() + "/project.xml");
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        LoginSet.userLogin.isLogin();
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The seeded generator gives the same image on every run. The random 4×4 colour blocks
        // keep the JPEG large, so a third of its size is a limit the save really has to meet.
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < 600; y += 4) {
            for (int x = 0; x < 800; x += 4) {
                int colour = 0xFF000000 | random.nextInt(0xFFFFFF);
                for (int dy = 0; dy < 4; dy++) {
                    for (int dx = 0; dx < 4; dx++) {
                        picture.setPixel(x + dx, y + dy, colour);
                    }
                }
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        File dir = new File(project, "附件/PT/G1");
        dir.mkdirs();
        String path = new File(dir, "big.jpg").getPath();
        // The limit is static and shared, so it is restored in finally even if the save throws.
        // Example: a 300,000-byte JPEG sets it to 100,000. The saved file must then be narrower
        // than 800 pixels and under 101,024 bytes.
        int limit = CameraUtil.maxImageBytes;
        CameraUtil.maxImageBytes = jpeg.size() / 3;
        try {
            CameraUtil.getInstance().savePhotoWithInfo(jpeg.toByteArray(), path, null, "PT", "G1", "");
        } finally {
            CameraUtil.maxImageBytes = limit;
        }

        // inJustDecodeBounds reads only the header, filling outWidth without decoding the pixels.
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, saved);
        assertTrue(saved.outWidth > 0 && saved.outWidth < 800);
        assertTrue(new File(path).length() < jpeg.size() / 3 + 1024);
    }
}
