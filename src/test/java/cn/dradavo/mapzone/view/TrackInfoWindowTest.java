/*
 * Records a track through the map home and checks the line it leaves in FS_TRACK_PL. The first
 * test builds a project with that layer and opens it on the home by broadcast. It starts
 * TrackService from the intent the home issued and feeds three fixes straight into TrackManager.
 * After closing the track window and destroying the service, it reads the saved geometry. The
 * second test starts the service with a null intent, as after a sticky restart. Both reset the
 * TrackManager singleton so a previous test's track state is not reused.
 */
package cn.dradavo.mapzone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.map.layer.FeatureLayerDrawTest;
import app.track.TrackManager;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.service.TrackService;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;
import workspace.mapzone.WorkspaceImpl;
import workspace.model.Workspace;

/** A track recorded from the map home is written, when it stops, as a line into the project's FS_TRACK_PL. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackInfoWindowTest {

    @After
    public void reset() {
        Home.settle();
    }

    @Test
    public void stoppingTheHomesRecordingWritesTheTrackLineToFS_TRACK_PL() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.freshSettings();
        File dir = new File(AppSettings.initInstance(app).getDataDir(), "track");
        dir.mkdirs();
        String zdb = new File(dir, "data.zdb").getPath();
        FeatureLayerDrawTest.openMap(zdb);
        Workspace ws = new WorkspaceImpl();
        ws.load(zdb);
        FieldListImpl fields = new FieldListImpl();
        // Seven fields, each with its alias equal to its name and a length of 2000, make up the
        // track layer's schema.
        for (String name : new String[]{"dcyid", "dcy", "STARTTIME", "ENDTIME", "TIME", "DISTANCE", "FILE"}) {
            FieldDefImpl def = new FieldDefImpl();
            def.setName(name);
            def.setAlias(name);
            def.setLength(2000);
            fields.addField(def);
        }
        ws.createLayer(fields, "FS_TRACK_PL", "轨迹", 3, 4490, 0, 0);
        MainActivity home = Home.open();
        // Clearing the singleton makes getInstance build a new manager, whose database then gets
        // the application as its context.
        TrackManager.instance = null;
        TrackManager.getInstance().trackDataBase.setContext(app);
        // The broadcast asks the home to open map.mzmap beside data.zdb; setPackage keeps delivery
        // inside this app.
        app.sendBroadcast(new Intent(BaseMainActivity.ACTION_MAIN_NAME).setPackage(app.getPackageName())
                .putExtra("intentFlag", 101).putExtra("xmlPath", new File(dir, "map.mzmap").getPath()));
        Home.idle();

        cn.dradavo.mapzone.activity.MapHomeTest.tap(home.findViewById(R.id.track_main_activity));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        // the system starts the recording service the home asked for
        Intent started = shadowOf(app).getNextStartedService();
        // Started services queue up in order, and earlier entries can belong to other services, so
        // they are drained until TrackService's intent is reached.
        while (!TrackService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
        TrackManager manager = TrackManager.getInstance();
        // The track name is set asynchronously; this polls up to 500 times 10 ms, about 5 s, for
        // the recording to begin.
        for (int i = 0; i < 500 && manager.getCurrentTrackName() == null; i++) {
            Thread.sleep(10);
        }
        // Fixes are stamped a minute in the past, at t0, t0+20 s and t0+40 s, so all lie before
        // now and are in order.
        long t0 = System.currentTimeMillis() - 60_000;
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(113.50 + i * 0.0005);
            fix.setLatitude(30.25);
            fix.setTime(t0 + i * 20_000);
            fix.setAccuracy(10);
            fix.setSpeed(1);
            manager.saveTrackPoint(manager.addLocationPoint(fix));
        }

        // the track window's close stops the service, which the system then destroys
        TrackInfoWindow.getInstance().getContentView().findViewById(R.id.close_track).performClick();
        // The close click stops the service; destroy stands in for the system ending it, which
        // writes the track.
        service.destroy();
        Home.idle();

        TableInfo table = ConfigManager.getInstance().getTable("FS_TRACK_PL");
        assertEquals(1, table.query("*", "1=1").getCount());
        CheckErrorRecord row = table.query("*", "1=1").getRecords().get(0);
        org.locationtech.jts.geom.Geometry line = ((Geometry2) table.getLayer().loadFeatureGeometry(row.getId())).toJts();
        assertEquals(3, line.getNumPoints());
        // The length is in degrees because the geometry is compared in its stored coordinates.
        assertEquals(0.001, line.getLength(), 1e-9);
    }

    /** A recording service that the system starts again after ending its process gets no intent, as a sticky service does: it records a new track. */
    @Test
    public void theRecordingServiceRestartedWithoutAnIntentRecordsATrack() throws Exception {
        Screens.freshSettings();
        Home.open();
        TrackManager.instance = null;
        TrackManager.getInstance().trackDataBase.setContext(RuntimeEnvironment.getApplication());
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class).create();
        // onStartCommand is called directly with a null intent, as the system does when it
        // restarts a sticky service.
        service.get().onStartCommand(null, 0, 1);
        TrackManager manager = TrackManager.getInstance();
        for (int i = 0; i < 500 && manager.getCurrentTrackName() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(manager.getCurrentTrackName());
        service.destroy();
    }
}
