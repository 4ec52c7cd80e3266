/*
 * Tests the track record screen against tracks recorded through TrackManagerTest. In the first
 * test, a track of three fixes is listed, exported through the batch bar to the GPX folder as
 * matching .gpx and .tra files, and then deleted with select-all. The second test checks the
 * record switch: with the GPS provider off it stays unchecked and no track runs; with GPS on, a
 * start, three points and a stop leave one track. The batch helper picks a more-menu item, then
 * taps bar buttons by their titles. After each test, settle runs and the static manager is
 * cleared.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.track.TrackManager;
import app.track.TrackManagerTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.view.TrackInfoWindow;
import cn.dradavo.mapzone.wiget.ButtonBar;

/** Tracks: a recorded track is listed, exported as .gpx with its points, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordActivityTest {
    /** A project still loading ends inside this test. The track manager that newTrack made and no stop ended goes too, as in a new process. */
    @org.junit.After
    public void settle() {
        Home.settle();
        // Clearing the static makes the next newTrack build a new manager.
        TrackManager.instance = null;
    }


    @Test
    public void recordedTrackIsListedExportedAsGpxAndDeleted() throws Exception {
        Screens.freshSettings();
        Home.open();
        TrackManager manager = TrackManagerTest.newTrack();
        // The track's create time names the exported files, as <time>.gpx and <time>.tra.
        String track = manager.trackDataBase.getTrackCreateTime();
        // t0 is one minute back, so the fixes fall at t0, t0+20 s and t0+40 s, all in the past, at
        // longitudes 116.4000, 116.4005 and 116.4010 and latitude 39.90.
        long t0 = System.currentTimeMillis() - 60_000;
        for (int i = 0; i < 3; i++) {
            manager.saveTrackPoint(manager.addLocationPoint(TrackManagerTest.fix(116.40 + i * 0.0005, 39.90, t0 + i * 20_000, 10, 1)));
        }
        // Ending the track makes it a finished track that the history list counts.
        manager.endTrack();

        TrackRecordActivity screen = Robolectric.buildActivity(TrackRecordActivity.class).setup().visible().get();
        // The count text is polled until it reads one track, and only then asserted.
        ProjectScreensTest.waitFor(() -> "历史轨迹 (1) 条".equals(((TextView) screen.findViewById(R.id.history_track_tv)).getText().toString()));
        assertEquals("历史轨迹 (1) 条", ((TextView) screen.findViewById(R.id.history_track_tv)).getText().toString());

        // more → batch export: the row stays, ticked → export writes just it
        batch(screen, 0);
        // Ticks the first row, so the export writes only that track.
        MapHomeTest.tap(((ListView) screen.findViewById(R.id.history_track_listview)).getChildAt(0).findViewById(R.id.track_item_check));
        // Passing -1 skips the menu and presses the export button on the bar already shown.
        batch(screen, -1, "导出");
        File gpx = new File(Environment.getExternalStorageDirectory(), AppConfig.appName + "/GPX/" + track + ".gpx");
        // Set equality means the folder holds exactly these two files and nothing else.
        assertEquals(java.util.Set.of(track + ".gpx", track + ".tra"), java.util.Set.of(gpx.getParentFile().list()));
        String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        // Splitting on "<trkpt" gives one more piece than there are points: three points give four
        // pieces.
        assertEquals(3, text.split("<trkpt").length - 1);
        // 116.40 + 1 × 0.0005 = 116.4005, the second fix's longitude, must appear in the file.
        assertTrue(text.contains("116.4005"));

        // more → batch delete → select all → delete → sure
        batch(screen, 1, "全选", "删除");
        // Deleting asks for confirmation; dialog_sure confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        ProjectScreensTest.waitFor(() -> "历史轨迹 (0) 条".equals(((TextView) screen.findViewById(R.id.history_track_tv)).getText().toString()));
        // The manager's list is empty as well as the screen's count.
        assertEquals(0, manager.getTracks().size());
        assertEquals("历史轨迹 (0) 条", ((TextView) screen.findViewById(R.id.history_track_tv)).getText().toString());
    }

    @Test
    public void recordSwitchKeepsTheHomeOnItsStateAndTheTracksReadable() throws Exception {
        Screens.freshSettings();
        Home.open();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        TrackRecordActivity screen = Robolectric.buildActivity(TrackRecordActivity.class).setup().visible().get();
        CompoundButton toggle = screen.findViewById(R.id.gps_start_track);
        // With the GPS provider off, tapping the switch leaves it unchecked, and the track window
        // reports nothing running.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        toggle.performClick();
        Home.idle();
        assertFalse(toggle.isChecked() || TrackInfoWindow.getInstance().isTrackRunning());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the provider on, this tap starts recording; the points below are added through the
        // manager that newTrack returns.
        toggle.performClick();
        TrackManager manager = TrackManagerTest.newTrack();
        long t0 = System.currentTimeMillis() - 60_000;
        for (int i = 0; i < 3; i++) {
            manager.saveTrackPoint(manager.addLocationPoint(TrackManagerTest.fix(116.40 + i * 0.0005, 39.90, t0 + i * 20_000, 10, 1)));
        }
        // The third tap stops the recording.
        toggle.performClick();
        Home.idle();
        // the stop saves the track's field record a second later; the tracks stay readable after it
        assertEquals(1, manager.getTracks().size());
    }

    /** The more menu's item (none: -1), then the batch bar's buttons. */
    private static void batch(TrackRecordActivity screen, int menuItem, String... buttons) {
        // A negative item skips the menu, leaving only the bar buttons.
        if (menuItem >= 0) {
            com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(screen.findMenuView(""), "更多");
            ListView menu = Home.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
            // getView builds the row at the chosen position, and that position also serves as the
            // item id.
            menu.performItemClick(menu.getAdapter().getView(menuItem, null, menu), menuItem, menuItem);
            Home.idle();
        }
        ButtonBar bar = screen.findViewById(R.id.list_history_bar);
        for (String title : buttons) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                // Each bar child's tag is a ButtonBarItem; every child whose title matches is
                // clicked, and a title with no match clicks nothing.
                if (title.equals(((ButtonBar.ButtonBarItem) bar.getChildAt(i).getTag()).title)) {
                    bar.getChildAt(i).performClick();
                    Home.idle();
                }
            }
        }
    }
}
