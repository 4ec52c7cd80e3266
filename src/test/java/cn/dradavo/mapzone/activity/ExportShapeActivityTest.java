/*
 * Saves two PT points named 东坡 and 西沟 at the same coordinates, checks the first entry of the
 * export screen's list and starts the export. Once PT.dbf appears in the export folder, the PT.shp
 * export is imported with mzShapeIO into a new zdb as table PT2. The second feature's X and name
 * are then read back from that copy.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.CheckErrorRecord;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.spatialdatabase.mzShapeIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import workspace.mapzone.WorkspaceImplTest;
import workspace.model.Layer;
import workspace.model.Workspace;

/** The chosen layer of the open data is written as a shapefile that imports back the same. */
@RunWith(RobolectricTestRunner.class)
public class ExportShapeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsTheChosenLayerAsAShapefile() throws Exception {
        Screens.freshSettings();
        Workspace workspace = WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        Layer layer = workspace.getLayerByName("PT");
        // Both rows get the same point, so after the import only the name tells them apart.
        for (String name : new String[]{"东坡", "西沟"}) {
            CheckErrorRecord row = new CheckErrorRecord("PT");
            row.setValue("NAME", name);
            row.setGeometry(new Geometry2(CoordinateSystem.fromSrid(4490), new mzPoint(113.5, 30.25)));
            layer.save(row);
        }

        ExportShapeActivity activity = Robolectric.buildActivity(ExportShapeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.export_shape_list);
        // The files checked below are PT's, so position 0 of the list has to be PT.
        list.setItemChecked(0, true);
        activity.findViewById(R.id.export_shape_start).performClick();
        File shp = new File(ExportShapeActivity.getExportDir(), "PT.shp");
        // the export runs on the task's background thread
        for (int i = 0; i < 200 && !new File(ExportShapeActivity.getExportDir(), "PT.dbf").exists(); i++) {
            // The loop waits up to 200 rounds of 50 ms, about 10 seconds, for PT.dbf. Idling the
            // main looper in each round lets the task's main-thread steps run.
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop ends without failing when time runs out, so the .shp file is asserted here.
        assertTrue(shp.exists());

        String copy = folder.getRoot() + "/copy.zdb";
        // shapeToZdb is expected to return 0 when it reads the export into copy.zdb as table PT2.
        assertEquals(0, mzShapeIO.shapeToZdb(shp.getPath(), copy, "PT2", "UTF-8", 4490, 2, ""));
        Workspace again = WorkspaceImplTest.openProject(copy);
        Layer imported = again.getLayerByName("PT2");
        // Feature 2 is read both as geometry here and by pk_uid=2 below; it carries the name 西沟.
        mzPoint point = (mzPoint) ((Geometry2) imported.loadFeatureGeometry("2")).getNativeGeometry();
        assertEquals(113.5, point.getX(), 1e-9);
        assertEquals("西沟", again.getProviderInfo().query("SELECT NAME FROM PT2 WHERE pk_uid=2").getRecord(0).getValue("NAME"));
    }
}
