/*
 * Tests WorkspaceImpl on a project database in a temporary folder. openProject is shared with
 * CameraUtilTest: it loads the database, adds point layer PT with NAME and AREA if it is absent,
 * and opens ConfigManager on it, binding tables to layers by name. One test checks that the layer
 * survives close and reopen. The other takes a feature through save, modify, query, geometry read
 * and delete, and checks the OPTYPE of the change rows in PT_M.
 */
package workspace.mapzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.data.provider.DataProvider;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import workspace.model.Cursor2;
import workspace.model.Feature;
import workspace.model.Layer;
import workspace.model.QueryRequest;
import workspace.model.Workspace;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final CoordinateSystem CGCS2000 = CoordinateSystem.fromSrid(4490);

    /**
     * The type code goes into setPrecision, and the length is always 50. NAME gets 10 and AREA
     * gets 7, and after reopening, AREA is expected to be numeric.
     */
    static FieldDefImpl field(String name, String alias, int type) {
        FieldDefImpl def = new FieldDefImpl();
        def.setName(name);
        def.setAlias(alias);
        def.setLength(50);
        def.setPrecision(type);
        return def;
    }

    /** A project database with a point layer PT (NAME text, AREA double), as ProjectOpener opens it. */
    public static Workspace openProject(String path) {
        // load must succeed even for a path that has no database yet, as in every call here.
        Workspace workspace = new WorkspaceImpl();
        assertTrue(workspace.load(path));
        // PT is created only when absent, so a second call on an existing project does not add it
        // again.
        if (workspace.getLayerByName("PT") == null) {
            FieldListImpl fields = new FieldListImpl();
            fields.addField(field("NAME", "名称", 10));
            fields.addField(field("AREA", "面积", 7));
            assertNotNull(workspace.createLayer(fields, "PT", "样点", 1, 4490, 0, 0));
        }
        // ConfigManager is one shared instance, so this rebinds it to this workspace. Each table
        // is then tied to the layer of the same name, and tables without such a layer stay
        // unbound.
        ConfigManager.getInstance().setProviderInfo(workspace.getProviderInfo());
        ConfigManager.getInstance().open(RuntimeEnvironment.getApplication(), workspace.getPath(), workspace.getHandle());
        for (TableInfo table : ConfigManager.getInstance().getTables()) {
            if (workspace.getLayerByName(table.getName()) != null) {
                table.setLayer(workspace.getLayerByName(table.getName()));
            }
        }
        return workspace;
    }

    /**
     * Drains the cursor until next returns null, closes it, and returns the ids in cursor order.
     */
    private static List<String> ids(Cursor2 cursor) {
        List<String> ids = new ArrayList<>();
        for (Feature f = cursor.next(); f != null; f = cursor.next()) {
            ids.add(f.getId());
        }
        cursor.close();
        return ids;
    }

    @Test
    public void createdLayerIsRegisteredAndListedWhenTheDatabaseIsOpenedAgain() throws Exception {
        String path = folder.newFolder("p").getAbsolutePath() + "/data.zdb";
        Workspace first = openProject(path);
        // The provider object outlives close, but afterwards its query returns null and execSql
        // returns false rather than throwing.
        DataProvider closed = first.getProviderInfo();
        first.close();
        assertNull(closed.query("SELECT count(*) FROM PT"));
        assertFalse(closed.execSql("DELETE FROM PT"));

        // A fresh WorkspaceImpl on the same file must list exactly one layer, with point type,
        // SRID 4490 and both fields.
        Workspace again = new WorkspaceImpl();
        assertTrue(again.load(path));
        assertEquals(1, again.getLayerCount());
        Layer layer = again.getLayer(0);
        assertEquals("PT", layer.getName());
        assertEquals(GeometryType.GeometryTypePoint, layer.getGeometryType());
        assertEquals(4490, layer.getSpatialRef().getSrid());
        mzFieldInfos fields = ((FieldListImpl) layer.getFieldList()).getFieldInfos();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fields.getCount(); i++) {
            names.add(fields.get(i).getName());
        }
        assertTrue(names.toString(), names.contains("NAME") && names.contains("AREA"));

        ConfigManager.getInstance().open(RuntimeEnvironment.getApplication(), again.getPath(), again.getHandle());
        // Lower-case names still find PT and AREA, and the alias given at creation comes back.
        TableInfo table = ConfigManager.getInstance().getTable("pt");
        FieldInfo area = table.getField("area");
        assertEquals("面积", area.alias);
        assertTrue(area.isNumeric());
        assertTrue(table.isSpatial());
    }

    @Test
    public void featureIsSavedModifiedQueriedAndDeletedWithItsChangeRows() throws Exception {
        Workspace workspace = openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        Layer layer = workspace.getLayerByName("PT");
        CheckErrorRecord row = new CheckErrorRecord("PT");
        row.setValue("NAME", "A");
        row.setValue("MZGUID", "g-1");
        row.setGeometry(new Geometry2(CGCS2000, new mzPoint(113.5, 30.25)));
        // save returns the new id and also stores it on the record.
        String id = layer.save(row);
        assertEquals(id, row.getId());

        row.setValue("NAME", "B");
        assertTrue(layer.modifyFeature(row));
        // The box x 113–114, y 30–31 contains the point (113.5, 30.25). The box x 100–101 with an
        // empty filter must find nothing.
        QueryRequest near = new QueryRequest("NAME='B'", "", new Envelope(CGCS2000, 113, 114, 30, 31), 0);
        assertEquals(List.of(id), ids(layer.query(near, null)));
        QueryRequest away = new QueryRequest("", "", new Envelope(CGCS2000, 100, 101, 30, 31), 0);
        assertTrue(ids(layer.query(away, null)).isEmpty());
        mzPoint stored = (mzPoint) ((Geometry2) layer.loadFeatureGeometry(id)).getNativeGeometry();
        assertEquals(113.5, stored.getX(), 1e-9);
        Envelope extent = layer.getExtent();
        // The extent of the single point has its minimum y at the point's own y, 30.25.
        assertEquals(30.25, extent.getMinY(), 1e-9);

        // After save and modify, the first PT_M row carries the record's MZGUID and OPTYPE "1",
        // with values read back as strings.
        QueryResult changes = workspace.getProviderInfo().query("SELECT MZGUID,RecordState,OPTYPE FROM PT_M");
        assertEquals("g-1", changes.getRecord(0).getValue("MZGUID"));
        assertEquals("1", changes.getRecord(0).getValue("OPTYPE"));

        // After delete, the query and the geometry read find nothing and the first PT_M row reads
        // OPTYPE "3". Deleting again returns false.
        assertTrue(layer.deleteFeature(row));
        assertTrue(ids(layer.query(near, null)).isEmpty());
        assertNull(layer.loadFeatureGeometry(id));
        assertEquals("3", workspace.getProviderInfo().query("SELECT OPTYPE FROM PT_M").getRecord(0).getValue("OPTYPE"));
        assertFalse(layer.deleteFeature(row));
    }
}
