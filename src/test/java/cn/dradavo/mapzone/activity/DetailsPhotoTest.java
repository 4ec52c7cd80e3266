package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.CheckErrorRecord;
import com.lorvetec_utils_camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.SolidPictureCamera;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import workspace.mapzone.WorkspaceImplTest;

/** The record form's 拍照 opens the camera on the record's photo folder; the shot lands there and in the record's attachments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolidPictureCamera.class)
public class DetailsPhotoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A wide screen, where the menu's first items stand on the title bar. */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void theFormsPhotoActionTakesAPhotoOfTheRecord() throws Exception {
        File project = folder.newFolder("p");
        Screens.freshSettings().setXmlPath(project.getAbsolutePath() + "/project.xml");
        Screens.addBackCamera();
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        LoginSet.userLogin.isLogin();
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("MZGUID", "G1");
        assertTrue(record.save());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("tableName", "PT");
        intent.putExtra("PRIMARY_KEY", record.getPkUid());
        DetailsActivity details = DetailsActivityTest.wide(intent, on -> APPConfiguration.DetailSettings.isShowCamera = on);
        Home.find(details.getWindow().getDecorView(), "拍照").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent camera = Screens.nextStarted(details);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("G1", camera.getStringExtra("camera_picture_guid"));
        assertEquals("PT", camera.getStringExtra("camera_picture_tableid"));
        File dir = new File(camera.getStringExtra("camera_picture_dir"));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        View capture = activity.findViewById(R.id.cb_capture_button_camera_view);
        long now = SystemClock.uptimeMillis();
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_confirm_button_camera_view).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        details.refreshMenu(); // the form's 浏览照片: the record's attachment grid
        Intent grid = Screens.nextStarted(details);
        assertEquals(MPhotoGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(dir.getCanonicalPath(), new File(grid.getStringExtra(AdjunctConstants.KEY_PHOTO_DIR)).getCanonicalPath());
        String[] photos = dir.list();
        assertEquals(1, photos.length);
        assertEquals(photos[0], AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").get(0).getFileName());
    }
}
