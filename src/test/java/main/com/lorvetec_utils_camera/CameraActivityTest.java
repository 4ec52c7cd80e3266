/*
 * Robolectric tests of CameraActivity, with SolidPictureCamera installed as a shadow.
 * cameraProject prepares permissions, services, settings, a back camera, an open project and its
 * attachments. shotOfG1 builds the start intent for one record's photo, capture taps the button
 * and runs the main looper, and confirm clicks confirm and waits until the screen finishes. The
 * tests then check the saved file, its appended info and EXIF, the attachment rows, the position
 * callbacks, which camera opened and how a front-camera video is kept.
 */
package main.com.mapzone_utils_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.dradavo.mapzone.StartApp;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.lorvetec.camera.view.MzCameraView;
import com.lorvetec_utils_camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.location.CallbackRegistry;
import main.com.mapzone_utils_camera.location.LocationCallback;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.java.com.mz_map_adjunct.photo.ExifInfo;
import workspace.mapzone.WorkspaceImplTest;

/**
 * Every test in the class runs with the SolidPictureCamera shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolidPictureCamera.class)
public class CameraActivityTest {

    /**
     * A new folder for each test, removed afterwards, so each test can make its own "p" project
     * folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A project opened on fresh settings with a back camera, its attachments loaded, the manifest's services bound as the system does; returns its folder. */
    public static File cameraProject(TemporaryFolder folder) throws Exception {
        // Permissions and services come first; AdjunctManager.reload runs only after the project
        // is open.
        StartApp.grantAll();
        StartApp.bindServices();
        File project = folder.newFolder("p");
        // The settings file goes inside the project folder, so each test's settings start fresh
        // with its folder.
        Screens.freshSettings().setXmlPath(project.getAbsolutePath() + "/project.xml");
        Screens.addBackCamera();
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        // the start reads the login on the main thread before any screen; the save reads it off it
        LoginSet.userLogin.isLogin();
        return project;
    }

    /** The phone's GPS has a fix at lon, lat. */
    public static void gpsFix(double lon, double lat) {
        // Hands a GPS-provider fix to the shadow LocationManager, which passes it to the listeners
        // registered there.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The camera screen's start for the photo "tree" of the PT record G1, in the record's attachment folder (made). */
    static Intent shotOfG1(Class<?> screen, File dir) {
        // The folder is made before the screen starts. The extras give the folder, the base name
        // "tree" (the saved file is tree.jpg), the table id PT and the record guid G1, which the
        // attachment query below looks up.
        dir.mkdirs();
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("camera_picture_dir", dir.getPath())
                .putExtra("camera_picture_name", "tree")
                .putExtra("camera_picture_name_unique", 1)
                .putExtra("camera_picture_tableid", "PT")
                .putExtra("camera_picture_guid", "G1");
    }

    /** A tap on the camera screen's capture button. */
    public static void capture(CameraActivity activity) {
        View capture = activity.findViewById(R.id.cb_capture_button_camera_view);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a short tap. One second of
        // main-looper time then lets the capture's callbacks run.
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The shot confirmed; the screen saves it off the main thread and then finishes. */
    public static void confirm(CameraActivity activity) throws Exception {
        activity.findViewById(R.id.btn_confirm_button_camera_view).performClick();
        // Polls up to 100 times, sleeping 50 ms and then idling the main looper, about 5 s in all.
        // Both steps are needed because the save runs off the main thread and its finish has to be
        // run on the main looper.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedShotIsConfirmedSavedWithItsInfoAndRegisteredToTheRecord() throws Exception {
        // The record's attachment folder is the table id, then the guid, under the project.
        File dir = new File(cameraProject(folder), "附件/PT/G1");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, shotOfG1(CameraActivity.class, dir)).setup().get();

        capture(activity);
        View confirm = activity.findViewById(R.id.btn_confirm_button_camera_view);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        Location fix = new Location("gps");
        fix.setLongitude(116.25);
        fix.setLatitude(39.5);
        // The position is set on the activity directly; this is the location the saved shot must
        // carry.
        activity.setLocation(fix);
        confirm(activity);

        File photo = new File(dir, "tree.jpg");
        assertTrue(photo.length() > 0);
        // The position is stored twice: as info appended to the file, read back exactly, and in
        // the standard EXIF GPS tags, compared within 1e-4.
        ExifInfo info = ExifInfo.fromBytes(CameraUtil.readAppendedInfo(photo.getPath()));
        assertEquals(116.25, info.getLongitude(), 1e-9);
        ExifInterface exif = new ExifInterface(photo.getPath());
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(39.5, latLong[0], 1e-4);
        assertEquals(116.25, latLong[1], 1e-4);
        // Saving registers exactly one attachment row for G1, named after the shot.
        ArrayList<AdjunctItem> rows = AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'");
        assertEquals(1, rows.size());
        assertEquals("tree.jpg", rows.get(0).getFileName());
    }

    @Test
    public void theShotIsTakenWithTheBackCameraWhereTheFrontOneIsListedFirst() throws Exception {
        File dir = new File(cameraProject(folder), "附件/PT/G1");
        // The front camera is given id 0 and the back camera id 1, so opening camera 1 shows the
        // back camera was chosen, not the first one listed.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, shotOfG1(CameraActivity.class, dir)).setup().get();

        capture(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_confirm_button_camera_view).getVisibility());
    }

    @Test
    public void theRegisteredCallbacksGetTheShotsPosition() throws Exception {
        File dir = new File(cameraProject(folder), "附件/PT/G1");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, shotOfG1(CameraActivity.class, dir)).setup().get();
        // Only onLocation records anything; onLocations does nothing.
        final List<Location> told = new ArrayList<>();
        CallbackRegistry.getInstance().register("shot", new LocationCallback() {
            @Override
            public void onLocation(String id, Location location, String path, String time, int faceClass) {
                told.add(location);
            }

            @Override
            public void onLocations(List<String> id, List<String> path, Location location, String time, String heightType, int faceClass) {
            }
        });

        capture(activity);
        Location fix = new Location("gps");
        fix.setLongitude(116.25);
        activity.setLocation(fix);
        confirm(activity);
        // Removed from the registry instance so later tests do not get this callback.
        CallbackRegistry.getInstance().getCallbacks().remove("shot");

        // One call for the one shot, carrying the longitude set before confirming.
        assertEquals(1, told.size());
        assertEquals(116.25, told.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void aFrontCameraVideoThatCantBeTurnedIsKept() throws Exception {
        File project = cameraProject(folder);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, shotOfG1(CameraActivity.class, new File(project, "附件/PT/G1"))).setup().get();
        // The front-camera setting is changed after the screen is built and before the video is
        // shown.
        AppSettings.getInstance().setString("SELECTED_CAMERA", "CAMERA_FRONT_POSITION");
        File video = new File(project, "v.mp4");
        // Three bytes stand in for the file; ShadowMediaPlayer gets empty media info for that path
        // so the player can open it.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo());

        ((MzCameraView) activity.findViewById(R.id.jcameraview)).showFilePath(video.getPath());
        View confirm = activity.findViewById(R.id.btn_confirm_button_camera_view);
        // Polls up to 100 times, each a 50 ms sleep and then 100 ms of main-looper time, until
        // confirm shows.
        for (int i = 0; i < 100 && confirm.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(View.VISIBLE, confirm.getVisibility());
        // The video still has its original 3 bytes.
        assertEquals(3, video.length());
    }
}
