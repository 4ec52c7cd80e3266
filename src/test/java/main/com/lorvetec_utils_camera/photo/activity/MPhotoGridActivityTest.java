package main.com.mapzone_utils_camera.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.lorvetec_utils_camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class MPhotoGridActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A project with two photos of record G1 of layer PT, taken the way the camera stores them. */
    public static String takeTwoPhotos(TemporaryFolder folder) throws Exception {
        File project = folder.newFolder("p");
        AppSettings settings = Screens.freshSettings();
        settings.setXmlPath(project.getAbsolutePath() + "/project.xml");
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        LoginSet.userLogin.isLogin();
        String dir = settings.getPhotoDir("G1", "PT");
        new File(dir).mkdirs();
        CameraUtil camera = CameraUtil.getInstance();
        camera.setContext(RuntimeEnvironment.getApplication());
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colours[i]);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Location location = new Location("gps");
            location.setLongitude(116 + i);
            location.setLatitude(39);
            location.setTime(1_700_000_000_000L + i * 60_000L);
            camera.savePhotoWithInfo(jpeg.toByteArray(), dir + "tree" + i + ".jpg", location, "PT", "G1", "");
        }
        return dir;
    }

    @Test
    public void recordsPhotosAreListedInOneDayGroupAndATapOpensTheViewerOnIt() throws Exception {
        String dir = takeTwoPhotos(folder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPhotoGridActivity.class)
                .putExtra("photo_dir", dir)
                .putExtra("tableName", "PT")
                .putExtra("mzguid", "G1");
        MPhotoGridActivity activity = Robolectric.buildActivity(MPhotoGridActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.photo_list);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, list.getAdapter().getItemCount());
        ViewGroup grid = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        Intent opened = Screens.nextStarted(activity);
        assertEquals(VideoPlayActivity.class.getName(), opened.getComponent().getClassName());
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) opened.getSerializableExtra("adjunct_list");
        assertEquals(2, items.size());
        assertEquals(1, opened.getIntExtra("show_index", -1));
        assertEquals(Set.of("tree0.jpg", "tree1.jpg"), Set.of(items.get(0).getName(), items.get(1).getName()));
    }
}
