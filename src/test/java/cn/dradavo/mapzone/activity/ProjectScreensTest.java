/*
 * Drives the project list, the create screen, the layer screens and shapefile import and export
 * through Robolectric, checking the files, tables and map state they leave. Each screen is built
 * from the intent its predecessor started. Background work is awaited with waitFor, which advances
 * the fake clock, sleeps and drains the main looper until a condition holds. The open project is
 * process-wide state read through AppSettings and ConfigManager, so most waits check the open map
 * key. Other tests reuse createProject, projectWithLayer, importShape and tearDown.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfigReflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The project screens as the home's menu reaches them: the project list, its "new" tool, the create screen and the layer screens. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {

    private static void idle() {
        // Runs the main looper's queued work over two seconds of looper time, so posts delayed
        // within that span run too.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Background tasks run on their own threads and hand their results to the main looper. */
    static void waitFor(BooleanSupplier done) {
        // At most 100 rounds. Each round advances the fake clock 100 ms, sleeps 100 ms of real
        // time so worker threads can progress, then drains the looper. A condition that never
        // holds fails after about ten seconds of sleep.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // The check runs once more after the loop, so a condition met in the last round still
        // passes.
        assertTrue(done.getAsBoolean());
    }

    static void clickText(Activity activity, String text) {
        // Searches the activity's whole window for a view with this text and fails with the text
        // as message when none is found.
        View view = Home.find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    static void clickText(Activity none, android.app.Dialog dialog, String text) {
        // Searches the dialog's window instead of an activity's.
        View view = Home.find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    /** The project list's "new" tool, then the create screen with a name and the first coordinate system. */
    static CreateMapActivity createProject(MapPropertyActivity list, String name) {
        GridView tools = list.findViewById(R.id.gv_tool_box_project_manager_fragment);
        // Position 0 of the list's tool grid is the tool that starts the create screen, as the
        // assertion on the started intent checks.
        tools.performItemClick(tools.getAdapter().getView(0, null, tools), 0, 0);
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(CreateMapActivity.class.getName(), next.getComponent().getClassName());
        CreateMapActivity create = Robolectric.buildActivity(CreateMapActivity.class, next).setup().get();
        ((TextView) create.findViewById(R.id.createmap_mapname_value)).setText(name);
        // Opens the coordinate-system dialog. The first child of its content is taken as the list,
        // and the first row is picked.
        create.showCoordinateSystem(null);
        ListView systems = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        systems.performItemClick(null, 0, 0);
        create.findViewById(R.id.btn_create_project_create_map_activity).performClick();
        // Creation runs in the background. The create-layer panel turning visible marks that the
        // project exists, which callers rely on before adding layers.
        waitFor(() -> create.findViewById(R.id.ll_create_layer_create_map).getVisibility() == View.VISIBLE);
        return create;
    }

    /** The home's state keeper is one for the process and listens on the process's event bus; each test's home starts it anew. */
    @org.junit.After
    public void tearDown() {
        Home.settle();
        Object state = cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance();
        // The default EventBus lives for the whole process, and greenrobot throws when one
        // subscriber registers twice. The keeper is removed here so the next test's home can
        // register it again.
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(state)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(state);
        }
    }

    /** The home as the start leaves it: permissions granted, the manifest's services bound, the config switches read. */
    static MainActivity startHome() throws Exception {
        // Reads the app's config switches before the home is built; a false result fails the test
        // at once.
        assertTrue(new APPConfigReflection(RuntimeEnvironment.getApplication()).reflectionConfig());
        Home.prepare();
        // visible() attaches the window, so views are laid out and can be found and clicked by
        // their text.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return home;
    }

    @Test
    public void theProjectListCreatesAProjectWithTheChosenCoordinateSystemAndListsIt() {
        assertTrue(new APPConfigReflection(RuntimeEnvironment.getApplication()).reflectionConfig());
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        idle();
        createProject(list, "survey");
        // A project lives in a folder named after it under the data dir, holding name.zdb and
        // name.mzmap.
        File folder = new File(AppSettings.getInstance().getDataDir(), "survey");
        assertTrue(new File(folder, "survey.zdb").isFile());
        assertTrue(new File(folder, "survey.mzmap").isFile());

        // The list is reloaded by hand so the new project shows before the rows are counted.
        list.reloadProjectList();
        ListView projects = list.findViewById(R.id.showlistd_main_lv);
        assertEquals(1, projects.getAdapter().getCount());
    }

    /** A new project, opened in the home, with a polygon layer XB made through the create screen's "new layer" tool. */
    static void projectWithLayer(String name, String layerName) {
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        CreateMapActivity create = createProject(list, name);
        // createProject only waits for the create screen's layer panel. This also waits until the
        // new project is the open map, because the layer is added to the open project.
        waitFor(() -> name.equals(AppSettings.getInstance().getMapKey()));
        GridView tools = create.findViewById(R.id.gv_tool_box_project_property_activity);
        // Position 0 of the create screen's tool grid starts CreateLayerActivity, whose intent is
        // read back from the create screen's shadow.
        tools.performItemClick(tools.getAdapter().getView(0, null, tools), 0, 0);
        Intent next = Shadows.shadowOf(create).getNextStartedActivity();
        CreateLayerActivity layer = Robolectric.buildActivity(CreateLayerActivity.class, next).setup().get();
        ((EditText) layer.findViewById(R.id.templayeredit_layername)).setText(layerName);
        ((EditText) layer.findViewById(R.id.templayeredit_layeralias)).setText(layerName + "小班");
        ((android.widget.RadioGroup) layer.findViewById(R.id.templayeredit_layertype)).check(R.id.templayeredit_layertype_polygon);
        // addField starts StructFieldActivity. Its 确定 adds field TREE and finishes it, before the
        // layer's own 确定 creates the layer.
        layer.addField(null);
        StructFieldActivity field = Robolectric.buildActivity(StructFieldActivity.class, Shadows.shadowOf(layer).getNextStartedActivity()).setup().get();
        ((EditText) field.findViewById(R.id.templayer_feildname)).setText("TREE");
        ((EditText) field.findViewById(R.id.templayer_feildalias)).setText("树种");
        clickText(field, "确定");
        assertTrue(field.isFinishing());
        clickText(layer, "确定");
        assertTrue(layer.isFinishing());
    }

    @Test
    public void aLayersScaleRangeAndTransparencyAreSavedToTheMapDocumentAndReadBack() throws Exception {
        startHome();
        projectWithLayer("scaled", "SC");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerSettingActivity.class).putExtra("FeatureLayerName", "SC");
        LayerSettingActivity settings = Robolectric.buildActivity(LayerSettingActivity.class, intent).setup().get();
        ((TextView) settings.findViewById(R.id.et_zoom_out_layer_activity)).setText("500000");
        ((TextView) settings.findViewById(R.id.et_zoom_in_layer_activity)).setText("10000");
        ((android.widget.SeekBar) settings.findViewById(R.id.seekbar_alphy)).setProgress(55);
        // A back key press, not a button, ends the settings screen. The map document is read
        // straight after, so the values are written by then.
        settings.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        String doc = new File(new File(AppSettings.getInstance().getDataDir(), "scaled"), "scaled.mzmap").getPath();
        // The .mzmap is parsed afresh from disk rather than read from the running map, so the test
        // sees what was saved.
        geo.map.sdk.core.base.model.project.node.ProjectNode node =
                gis.sdk.core.base.engine.data.project.ProjectLoader.getInstance(RuntimeEnvironment.getApplication()).parse(doc, null).findNode("SC");
        assertEquals(500000, node.getZoomOutScale(), 0);
        assertEquals(10000, node.getZoomInScale(), 0);
        // The test pins the stored alpha for a seek-bar progress of 55 at 200.
        assertEquals(200, node.getAlpha());
    }

    @Test
    public void aFieldAddedOnTheCreateLayerScreenIsAColumnOfTheNewLayerWhichKeepsItsAlias() throws Exception {
        startHome();
        projectWithLayer("fielded", "FD");
        // The layer's table in ConfigManager carries both the field and the alias typed on the
        // create screen.
        assertNotNull(ConfigManager.getInstance().getTable("FD").getStructure().getField("TREE"));
        assertEquals("FD小班", ConfigManager.getInstance().getTable("FD").getAlias());
    }

    @Test
    public void theLayerSettingsFieldToolListsTheLayersFieldsWithoutTheSystemOnes() throws Exception {
        startHome();
        projectWithLayer("listed", "LF");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerSettingActivity.class).putExtra("FeatureLayerName", "LF");
        LayerSettingActivity settings = Robolectric.buildActivity(LayerSettingActivity.class, intent).setup().get();
        clickText(settings, "字段");
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        LayerFieldActivity fields = Robolectric.buildActivity(LayerFieldActivity.class, next).setup().get();
        ListView list = fields.findViewById(R.id.lv_layer_field);
        // One row means the list holds TREE alone, with none of the layer's system columns.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TREE", fields.fields.get(0).fieldName);
    }

    @Test
    public void aZdbChosenFromStorageIsCopiedInAsAProjectAndOpened() throws Exception {
        startHome();
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        createProject(list, "source");
        waitFor(() -> "source".equals(AppSettings.getInstance().getMapKey()));
        // A copy of a real project's .zdb is placed at the storage root, where OpenZdbActivity's
        // file list is expected to show it.
        java.nio.file.Files.copy(new File(new File(AppSettings.getInstance().getDataDir(), "source"), "source.zdb").toPath(),
                new File(android.os.Environment.getExternalStorageDirectory(), "copied.zdb").toPath());
        OpenZdbActivity screen = Robolectric.buildActivity(OpenZdbActivity.class).setup().get();
        ListView files = screen.findViewById(R.id.file_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Every item whose text contains copied.zdb is clicked. Confirming the dialog then
            // copies the file in and makes it the open project.
            if (String.valueOf(files.getAdapter().getItem(i)).contains("copied.zdb")) files.performItemClick(null, i, i);
        }
        clickText((Activity) null, ShadowDialog.getLatestDialog(), "确定");
        waitFor(() -> "copied".equals(AppSettings.getInstance().getMapKey()));
        assertTrue(new File(new File(AppSettings.getInstance().getDataDir(), "copied"), "copied.zdb").isFile());
    }

    @Test
    public void aNewProjectOpensInTheHomeAndANewLayerShowsInTheLayerManagerWhoseVisibleSwitchHidesIt() throws Exception {
        MainActivity home = startHome();
        projectWithLayer("forest", "XB");

        // The quick-layer button opens the popup whose openLayerManager starts the layer manager;
        // its intent is read back from the home's shadow.
        home.findViewById(R.id.kuaijietuceng).performClick();
        home.quickLayerPopup.openLayerManager();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(LayerManagerActivity.class.getName(), next.getComponent().getClassName());
        LayerManagerActivity manager = Robolectric.buildActivity(LayerManagerActivity.class, next).setup().visible().get();
        idle();
        assertNotNull(Home.find(manager.getWindow().getDecorView(), "XB"));
        // The tap goes to the first row of the drag list, under the shortcut-setting title view.
        // Afterwards XB in the application's geo map must be hidden.
        MapHomeTest.tapUnderVisible(manager.findViewById(R.id.title_item_shortcut_layer_setting), ((ListView) manager.findViewById(R.id.layer_drag_listview)).getChildAt(0));
        assertFalse(MapzoneApplication.getInstance().getGeoMap().getLayer("XB").isVisible());
    }

    @Test
    public void choosingAnotherProjectInTheListSwitchesTheHomeToIt() throws Exception {
        MainActivity home = startHome();
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        createProject(list, "older");
        waitFor(() -> "older".equals(AppSettings.getInstance().getMapKey()));
        // Dating the older folder 1000 ms after the epoch puts it well before newer's, so the date
        // order is fixed whatever the fake clock did.
        new File(AppSettings.getInstance().getDataDir(), "older").setLastModified(1000);
        createProject(list, "newer");
        waitFor(() -> "newer".equals(AppSettings.getInstance().getMapKey()));

        list.reloadProjectList();
        ListView projects = list.findViewById(R.id.showlistd_main_lv);
        // newest first
        assertEquals("newer", ((cn.dradavo.mapzone.bean.MapProjectBean) projects.getAdapter().getItem(0)).getProjectName());
        // Position 1 is older in the newest-first order; clicking it switches the open map key
        // back.
        projects.performItemClick(projects.getAdapter().getView(1, null, projects), 1, 1);
        waitFor(() -> "older".equals(AppSettings.getInstance().getMapKey()));
        assertTrue(ConfigManager.getInstance().hasOpenProject());
    }

    /** A new project whose create screen's "导入Shape" tool imports the shapefile name.shp of the storage into a new layer. */
    static void importShape(String project, String name) {
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        CreateMapActivity create = createProject(list, project);
        waitFor(() -> ConfigManager.getInstance().hasOpenProject());
        GridView tools = create.findViewById(R.id.gv_tool_box_project_property_activity);
        // Position 1 of the create screen's tool grid is the shapefile import tool; position 0 is
        // the new-layer tool that projectWithLayer uses.
        tools.performItemClick(tools.getAdapter().getView(1, null, tools), 1, 1);
        ImportShapeAcvity screen = Robolectric.buildActivity(ImportShapeAcvity.class, Shadows.shadowOf(create).getNextStartedActivity()).setup().get();
        idle();
        // open_shape_view shows the storage file list. The loop keeps the last item whose text
        // contains name.shp, and -1 means none was found.
        screen.findViewById(R.id.open_shape_view).performClick();
        ListView files = screen.findViewById(R.id.file_list);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (String.valueOf(files.getAdapter().getItem(i)).contains(name + ".shp")) at = i;
        }
        assertTrue(at >= 0);
        files.performItemClick(null, at, at);
        androidx.recyclerview.widget.RecyclerView targets = screen.findViewById(R.id.import_shape_recyclerview);
        // The first row of the target list is picked as the import target before 导入 and the
        // confirm dialog.
        targets.getChildAt(0).performClick();
        clickText(screen, "导入");
        clickText((Activity) null, ShadowDialog.getLatestDialog(), "确定");
        // The import is done once ConfigManager knows a table named after the shapefile's base
        // name.
        waitFor(() -> ConfigManager.getInstance().getTableByName(name) != null);
    }

    @Test
    public void aShapefileFromStorageIsImportedIntoANewLayerOfTheOpenProject() throws Exception {
        File shapes = new File(android.os.Environment.getExternalStorageDirectory(), "squares");
        com.lorvetec.api.spatialdatabase.mzShapeIOTest.writeSquares(shapes);
        // The .prj is written next to the shape files under the same base name; its WKT describes
        // CGCS2000 geographic coordinates.
        try (java.io.FileWriter prj = new java.io.FileWriter(shapes + ".prj")) {
            prj.write("GEOGCS[\"GCS_China_Geodetic_Coordinate_System_2000\",DATUM[\"D_China_2000\",SPHEROID[\"CGCS2000\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]");
        }
        startHome();
        importShape("imported", "squares");
        assertEquals(2, ConfigManager.getInstance().getTableByName("squares").count(""));
    }

    /** Plots saved as records keep their shapes; exported with their .prj, they import into another project. */
    @Test
    public void aLayerExportedAsShapeImportsBackIntoAnotherProjectWithItsShapes() throws Exception {
        startHome();
        projectWithLayer("source", "XB");
        for (int i = 0; i < 3; i++) {
            com.draderio.core.data.table.CheckErrorRecord plot = new com.draderio.core.data.table.CheckErrorRecord("XB");
            // SRID 4490 is CGCS2000 geographic, matching the .prj of the import test. Each
            // square's argument is 0.02 larger than the last: 113.5, 113.52 and 113.54.
            plot.setGeometry(new geo.mobile.map.sdk.core.data.geometry.Geometry2(app.geometry.crs.CoordinateSystem.fromSrid(4490),
                    app.map.layer.FeatureLayerDrawTest.square(113.5 + 0.02 * i)));
            assertTrue(plot.save());
        }
        ExportShapeActivity export = Robolectric.buildActivity(ExportShapeActivity.class).setup().get();
        ((ListView) export.findViewById(R.id.export_shape_list)).setItemChecked(0, true);
        export.findViewById(R.id.export_shape_start).performClick();
        // The .dbf is awaited as the sign that the export has finished writing.
        waitFor(() -> new File(ExportShapeActivity.getExportDir(), "XB.dbf").isFile());
        for (String ext : new String[]{".shp", ".shx", ".dbf", ".prj"}) {
            // All four files are copied under the base name plots, so importShape finds plots.shp
            // with its .prj beside it.
            java.nio.file.Files.copy(new File(ExportShapeActivity.getExportDir(), "XB" + ext).toPath(),
                    new File(android.os.Environment.getExternalStorageDirectory(), "plots" + ext).toPath());
        }
        importShape("target", "plots");
        // Only rows with a non-null geometry are counted, so three means each plot kept its shape
        // through export and import.
        assertEquals(3, ConfigManager.getInstance().getDataProvider().query("SELECT pk_uid FROM plots WHERE GEOMETRY IS NOT NULL").getCount());
    }

    @Test
    public void theSortPopupOrdersTheProjectsByName() throws Exception {
        startHome();
        // The list is made visible so its sort button can be tapped and its popup window shown.
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().visible().get();
        for (String name : new String[]{"alpha", "beta"}) {
            createProject(list, name);
            waitFor(() -> name.equals(AppSettings.getInstance().getMapKey()));
        }
        // With alpha's folder dated 1000 ms after the epoch, the default newest-first order puts
        // beta first.
        new File(AppSettings.getInstance().getDataDir(), "alpha").setLastModified(1000);
        list.reloadProjectList();
        ListView projects = list.findViewById(R.id.showlistd_main_lv);
        assertEquals("beta", ((cn.dradavo.mapzone.bean.MapProjectBean) projects.getAdapter().getItem(0)).getProjectName());

        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(list.findViewById(R.id.project_manager_sort), "排序");
        android.widget.PopupWindow sort = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The name option reorders the same adapter, so the rows are read again without a reload,
        // and the option's checkbox turns on.
        sort.getContentView().findViewById(R.id.above_for_name).performClick();
        assertEquals("alpha", ((cn.dradavo.mapzone.bean.MapProjectBean) projects.getAdapter().getItem(0)).getProjectName());
        assertTrue(((android.widget.CheckBox) sort.getContentView().findViewById(R.id.above_for_name_cb)).isChecked());
    }
}
