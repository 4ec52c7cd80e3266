/*
 * Opens a map project from its .mzmap file. A request goes through ProjectOpenHelper.prepare and
 * ProjectLoadTask. openProjectAsync then runs the checks and the numbered loading steps on a new
 * thread, and openProjectInternal applies the parsed project and its workspaces to the MapControl.
 * StateHolder holds the current step number and is shared by these methods, so an open that
 * stopped on a warning resumes past that step once the user accepts it in handleOpenError. Opened
 * workspaces are kept in MapCache, and the chosen paths are saved in AppSettings for
 * reopenLastProject. Registered ProjectListener objects hear when a project changes or opens, and
 * they can suppress an error dialog by reporting the project busy.
 */
package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.activity.MapManageActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.bean.TileOffsetBean;
import cn.dradavo.mapzone.bussiness.Databasetojson.DatabaseToJson;
import cn.dradavo.mapzone.callback.ItemLoader;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.datacheck.FormImporter;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.common2.AppConfig;

import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.model.ItemRegistry;
import com.draderio.core.project.ProjectOpenHelper;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.mz_upgradeas.upgrade.DataUpgrader;
import com.mz_upgradeas.upgrade.UpgradeListener;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.common.ListUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.AsyncTaskBase;
import com.calvira.dradavo.view.DialogHelper;
import com.calvira.dradavo.view.DialogHelper.SafeClickListener;

import app.map.data.CheckResult;
import geo.map.sdk.core.base.model.env.MapEnvironment;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import geo.map.sdk.core.base.model.geometry.crs.TransformMethod;
import app.map.layer.MapLayer;
import app.core.GeoMap;
import geo.map.sdk.core.base.model.map.GeoMapListener;
import geo.map.sdk.core.base.model.project.MapProjectConfig;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import geo.map.sdk.core.base.model.project.node.ProjectNode;
import map.tile.layers.TileLayer;
import map.tile.layers.TileOffsetSettings;
import workspace.model.Workspace;
import workspace.mapzone.WorkspaceImpl;
import geo.map.base.core.sdk.cache.map.MapCache;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProjectOpener {

    /**
     * Must be an Activity, because several methods cast it; the last step of openProjectInternal
     * casts it further to BaseMainActivity.
     */
    private Context context;
    private MapControl mapControl;
    /**
     * Loads the project's forms during step 6 of runLoadSteps.
     */
    private FormImporter dataStore;
    /**
     * Set by every constructor call, so getInstance returns the most recently built opener, or
     * null before the first one.
     */
    private static ProjectOpener instance;
    /**
     * Notified in insertion order; addListener keeps it free of duplicates.
     */
    private ArrayList<ProjectListener> listeners;

    public ProjectOpener(MapControl mapControl, Context context) {
        this.context = context;
        this.mapControl = mapControl;
        this.dataStore = new FormImporter(context);
        this.listeners = new ArrayList<ProjectListener>();
        instance = this;
    }

    /**
     * isProjectBusy receives the first error message of a failed open; if any listener returns
     * true, no error dialog is shown for that attempt.
     */
    public interface ProjectListener {
        void onProjectOpened(String mzmapPath);

        boolean isProjectBusy(String mzmapPath);

        void onProjectChanged(String mzmapPath);
    }

    public static ProjectOpener getInstance() {
        return instance;
    }

    /**
     * Runs prepare before init on the app's base directory; initMapControl calls this before
     * touching the map.
     */
    private void applyCoordinateSettings() {
        MapEnvironment.prepare(AppSettings.getInstance().getBaseDir());
        MapEnvironment.init(AppSettings.getInstance().getBaseDir());
    }

    /**
     * Moves to the device position only when no map centre has been saved, that is when the stored
     * centre is missing or both of its first two values are zero.
     */
    private void locateIfNoGps() {
        double[] mapCenter = AppSettings.getInstance().getMapCenter();
        if (mapCenter == null || (mapCenter[0] == 0 && mapCenter[1] == 0)) {
            mapControl.locateCurrentPosition();
        }
    }

    /**
     * Offers to reopen the project saved in AppSettings. It shows a toast and stops when the
     * project folder is gone or has no .zdb file. When only the .mzmap file is missing, the dialog
     * is still shown, with a null path.
     */
    public void reopenLastProject() {
        RunLogger.log("");
        String xmlPath = AppSettings.getInstance().getXmlPath();

        if (!TextUtils.isEmpty(xmlPath)) {
            File file = new File(xmlPath);
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                Toast.makeText(context, "上次加载的数据已被删除", Toast.LENGTH_LONG).show();
                return;
            }

            // A path without '/' has no folder part to search, so nothing happens.
            if (xmlPath.lastIndexOf("/") == -1)
                return;

            String substring = xmlPath.substring(0, xmlPath.lastIndexOf("/"));

            String zdbName = findZdbName(substring);
            if (zdbName != null) {

                File mainZdbFile = new File(substring + "/" + zdbName);

                String mzmapPath;
                // A null path tells showOpenDataDialog to date the entry from the .zdb file and to
                // refuse the open.
                if (!file.exists()) {
                    mzmapPath = null;
                } else {
                    mzmapPath = xmlPath;
                }
                showOpenDataDialog(mzmapPath, mainZdbFile);
            } else {
                Toast.makeText(context, "数据目录下没有zdb文件", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps theme names to the other .mzmap files beside the given one. Example: with data.zdb,
     * data.mzmap (the opened file), data_Forest.mzmap and Roads.mzmap in one folder, the result
     * maps Forest to the data_Forest.mzmap path and Roads to the Roads.mzmap path.
     */
    private Map<String, String> buildMapFileMap(String mzmapPath) {
        RunLogger.log("");
        Map<String, String> map = new HashMap<String, String>();
        File file = new File(mzmapPath);
        String mapMzmapName = file.getName().toLowerCase();

        // A one-element array lets the anonymous filter record the .zdb base name. If several .zdb
        // files exist, the last one listed wins; with none, the name stays empty.
        final String[] zdbName = {""};

        // A single pass notes the .zdb name and accepts the .mzmap files whose lower-cased name
        // differs from the opened file's name.
        File[] filter = file.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    String filename = pathname.getName();
                    String lowerName = filename.toLowerCase();
                    if (lowerName.endsWith(".zdb")) {
                        zdbName[0] = filename.substring(0, filename.length() - 4);
                    }
                    if (lowerName.endsWith(".mzmap") && !mapMzmapName.equals(lowerName)) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Read only after listFiles has finished, so the .zdb name is known even when an .mzmap
        // file was listed before it.
        String pathName = zdbName[0];
        for (File mzmapFile : filter) {
            String fileName = mzmapFile.getName();
            // The main map named after the .zdb is skipped. A '<zdb>_' prefix is dropped and the
            // 6-character '.mzmap' suffix removed to form the key.
            if (!fileName.equalsIgnoreCase(pathName + ".mzmap")) {
                if (fileName.startsWith(pathName + "_")) {
                    fileName = fileName.substring(pathName.length() + 1);
                }
                String layerName = fileName.substring(0, fileName.length() - 6);
                map.put(layerName, mzmapFile.getAbsolutePath());
            }
        }

        return map;
    }

    /**
     * Resets the map control before a project is loaded. It sets up the environment, empties the
     * map, applies the current coordinate system, a fixed start centre and a 1:50000 scale,
     * registers the saved datum transforms and restores the stored snap mode.
     */
    public void initMapControl() throws Exception {
        RunLogger.log("initMapControl");
        applyCoordinateSettings();

        mapControl.clearMap();
        CoordinateSystem takeout = CoordinateSystem.getCurrent();
        if (takeout != null) {
            RunLogger.log("initMapControl->" + takeout.getName());
        }

        // The transform takes the coordinate system even when it is null; the null check above
        // only guards the log line.
        mapControl.getMapTransform().setCoordinateSystem(takeout);
        mapControl.getGeoMap().setCenter(116.391083, 39.907333);
        mapControl.getGeoMap().setScale(50000.0);
        // The application keeps this control as its shared map control; openProjectInternal sets
        // it again after a project loads.
        MapzoneApplication.getInstance().setMapControl(mapControl);
        mapControl.getGeoMap().refresh();

        ArrayList<GPSCoordinateParameterBean> gpsCoordinateParamList = CoordinateParameterActivity
                .loadSavedParams();
        // The saved parameter sets must be registered before a project uses these coordinate
        // systems.
        convertCoordinates(gpsCoordinateParamList);

        AppSettings.getInstance().setBoolean("GNSSISMODIFICATION", true);

        int snaptype = AppSettings.getInstance().getInt("snaptype", 0);

        // snaptype 0 selects SnapNone, 1 selects SnapVertex, and any other value selects
        // SnapRoute.
        SnapMode mode = snaptype == 0 ? SnapMode.SnapNone : (snaptype == 1 ? SnapMode.SnapVertex : SnapMode.SnapRoute);

        mapControl.getSnapHelper().setSnapMode(mode);
    }

    /**
     * Loads a .zdb file into a new workspace. On success the workspace is registered in MapCache
     * under its path and made the active one. On failure it returns null and registers nothing.
     */
    private Workspace openZdbWorkspace(String zdbPath) {
        Workspace workspace = new WorkspaceImpl();
        boolean loadSuccess = workspace.load(zdbPath);
        if (loadSuccess) {
            MapCache.getInstance().register(zdbPath, workspace);
            MapCache.getInstance().setActive(workspace);
        } else {
            workspace = null;
        }
        return workspace;
    }

    public void onLocationChanged(Location location) {
        mapControl.updateLocation(context);
    }

    /**
     * Registers a three-parameter ellipsoid transform for each saved parameter set. Both SRID
     * strings must parse as integers, or Integer.parseInt throws NumberFormatException and the
     * remaining sets are not registered.
     */
    public static void convertCoordinates(ArrayList<GPSCoordinateParameterBean> gpsCoordinateParamList) {
        RunLogger.log("");
        for (int i = 0; i < gpsCoordinateParamList.size(); i++) {
            GPSCoordinateParameterBean gpsCoordinateParameterBean = gpsCoordinateParamList
                    .get(i);

            int sourceSrid = Integer.parseInt(gpsCoordinateParameterBean
                    .getSourceSrid());
            int targetSrid = Integer.parseInt(gpsCoordinateParameterBean
                    .getTargetSrid());

            if (!TextUtils.isEmpty(sourceSrid + "")
                    && !TextUtils.isEmpty(targetSrid + "")) {

                // The three listed pairs are registered as given. Any other pair is registered in
                // the opposite direction with negated offsets: source 4490 to target 4214 with
                // (dx, dy, dz) becomes 4214 to 4490 with (-dx, -dy, -dz).
                if ((sourceSrid == 4214) && (targetSrid == 4610)
                        || (sourceSrid == 4214) && (targetSrid == 4490)
                        || (sourceSrid == 4610) && (targetSrid == 4490)) {
                    CoordinateSystem.registerTransform(
                            CoordinateSystem.fromSrid(sourceSrid), CoordinateSystem.fromSrid(targetSrid),
                            TransformMethod.EllipsoidTrans3, new double[]{gpsCoordinateParameterBean
                                    .getDx(),
                                    gpsCoordinateParameterBean
                                            .getDy(),
                                    gpsCoordinateParameterBean
                                            .getDz()});
                } else {
                    CoordinateSystem.registerTransform(
                            CoordinateSystem.fromSrid(targetSrid), CoordinateSystem.fromSrid(sourceSrid),
                            TransformMethod.EllipsoidTrans3, new double[]{-gpsCoordinateParameterBean
                                    .getDx(),
                                    -gpsCoordinateParameterBean
                                            .getDy(),
                                    -gpsCoordinateParameterBean
                                            .getDz()});
                }
            }
        }
    }

    /**
     * Called from step 5 of runLoadSteps, after parsing and before forms and the database are
     * loaded.
     */
    private void notifyListenersChanged(String mzmapPath) {
        for (ProjectListener listener : listeners) {
            listener.onProjectChanged(mzmapPath);
        }
    }

    /**
     * Zooms to the full map extent with a factor of 1.2.
     */
    private static void zoomToDefault(MapControl mapControl) {
        mapControl.zoomToExtent(mapControl.getGeoMap()
                .getFullExtent(true), 1.2);
    }

    // Runs the loading steps starting at startStep; each step falls through to the next one.
    private List<CheckResult> runLoadSteps(Context context,
                                           String mzmapPath, LoadingTask loadingTask, int startStep) {

        // Returns the results collected so far when the backup (step 2), the parse (step 4) or the
        // database open (step 7) fails, and null once step 9 is reached. StateHolder is set to
        // each step as it begins, so after a failure it holds the failing step.
        RunLogger.log("mzmapPath = " + mzmapPath);
        Activity activity = (Activity) context;
        List<CheckResult> checkResults = new ArrayList<>();
        StateHolder stateHolder = StateHolder
                .getInstance();

        // Assigned only by the parse in step 4; openDatabase and loadMapFiles use it later.
        MapProjectConfig xmlMap = null;

        // Cases 0, 1 and 2 all begin with the backup, so a start at 0 or 1 behaves like a start at
        // 2.
        switch (startStep) {
            case 0:
            case 1:
            case 2:
                stateHolder.setValue(2);
                if (loadingTask != null)
                    loadingTask.setMessage("数据备份中……");
                if (!ProjectBackup.getInstance().backup(context, mzmapPath, checkResults,
                        false)) {
                    return checkResults;
                }
            case 3:
                stateHolder.setValue(3);
                // The upgrade runs only when one of the two upgrade options is enabled, and its
                // outcome never stops loading.
                if (APPConfiguration.ProjectConfig.isAllowAutoDownloadDataConfigUpgrade
                        || APPConfiguration.ProjectConfig.isAllowLoadLocalDataConfigUpgrade) {
                    if (loadingTask != null)
                        loadingTask.setMessage("检测数据更新中……");
                    checkDataUpgrade(mzmapPath, activity);
                }
            case 4:
                stateHolder.setValue(4);
                if (loadingTask != null)
                    loadingTask.setMessage("解析地图文档中……");

                xmlMap = ProjectLoader.getInstance(context)
                        .parse(mzmapPath, checkResults);
                if (xmlMap == null)
                    return checkResults;
            case 5:
                stateHolder.setValue(5);
                notifyListenersChanged(mzmapPath);
            case 6:
                stateHolder.setValue(6);
                if (loadingTask != null)
                    loadingTask.setMessage("加载表单中……");

                ItemRegistry itemRegistry = new ItemRegistry();

                dataStore.loadForms(mzmapPath, itemRegistry);

                // Form errors do not stop loading; showFormError displays only the first one.
                if (itemRegistry.hasItems()) {
                    showFormError(itemRegistry);
                }
            case 7:
                stateHolder.setValue(7);
                if (loadingTask != null)
                    loadingTask.setMessage("打开数据库中……");
                if (!openDatabase(context, mzmapPath, xmlMap, checkResults))
                    return checkResults;
            case 8:
                stateHolder.setValue(8);
                if (loadingTask != null)
                    loadingTask.setMessage("加载专题方案中……");

                // Theme problems are added to checkResults, but the method still ends by returning
                // null afterwards.
                loadMapFiles(context, mzmapPath, xmlMap, checkResults);
            case 9:
                stateHolder.setValue(9);
        }

        if (loadingTask != null) {
            loadingTask.setMessage("打开数据中……");
        }

        // openProjectAsync treats null as "every step passed".
        return null;
    }

    /**
     * Repairs an unusable view after loading. If the scale is NaN or zero, or both centre
     * coordinates are NaN or zero, it moves to (1, 1), sets 1:50000 and zooms to the full extent.
     * Otherwise only a negative scale is changed, made positive: -25000 becomes 25000.
     */
    public static void fixMapScale(MapControl mapControl) {
        RunLogger.log("");
        GeoMap geoMap = mapControl.getGeoMap();
        if (geoMap != null) {
            double mapScale = geoMap.getScale();
            double centerX = geoMap.getCenterX();
            double centerY = geoMap.getCenterY();
            if (Double.isNaN(mapScale) || (mapScale == 0) || (Double.isNaN(centerX) || (centerX == 0)) && (Double
                    .isNaN(centerY) || (centerY == 0))) {
                mapControl.moveTo(1, 1);
                mapControl.setMapScale(50000.0);
                zoomToDefault(mapControl);
            } else {
                if (mapScale < 0)
                    mapControl.setMapScale(Math.abs(mapScale));
            }
        }
    }

    /**
     * Opens the project database and links the configured tables to its layers. It returns false
     * when no .zdb path can be resolved or the main workspace fails to load; a CheckResult is
     * added for the load failure, and resolveZdbPath adds its own.
     */
    private boolean openDatabase(Context context, String mzmapPath, MapProjectConfig xmlMap,
                                 List<CheckResult> checkResults) {
        RunLogger.log("mzmapPath = " + mzmapPath);
        String zdbPath = resolveZdbPath(mzmapPath, xmlMap, checkResults);

        // The cache is cleared before the path check, so a failed open also leaves no cached
        // workspaces.
        MapCache.getInstance().clear();

        if (TextUtils.isEmpty(zdbPath)) {
            return false;
        }

        Workspace workspace = openZdbWorkspace(zdbPath);
        if (workspace == null) {
            String errorMessage = "打开数据库失败(ZDBWorkspace)：数据库路径 " + zdbPath;
            // Level -200 becomes 200 in handleOpenError, which shows the full results rather than
            // the continue prompt.
            checkResults
                    .add(new CheckResult("打开数据库失败", errorMessage,
                            -200));
            return false;
        }
        // The main workspace is added first, so it is the first entry for the project's workspace
        // list.
        xmlMap.addWorkspace(workspace);
        // Provider info is set before open, which then uses the workspace's path and handle.
        ConfigManager.getInstance()
                .setProviderInfo(workspace.getProviderInfo());
        ConfigManager.getInstance().open(context, workspace.getPath(), workspace.getHandle());

        // Each table whose name matches a layer in the workspace gets that layer; unmatched tables
        // keep whatever layer they had.
        for (TableInfo list : ConfigManager.getInstance().getTables()) {
            if (workspace.getLayerByName(list.getName()) != null) {
                list.setLayer(workspace.getLayerByName(list.getName()));
            }
        }

        // In multi-database mode, every other .zdb in the same folder is opened and attached with
        // the FL_SYS_ prefix. Files that fail to load are skipped without adding a result.
        if (ConfigManager.multiDatabase) {

            File zdbFile = new File(zdbPath);
            String zdbName = zdbFile.getName();
            List<String> fileList = findZdbFiles(zdbFile.getParentFile(), zdbName);
            for (String path : fileList) {
                Workspace attachedWorkspace = openZdbWorkspace(path);
                if (attachedWorkspace == null) {
                    continue;
                }
                xmlMap.addWorkspace(attachedWorkspace);
                ConfigManager.getInstance().openAttached(context, path,
                        "FL_SYS_", attachedWorkspace.getHandle(), new File(path).getName());

                // Re-linking after each attach lets a later database's layer replace an earlier
                // link for a table of the same name.
                for (TableInfo tableInfo : ConfigManager.getInstance().getTables()) {
                    if (attachedWorkspace.getLayerByName(tableInfo.getName()) != null) {
                        tableInfo.setLayer(attachedWorkspace.getLayerByName(tableInfo.getName()));
                    }
                }
            }
        }
        xmlMap.setZdbPath(zdbPath);

        if (AppConfig.enableLogging) {
            DatabaseToJson.create();
        }
        // Both settings receive the main .zdb path; handleOpenError later reads the import dir to
        // close the workspace.
        AppSettings.initInstance(context).setImportDir(zdbPath);
        AppSettings.initInstance(context).setString("ZDBPATH", zdbPath);

        return true;
    }

    /**
     * Shows only the first registry entry and posts it to the UI thread, because loading runs on
     * openProjectAsync's worker thread.
     */
    private void showFormError(ItemRegistry itemRegistry) {
        List<ItemRegistry.ItemEntry> errors = itemRegistry.getAllItems();
        if (errors != null && !errors.isEmpty()) {
            final String errorMessage = errors.get(0).toString();
            Activity activity = (Activity) context;
            activity.runOnUiThread(new ContextTask(activity) {
                @Override
                public void run_try(Context context) throws Exception {
                    DialogHelper.getInstance()
                            .showSimpleMessage(context, "表单错误", errorMessage);
                }
            });
        }
    }

    /**
     * Starts a data upgrade for the .zdb named after the .mzmap file, so data.mzmap gives
     * data.zdb. The replacement is case-sensitive, so DATA.MZMAP is passed unchanged. A toast on
     * the UI thread reports completion.
     */
    private void checkDataUpgrade(String mzmapPath,
                                  final Activity activity) {
        UpgradeListener upgradeListener = new UpgradeListener() {
            @Override
            public void onUpgradeFinished(String zdbName,
                          String zdbFolder, int result, int fromVersion) {
                activity.runOnUiThread(new ContextTask(activity) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        Toast.makeText(context, "数据更新完毕", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        if (APPConfiguration.ProjectConfig.isAllowAutoDownloadDataConfigUpgrade
                || APPConfiguration.ProjectConfig.isAllowLoadLocalDataConfigUpgrade) {
            File mzmapFile = new File(mzmapPath);
            String zdbPath = mzmapFile.getName().replace(".mzmap", ".zdb");
            new DataUpgrader()
                    .upgrade(AppSettings.getInstance().getBaseDir(),
                            mzmapFile.getParent(), zdbPath, upgradeListener);
        }
    }


    /**
     * Restores the last saved view. The saved centre is read as x, y and SRID. If it is missing,
     * if any of the three values is zero, or if the saved scale is zero, the project's own scale
     * and centre are used instead. Exceptions are logged, not thrown.
     */
    public static void restoreExtent(MapProjectConfig xmlMap,
                                     GeoMap geoMap) {
        try {
            RunLogger
                    .log("");
            double[] mapCenter = AppSettings.getInstance()
                    .getMapCenter();
            double mapScale = AppSettings.getInstance().getMapScale();
            if (mapCenter == null || mapCenter[0] == 0 || mapCenter[1] == 0 || mapCenter[2] == 0 || mapScale == 0) {
                geoMap.setScale(xmlMap.getScale());
                geoMap.setCenter(xmlMap.getCenterX(), xmlMap.getCenterY());
            } else {
                mzPoint point = new mzPoint(
                        mapCenter[0], mapCenter[1]);
                point.setSrid((int)mapCenter[2]);
                // The saved SRID sets both the point's own SRID and the coordinate system the
                // centre is given in.
                GeoPoint geoPoint = new GeoPoint(CoordinateSystem.fromSrid((int) mapCenter[2]), point);
                geoMap.setScale(mapScale);
                geoMap.setCenterPoint(geoPoint);
            }
            geoMap.applyExtent();
        } catch (Exception e) {
            StackTraceElement[] stackElements = new Throwable().getStackTrace();
            StringBuilder stringBuilder = new StringBuilder();
            if (stackElements != null) {
                for (int i = 0; i < stackElements.length; i++) {
                    stringBuilder.append(stackElements[i].getClassName());
                    stringBuilder.append(".");
                    stringBuilder.append(stackElements[i].getMethodName());
                    stringBuilder.append("(");
                    stringBuilder.append(stackElements[i].getFileName());
                    stringBuilder.append(":");
                    stringBuilder.append(stackElements[i].getLineNumber() + ")");
                    stringBuilder.append("\n");
                }
            }
            RunLogger.enqueueMessage("堆栈信息：" + stringBuilder.toString());
            RunLogger.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Lists the absolute paths of .zdb files in rootDir, matched case-insensitively, leaving out
     * the file named excludeName. Returns an empty list when the folder cannot be listed.
     */
    public List<String> findZdbFiles(File rootDir, final String excludeName) {
        List<String> list = new ArrayList<>();
        File[] files = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".zdb") && !filename
                        .equalsIgnoreCase(excludeName);
            }
        });
        if (files != null) {
            for (File f : files) {
                list.add(f.getAbsolutePath());
            }
        }
        return list;
    }

    /**
     * Loads theme maps from the sibling .mzmap files into the main workspace, which must already
     * be cached under the project's main .zdb path, as openDatabase does in step 7.
     */
    private void loadMapFiles(Context context, String mzmapPath,
                              MapProjectConfig xmlMap, List<CheckResult> checkResults) {
        RunLogger.log("mzmapPath = " + mzmapPath);
        Map<String, String> mapFiles = buildMapFileMap(mzmapPath);

        Workspace workspace = (Workspace) MapCache.getInstance()
                .get(xmlMap.getMainZdbPath());

        ProjectLoader.getInstance(context).loadThemes(mapFiles, workspace, checkResults);
    }

    /**
     * Picks the project's .zdb. With image nodes, the first node's source is reduced to its file
     * name and looked up in the .mzmap folder: source ../old/data.zdb for /sdcard/proj/a.mzmap
     * gives /sdcard/proj/data.zdb. Whether that file exists is not checked.
     */
    private String resolveZdbPath(String mzmapPath, MapProjectConfig xmlMap,
                                  List<CheckResult> checkResults) {
        List<ProjectNode> imgLayerNodes = xmlMap.getImageNodes();
        if (imgLayerNodes != null && imgLayerNodes.size() > 0) {
            String zdbPath = imgLayerNodes.get(0).getSource()
                    .getPath();
            String dir = new File(mzmapPath).getParent();
            File zdbFile = new File(dir, zdbPath);
            File sameDirZdb = new File(dir, zdbFile.getName());
            return sameDirZdb.getAbsolutePath();
        } else {
            // Otherwise the loader's search result is used. '-1' (no .zdb), '-2' (several) and any
            // other value starting with '-' become CheckResults with levels -200, -201 and -202,
            // and the method returns null.
            String zdbPath = ProjectLoader
                    .getInstance(
                            null).findZdbPath(mzmapPath);
            if (zdbPath.equals("-1")) {
                String errorMessage = "当前工程目录下没有.zdb 文件，无法打开工程。";
                checkResults.add(new CheckResult(
                        "getZdbPath", errorMessage, -200));
            } else if (zdbPath.equals("-2")) {
                String errorMessage = "当前工程目录下有多个.zdb 文件，无法打开工程。";
                checkResults.add(new CheckResult(
                        "getZdbPath", errorMessage, -201));
            } else if (zdbPath.startsWith("-")) {
                checkResults.add(new CheckResult(
                        "getZdbPath", "获取zdb失败",
                        -202));
            } else {
                return zdbPath;
            }
            return null;
        }
    }

    /**
     * Runs the checks and loading steps on a new thread, resuming from the step held in
     * StateHolder. On failure both flags go to handleOpenError; on success
     * isJustCheckAndCloseDatabase goes to openProjectInternal.
     */
    void openProjectAsync(final Context context,
                                  final String mzmapPath, final boolean isOpenNewProject,
                                  final boolean isJustCheckAndCloseDatabase) {

        try {
            // Logs the file description, time, thread and call stack; a failure while logging is
            // logged and does not stop the open.
            StackTraceElement[] stackElements = new Throwable().getStackTrace();
            StringBuilder stringBuilder = new StringBuilder();
            if (stackElements != null) {
                for (int i = 0; i < stackElements.length; i++) {
                    stringBuilder.append(stackElements[i].getClassName());
                    stringBuilder.append(".");
                    stringBuilder.append(stackElements[i].getMethodName());
                    stringBuilder.append("(");
                    stringBuilder.append(stackElements[i].getFileName());
                    stringBuilder.append(":");
                    stringBuilder.append(stackElements[i].getLineNumber() + ")");
                    stringBuilder.append("\n");
                }
            }
            String stackMsg = stringBuilder.toString();
            File mXmlPath = new File(mzmapPath);
            if (mXmlPath.exists()) {
                RunLogger.log("openData " + mzmapPath + "   \n");
                String mapDes = FileUtils.describeFile(mXmlPath);
                RunLogger.log(mapDes);
            }
            RunLogger.log("time :  " + DateUtils.getCurrentTime() + "   " + System.currentTimeMillis());
            RunLogger.log("当前线程：" + Thread.currentThread().getName());
            RunLogger.log("堆栈信息：" + stackMsg);
        } catch (Exception e) {
            RunLogger.log(Log.getStackTraceString(e));
        }

        new Thread() {
            @Override
            public void run() {
                List<CheckResult> checkResults = new ArrayList<CheckResult>();
                String dirPath = new File(mzmapPath).getParent();
                StateHolder stateHolder = StateHolder
                        .getInstance();
                // State 0 means a fresh open, so the app configuration's items are loaded for the
                // folder. The state becomes 1 even when errors are returned, so accepting a
                // warning moves on to state 2.
                if (stateHolder.getValue() == 0) {
                    ItemLoader config = MapzoneApplication
                            .getInstance().getAppConfig();
                    if (config != null) {
                        StateHolder.getInstance().setValue(0);
                        List<CheckResult> list = config.loadItems(dirPath, context);
                        if (list != null && list.size() > 0) {
                            checkResults.addAll(list);
                        }
                    }
                    StateHolder.getInstance().setValue(1);
                }
                int state=stateHolder.getValue();
                // An error is reported only if no listener calls the project busy for its first
                // message; either way this attempt ends here.
                if (checkResults.size() > 0) {
                    boolean isBusy = false;
                    for (ProjectListener listener : listeners) {
                        if (listener.isProjectBusy(checkResults.get(0).getMessage())) {
                            isBusy = true;
                        }
                    }
                    if (!isBusy)
                        handleOpenError(context, checkResults, mzmapPath, isOpenNewProject, isJustCheckAndCloseDatabase);
                    return;
                }
                if(state==1) {
                    // The CHECKDATA flag, keyed by folder name, works as a one-time skip. A true
                    // flag skips the project check once and is reset to false, so the next open
                    // checks again. For /sdcard/proj the key is 'proj'.
                    if (isOpenNewProject) {
                        String[] dirs = dirPath.split("/");
                        SharedPreferences data = context.getSharedPreferences(
                                "CHECKDATA", Context.MODE_PRIVATE);
                        String file_keyData = dirs[dirs.length - 1];
                        boolean isCheckData = data.getBoolean(file_keyData, false);

                        if (!isCheckData) {
                            checkResults = ProjectErrorHandler.getInstance()
                                    .checkProject(dirPath, new LoadingTask(context, ""));
                        } else {
                            SharedPreferences.Editor editor = data.edit();
                            editor.putBoolean(file_keyData, false);
                            editor.commit();
                        }
                        if (checkResults.size() > 0) {
                            boolean isBusy = false;
                            for (ProjectListener listener : listeners) {
                                if (listener.isProjectBusy(checkResults.get(0).getMessage())) {
                                    isBusy = true;
                                }
                            }
                            if (!isBusy)
                                handleOpenError(context, checkResults, mzmapPath, isOpenNewProject, isJustCheckAndCloseDatabase);
                            return;
                        }
                    }
                    // Marks the checks as done, so runLoadSteps starts at the backup.
                    StateHolder.getInstance().setValue(2);
                }
                // The current state can be above 2 when a warning was accepted earlier, so the
                // steps before it are not run again.
                List<CheckResult> resultList = runLoadSteps(context, mzmapPath, null, stateHolder.getValue());
                if (resultList == null) {
                    resultList = new ArrayList<>();
                }

                if (resultList.size() > 0) {
                    boolean isBusy = false;
                    for (ProjectListener listener : listeners) {
                        if (listener.isProjectBusy(resultList.get(0).getMessage())) {
                            isBusy = true;
                        }
                    }
                    if (!isBusy) {
                        handleOpenError(context, resultList, mzmapPath, isOpenNewProject, isJustCheckAndCloseDatabase);
                    }
                } else {
                    // Every step passed: the next open starts from the first step again, as ProjectOpener2's does.
                    StateHolder.getInstance().setValue(0);
                    try {
                        // The map configuration comes from the loader's current project.
                        ProjectLoader loader = ProjectLoader.getInstance(null);
                        MapProjectConfig xmlMap = loader.getCurrentProject();
                        openProjectInternal(mzmapPath, isJustCheckAndCloseDatabase, xmlMap);
                    } catch (Exception e) {
                        RunLogger.log(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Applies the loaded project to the map on the loading thread. It then notifies listeners,
     * repairs the scale, applies tile offsets, sends a broadcast and updates the main page on the
     * UI thread.
     */
    private void openProjectInternal(final String mzmapPath,
                                     final boolean isOpenNewProject, MapProjectConfig xmlMap) throws Exception {
        RunLogger.log("xmlPath = " + mzmapPath
                + ", isOpenNewProject = " + isOpenNewProject);

        File file = new File(mzmapPath);
        // The map key is the project folder name.
        AppSettings.getInstance().setMapKey(file.getParentFile().getName());

        mapControl.clearMap();
        List<Workspace> workspaces = MapCache.getInstance().getWorkspaces();

        // Uses every workspace in MapCache: the main one plus any attached in multi-database mode.
        applyProjectToMap(xmlMap, workspaces);

        locateIfNoGps();

        AdjunctManager.reload();

        notifyProjectOpened(mzmapPath);

        MapzoneApplication.getInstance()
                .setMapControl(mapControl);
        mapControl.getGeoMap().onMapLoaded();

        // Only a BaseMainActivity context receives map events and the main page state.
        if (this.context instanceof BaseMainActivity) {
            mapControl.addMapListener((GeoMapListener) ((BaseMainActivity) this.context));
            mapControl.setStateBiz(MainPageStateBiz.getInstance());
        }

        mapControl.getGeoMap().updateView();

        mapControl.getGeoMap().refresh();

        fixMapScale(mapControl);

        // Offsets are read from <folder>/<folder>.offset, for example /sdcard/proj/proj.offset.
        File tileOffsetFile = new File(file.getParent() + "/"
                + file.getParentFile().getName() + ".offset");
        List<TileOffsetBean> list = FileUtils.readTileOffsets(tileOffsetFile);

        List<MapLayer> allTileLayers = mapControl
                .getTileLayerManager().getLayers();
        for (int i = 0; i < allTileLayers.size(); i++) {
            MapLayer tileLayer = allTileLayers.get(i);
            if (tileLayer instanceof TileLayer) {
                TileOffsetSettings settings = (TileLayer) tileLayer;
                // Each tile layer is reset to zero first, so a layer without an entry loses any
                // offset from an earlier project. The first entry with the same name wins.
                settings.setOffset(0, 0);

                for (TileOffsetBean layerOffset : list) {
                    if (tileLayer.getName()
                            .equals(layerOffset.getLayerName())) {
                        settings.setOffset(layerOffset.getOffsetX(), layerOffset.getOffsetY());
                        break;
                    }
                }

            }
        }

        // The flag chooses the broadcast: 'openData' when true,
        // MapManageActivity.openProjectAction otherwise.
        if (isOpenNewProject) {
            RunLogger.log("自动打开创建的工程后，跳到工程属性页面");
            Intent intent = new Intent("openData");
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcast(new Intent(MapManageActivity.openProjectAction));
        }

        // The views change on the UI thread; this runs on the loading thread.
        final BaseMainActivity home = (BaseMainActivity) this.context;
        home.runOnUiThread(() -> {
            if (APPConfiguration.MainPager.isShowRegionLocation)
                home.showZqTitle();
            home.setMapMode(0);
        });
    }

    /**
     * Listeners run on the calling thread. The form provider reset and the error list dialog run
     * on the UI thread.
     */
    private void notifyProjectOpened(String mzmapPath) {
        for (ProjectListener listener : listeners) {
            listener.onProjectOpened(mzmapPath);
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FormProviderRegistry.getInstance().getDefaultFormProvider().reset();
                showProjectFileList(context);
            }
        });
    }

    public void removeListener(ProjectListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Sets the coordinate system and extent, then rebuilds the layers from the workspaces in
     * reverse list order, so the first workspace's layers are added last. The first workspace is
     * also passed to applyWorkspace, so the list must not be empty. Does nothing when the map has
     * no GeoMap.
     */
    public void applyProjectToMap(MapProjectConfig xmlMap,
                                  List<Workspace> workspaces) {

        RunLogger.log("");

        GeoMap geoMap = this.mapControl.getGeoMap();

        if (geoMap == null) {
            return;
        }

        initGeoMapSettings(xmlMap, geoMap);
        geoMap.clearLayers();
        for (int i = workspaces.size() - 1; i >= 0; i--) {
            ProjectLoader.addWorkspaceLayers(xmlMap, workspaces.get(i),
                    geoMap);
        }
        ProjectLoader.applyWorkspace(
                this.mapControl, xmlMap, workspaces.get(0));
        ProjectLoader.applyProject(
                this.mapControl, xmlMap);
        // Saving last means the paths are stored only after the project has been applied.
        saveProjectSettings(xmlMap);
    }

    /**
     * Stores the project name and paths for later sessions. The workspace dir is the .mzmap path
     * up to its last separator, so /sdcard/proj/a.mzmap gives /sdcard/proj.
     */
    private void saveProjectSettings(MapProjectConfig xmlMap) {
        RunLogger.log("");
        String xmlPath = xmlMap.getXmlPath();
        AppSettings settings = AppSettings.getInstance();
        settings.setCurrentProject(xmlMap.getProjectName());
        settings.setXmlPath(xmlPath);
        settings.setSyncDir(xmlPath);
        settings.setImportDir(xmlMap.getMainZdbPath());
        settings.setWorkspaceDir(xmlPath.substring(0, xmlPath
                .lastIndexOf(File.separator)));
        settings.setString("XMLPATH", xmlMap.getXmlPath());
    }

    /**
     * Uses the project's SRID, or 4490 when no project is given, for both the map and the display
     * coordinate systems, then restores the extent. Exceptions are logged, not thrown.
     */
    private void initGeoMapSettings(MapProjectConfig xmlMap,
                                    GeoMap geoMap) {
        try {
            RunLogger
                    .log("");
            CoordinateSystem coordinateSystem = null;
            if (geoMap == null) {
                RunLogger.log("initGeoMapSettings geoMap = null");
            }
            int srid = 4490;
            if (xmlMap != null) {
                srid = xmlMap.getSrid();
                RunLogger.log("initGeoMapSettings srid ->" + srid);
            } else {
                RunLogger.log("initGeoMapSettings xmlMap = null");
            }
            coordinateSystem = CoordinateSystem.fromSrid(srid);
            geoMap.setMapTitle(xmlMap.getMapTitle());
            geoMap.setMapRemark(xmlMap.getMapRemark());
            geoMap.setCoordinateSystem(coordinateSystem, false);
            geoMap.setDisplayCoordinateSystem(coordinateSystem);
            restoreExtent(xmlMap, geoMap);
        } catch (Exception e) {
            RunLogger.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the name of the first plain file, in listing order, whose trimmed name ends with
     * .zdb in any case, or null if there is none. The folder must exist and be listable.
     */
    public static String findZdbName(String xmlDir) {
        RunLogger.log("");
        File xmlFileDir = new File(xmlDir);
        File[] files = xmlFileDir.listFiles();
        String zdbName = null;
        for (File file : files) {
            if (!file.isDirectory()) {
                String name = file.getName();
                if (name.trim().toLowerCase().endsWith(".zdb")
                        || name.trim().toLowerCase().endsWith(".ZDB")) {
                    zdbName = name;
                    break;
                }
            }
        }
        return zdbName;
    }

    /**
     * Asks whether to reopen the last project, showing its display name, its last-modified time
     * and the app version. With a null path, the time comes from the .zdb file and confirming only
     * shows a toast. The dialog is dismissed either way.
     */
    private void showOpenDataDialog(final String mzmapPath, File zdbFile) {
        RunLogger.log("");
        long lastModified;
        if (mzmapPath != null) {
            lastModified = new File(mzmapPath).lastModified();
        } else {
            lastModified = zdbFile.lastModified();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
        String dateStr = sdf.format(lastModified);

        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(
                R.layout.dialog_open_data__layout, null);
        TextView mapName = customView.findViewById(R.id.tv_map_name);
        TextView timeText = customView
                .findViewById(R.id.tv_last_open_time);
        TextView tv_versionName = customView
                .findViewById(R.id.dialog_versionname_tv);
        mapName.setText(getProjectDisplayName(zdbFile));
        timeText.setText(dateStr);
        tv_versionName.setText("版本:" + MapzoneApplication
                .getInstance().getVersionName());

        AlertDialog dialog = DialogHelper
                .getInstance()
                .showViewWithTitleCallback(context, customView,
                        AppConfig.appName, new SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                if (mzmapPath != null) {
                                    RunLogger.log("打开最近一次使用的工程数据");
                                    // Passing true as openNewProject lets openProjectAsync run the
                                    // project check.
                                    openProject(context, mzmapPath, true);
                                } else {
                                    RunLogger.log("mzmap文件丢失，请重新打开工程");
                                    DialogHelper.getInstance().showShortToast(
                                            context, "mzmap文件丢失，请重新打开工程");
                                }
                                dialog.dismiss();
                            }
                        });
        PopupUtils.setDialogWidth(dialog, 370);
        dialog.show();
    }

    /**
     * Opens a project with isJustCheckAndCloseDatabase set to false.
     */
    public void openProject(Context context, String mzmapPath, boolean openNewProject) {
        openProjectWithFlags(context, mzmapPath, openNewProject, false);
    }

    /**
     * Entry point for opening a project; a missing file is ignored without any message. After
     * logging, ProjectOpenHelper.prepare receives the project folder and a ProjectLoadTask, whose
     * result leads either to openProjectAsync or to a message dialog.
     */
    public void openProjectWithFlags(final Context context, String mzmapPath, final boolean openNewProject, final boolean isJustCheckAndCloseDatabase) {

        RunLogger.log("打开工程 : mzmapPath = " + mzmapPath);

        File mapFile = new File(mzmapPath);
        if (!mapFile.exists()) {
            return;
        }

        try {
            StackTraceElement[] stackElements = new Throwable().getStackTrace();
            StringBuilder stringBuilder = new StringBuilder();
            if (stackElements != null) {
                for (int i = 0; i < stackElements.length; i++) {
                    stringBuilder.append(stackElements[i].getClassName());
                    stringBuilder.append(".");
                    stringBuilder.append(stackElements[i].getMethodName());
                    stringBuilder.append("(");
                    stringBuilder.append(stackElements[i].getFileName());
                    stringBuilder.append(":");
                    stringBuilder.append(stackElements[i].getLineNumber() + ")");
                    stringBuilder.append("\n");
                }
            }
            String stackMsg = stringBuilder.toString();
            File mXmlPath = new File(mzmapPath);
            if (mXmlPath.exists()) {
                RunLogger.log("asyncOpenProject " + mzmapPath + "   \n");
                String mapDes = FileUtils.describeFile(mXmlPath);
                RunLogger.log(mapDes);
            }
            RunLogger.log("time :  " + DateUtils.getCurrentTime() + "   " + System.currentTimeMillis());
            RunLogger.log("当前线程：" + Thread.currentThread().getName());
            RunLogger.log("堆栈信息：" + stackMsg);
        } catch (Exception e) {
            RunLogger.log(Log.getStackTraceString(e));
        }

        File mapParent = mapFile.getParentFile();
        AsyncTaskBase<String> loadTask = new ProjectLoadTask(this,
                context, mzmapPath, openNewProject, isJustCheckAndCloseDatabase);
        ProjectOpenHelper.prepare(context,
                mapParent.getAbsolutePath(), loadTask);
    }

    /**
     * Joins the exception's stack frames into one line, separated by two spaces.
     */
    public static String getStackTraceText(Exception e) {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] ste = e.getStackTrace();
        for (StackTraceElement s : ste) {
            sb.append(s);
            sb.append("  ");
        }
        return sb.toString();
    }

    /**
     * Reports the first CheckResult by the absolute value of its level. A level of 500 offers to
     * close the open workspace, 400 shuts the app down on confirm, and below 200 offers to
     * continue. Any other value, such as 200 to 202 from resolveZdbPath, shows all the results
     * through ProjectErrorHandler.
     */
    private void handleOpenError(final Context context,
                                 List<CheckResult> checkResults,
                                 final String mzmapPath, final boolean openNewProject,
                                 final boolean needCompleteResult) {
        // When reposted, this method runs again on the UI thread, where the check passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // openProjectAsync checks on its loading thread; its dialogs are shown on the UI thread.
            ((Activity) context).runOnUiThread(() -> handleOpenError(context, checkResults, mzmapPath, openNewProject, needCompleteResult));
            return;
        }
        String title = context.getString(R.string.app_name);
        CheckResult errorResult = checkResults.get(0);
        String message = errorResult.getMessage();
        int errorCode = Math.abs(errorResult.getLevel());
        if (errorCode == 500) {
            DialogHelper.getInstance().showCancelableMessage(context,
                    title, message, true, new SafeClickListener() {
                        @Override
                        public void onClickListener_try(View v,
                                                        Dialog dialog) {
                            dialog.dismiss();
                            // The workspace is closed only when a project is open, using the
                            // import dir saved by openDatabase.
                            if (ConfigManager.getInstance()
                                    .hasOpenProject()) {
                                ProjectOpener2.closeWorkspace(AppSettings
                                        .getInstance().getImportDir());
                            }
                        }
                    });
        } else if (errorCode == 400) {
            DialogHelper.getInstance().showCancelableMessage(context,
                    title, message, true, new SafeClickListener() {
                        @Override
                        public void onClickListener_try(View v,
                                                        Dialog dialog) {
                            dialog.dismiss();
                            MapzoneApplication.getInstance()
                                    .shutdownApp();
                        }
                    });
        } else if (errorCode < 200) {
            message += "\n错误提醒不影响工程的正常打开，是否要继续打开工程？";
            DialogHelper.getInstance().showOptionalMessage(
                    context, title, message, "继续打开", false,
                    new SafeClickListener() {

                        @Override
                        public void onClickListener_try(View v,
                                                        Dialog dialog) {
                            dialog.dismiss();
                            // Only the cancel button stops here; the other button continues the
                            // open.
                            if (v.getId() == R.id.dialog_cancel)
                                return;
                            // Continuing moves StateHolder past the step that failed and starts
                            // the open again. For example, a warning from the app's item loading
                            // leaves state 1, so the retry runs at state 2 and skips the project
                            // check.
                            int stateVal = StateHolder
                                    .getInstance().getValue();
                            stateVal++;
                            StateHolder.getInstance()
                                    .setValue(stateVal);
                            openProjectWithFlags(context, mzmapPath, openNewProject,
                                    needCompleteResult);
                        }
                    });
        } else {
            ProjectErrorHandler.showCheckResults(
                    context, checkResults);
        }
    }

    /**
     * Builds '<prefix>-<folder>' from FileUtils.getProjectPrefix and the name of the .zdb file's
     * folder, such as Forest-proj, or returns just the folder name when the prefix is empty.
     */
    private String getProjectDisplayName(File zdbFile) {
        RunLogger
                .log("");
        String zdbFolder = zdbFile.getParentFile().getName();
        String xmlPath = zdbFile.getAbsolutePath();
        String projectName = FileUtils
                .getProjectPrefix(xmlPath);
        if (TextUtils.isEmpty(projectName)) {
            return zdbFolder;
        }
        return projectName + "-" + zdbFolder;
    }

    /**
     * Shows the messages collected by ProjectErrorHandler, one per line. Nothing is shown when
     * there are none.
     */
    private void showProjectFileList(Context context) {
        List<String> paths = ProjectErrorHandler.getInstance()
                .getErrors();
        if (ListUtils.isNullOrEmpty(paths)) {
            return;
        }

        StringBuilder errorInfo = new StringBuilder();
        for (String path : paths) {
            errorInfo.append(path);
            errorInfo.append("\n");
        }
        DialogHelper.showMessage(context, errorInfo.toString());
    }

    /**
     * Returns the list itself, so changes made through it affect which listeners are notified.
     */
    public ArrayList<ProjectListener> getListeners() {
        return listeners;
    }

    /**
     * A listener that is already registered is not added again.
     */
    public void addListener(ProjectListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
}
