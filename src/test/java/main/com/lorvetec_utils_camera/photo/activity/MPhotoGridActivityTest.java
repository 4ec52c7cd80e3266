/*
 * Exercises the attachment grid of record G1 of layer PT, built from two JPEGs saved with
 * CameraUtil.savePhotoWithInfo. takeTwoPhotos and grid are shared with the other viewer tests.
 * grid polls the main looper until the list fills, tapEachCell taps every cell and answers each
 * confirm dialog, and waitFor polls a file's length. The server tests start the server and the
 * start screen first, delete photos from the device and keep copies on the attachment server. They
 * check that a tap fetches a photo the server holds, while a 404 leaves no file until the server
 * gets the photo.
 */
package main.com.mapzone_utils_camera.photo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.Home;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.zallabex.zmnmodule.activity.XhLoginActivityTest;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import stubs.server.StubServer;
import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class MPhotoGridActivityTest {
    /** A project still loading ends inside this test. */
    @org.junit.After
    public void settle() {
        // Runs after each test so that work started by Home.open does not outlive it.
        Home.settle();
    }


    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A project with two photos of record G1 of layer PT, taken the way the camera stores them. */
    public static String takeTwoPhotos(TemporaryFolder folder) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so each test can call
        // this only once.
        File project = folder.newFolder("p");
        AppSettings settings = Screens.freshSettings();
        settings.setXmlPath(project.getAbsolutePath() + "/project.xml");
        WorkspaceImplTest.openProject(project.getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        LoginSet.userLogin.isLogin();
        // The trailing slash lets the file names below be appended directly.
        String dir = project.getAbsolutePath() + "/附件/PT/G1/视频照片/";
        new File(dir).mkdirs();
        CameraUtil camera = CameraUtil.getInstance();
        camera.setContext(RuntimeEnvironment.getApplication());
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            // Each photo is a 32x24 solid colour, red for tree0 and blue for tree1, so the two
            // files differ.
            Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colours[i]);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Location location = new Location("gps");
            // tree0 gets longitude 116 and tree1 gets 117, both at latitude 39, and their times
            // are 60 s apart so both fall in one day group; the single-photo test reads 117 back
            // from tree1.
            location.setLongitude(116 + i);
            location.setLatitude(39);
            location.setTime(1_700_000_000_000L + i * 60_000L);
            camera.savePhotoWithInfo(jpeg.toByteArray(), dir + "tree" + i + ".jpg", location, "PT", "G1", "");
        }
        return dir;
    }

    /** The grid of record G1's attachments, once it lists them. */
    static MPhotoGridActivity grid(String dir) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPhotoGridActivity.class)
                .putExtra("photo_dir", dir)
                .putExtra("tableName", "PT")
                .putExtra("mzguid", "G1");
        MPhotoGridActivity activity = Robolectric.buildActivity(MPhotoGridActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.photo_list);
        // Polls at most 100 times with 20 ms sleeps, about 2 s, idling the main looper so posted
        // work can fill the adapter; it returns even if the list is still empty, leaving the
        // caller's assertions to fail.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void recordsPhotosAreListedInOneDayGroupAndATapOpensTheViewerOnIt() throws Exception {
        MPhotoGridActivity activity = grid(takeTwoPhotos(folder));
        RecyclerView list = activity.findViewById(R.id.photo_list);

        // There is one adapter item per day group, and both photos share a day.
        assertEquals(1, list.getAdapter().getItemCount());
        // Child 1 of the group's row holds the cells, a layout this test depends on.
        ViewGroup grid = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        // each photo once: its FS_DOCUMENT row and its file are one cell
        assertEquals(2, grid.getChildCount());
        // Tapping the second cell opens the viewer at index 1 over both photos; since the item
        // order is not fixed, the names are compared as a set.
        grid.getChildAt(1).performClick();
        Intent opened = Screens.nextStarted(activity);
        assertEquals(VideoPlayActivity.class.getName(), opened.getComponent().getClassName());
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) opened.getSerializableExtra("adjunct_list");
        assertEquals(2, items.size());
        assertEquals(1, opened.getIntExtra("show_index", -1));
        assertEquals(Set.of("tree0.jpg", "tree1.jpg"), Set.of(items.get(0).getName(), items.get(1).getName()));
    }

    /** From the start, whose app_settings.conf names the attachment server (run against the stand-in): a photo missing on the device is fetched when tapped. */
    @Test
    public void aPhotoMissingOnTheDeviceIsFetchedFromTheAttachmentServer() throws Exception {
        StubServer server = ServerSetup.start();
        Home.open();
        String dir = takeTwoPhotos(folder);
        File gone = new File(dir, "tree0.jpg");
        byte[] photo = Files.readAllBytes(gone.toPath());
        // the attachment server holds it where a sync's attachment package puts it
        server.media.keep("PT/G1/视频照片/tree0.jpg", photo);
        // Removing the file forces the tap to fetch it.
        assertTrue(gone.delete());

        MPhotoGridActivity activity = grid(dir);
        // The viewers started are not needed here, so a throwaway list is passed.
        tapEachCell(activity, new ArrayList<>());
        // The fetch runs in the background, so the file is polled until it reaches its full
        // length.
        waitFor(gone, photo.length);
        assertArrayEquals(photo, Files.readAllBytes(gone.toPath()));
    }

    /** A photo the attachment server lacks too: its 404 leaves no file, not even once the viewer (drawing as the start does) shows it beside another, and it is fetched once the server has it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTheServerLacksLeavesNoFileAndIsFetchedOnceTheServerHasIt() throws Exception {
        StubServer server = ServerSetup.start();
        Home.open();
        String dir = takeTwoPhotos(folder);
        // tree0 will be on the server and tree1 will not.
        File there = new File(dir, "tree0.jpg"), lost = new File(dir, "tree1.jpg");
        byte[] photo = Files.readAllBytes(there.toPath()), lostPhoto = Files.readAllBytes(lost.toPath());
        server.media.keep("PT/G1/视频照片/tree0.jpg", photo);
        // Both files must be gone from the device; && skips the second delete if the first fails,
        // and the assertion fails either way.
        assertTrue(there.delete() && lost.delete());

        MPhotoGridActivity activity = grid(dir);
        List<Intent> viewers = new ArrayList<>();
        List<String> said = tapEachCell(activity, viewers);
        assertArrayEquals(photo, Files.readAllBytes(there.toPath()));
        // The dialog texts are used as the failure message, so a missing 404 report shows what was
        // said instead.
        assertTrue(said.toString(), said.stream().anyMatch(text -> text.contains("文件下载失败") && text.contains("404")));
        assertFalse(lost.exists());
        // the viewer opened on the fetched photo shows the lost one beside it
        Robolectric.buildActivity(VideoPlayActivity.class, viewers.get(0)).setup().visible();
        // Gives the viewer one second of main-looper time to try loading the lost photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(lost.exists());

        // Once the server holds tree1, tapping again must fetch it.
        server.media.keep("PT/G1/视频照片/tree1.jpg", lostPhoto);
        tapEachCell(activity, viewers);
        waitFor(lost, lostPhoto.length);
        assertArrayEquals(lostPhoto, Files.readAllBytes(lost.toPath()));
    }

    /**
     * A tap on each cell of the grid's day, then what it does: the viewer it starts (added to viewers) or a dialog
     * (the phone is on mobile data, a failed fetch), which gets 确定. Returns the dialogs' texts.
     */
    static List<String> tapEachCell(MPhotoGridActivity activity, List<Intent> viewers) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.photo_list);
        // The same layout dependency as above: child 1 of the first row holds the cells.
        ViewGroup cells = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        List<String> said = new ArrayList<>();
        for (int c = 0; c < cells.getChildCount(); c++) {
            cells.getChildAt(c).performClick();
            boolean done = false;
            // Waits up to 200 rounds of 20 ms, about 4 s, for each cell.
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity consumes the intent, so each started viewer is recorded
                // only once.
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null && started.getComponent().getClassName().equals(VideoPlayActivity.class.getName())) {
                    viewers.add(started);
                    done = true;
                }
                // Iterates over a copy because clicking 确定 can change the set of shown dialogs
                // during the loop.
                for (android.app.Dialog shown : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                    TextView sure = Home.find(shown.getWindow().getDecorView(), "确定");
                    if (!shown.isShowing() || sure == null) continue; // the fetch's progress
                    String text = XhLoginActivityTest.texts(shown.getWindow().getDecorView());
                    said.add(text);
                    sure.performClick();
                    // A dialog mentioning 移动网络 comes before the fetch, so after confirming it the
                    // loop keeps waiting for the viewer or a later dialog; any other confirmed
                    // dialog ends the wait.
                    done = !text.contains("移动网络");
                }
                Thread.sleep(20);
            }
        }
        return said;
    }

    static void waitFor(File file, int length) throws InterruptedException {
        // Makes at most 100 polls of 20 ms, about 2 s; on timeout it returns without failing, and
        // the caller's byte comparison reports the shortfall.
        for (int i = 0; i < 100 && file.length() < length; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
