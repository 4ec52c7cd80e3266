/*
 * Imports a shapefile picked from external storage into the map's spatial database, either into an
 * existing editable layer or into a new layer. A FileBrowserView lists folders and .shp files;
 * picking a file stores its path and name in the static fields and resolves its SRID from the
 * sibling .prj, or lets the user choose a coordinate system when none resolves. The "导入" menu then
 * sends index 0 of the layer list to the new-layer dialog and createLayerAndImport, and any other
 * index to addMenuItem and importShapeData. Both paths run mzShapeIO.shapeToZdb inside a
 * LoadingTask and treat any non-zero return as a failure. The canImport flag (true while the
 * browser is shown), srid and parentDirPath are shared by the browser, the back handling and the
 * import steps.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.adapter.DividerItemDecoration;
import cn.dradavo.mapzone.adapter.ShapeLayerAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.wiget.CoordinateSelectDialog;
import cn.dradavo.mapzone.wiget.LayerSnapshot;

import com.lorvetec.api.spatialdatabase.mzShapeIO;
import com.lorvetec.api.spatialreference.mzSpatialReferenceFactory;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import geo.map.base.core.sdk.cache.map.MapCache;
import workspace.model.Workspace;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.MathUtil;

import org.gdal.gdal.gdal;
import org.gdal.osr.SpatialReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.com.mapzone_utils_camera.download.FileExtensionUtils;

/**
 * Each step is driven by user events, so the fields below carry the state from file selection
 * through SRID resolution to the final import call.
 */
public class ImportShapeAcvity extends MzTitleBarActivity {
    private Context activityContext = this;
    private FileBrowserView fileBrowser;
    /**
     * Static, so the selected path and name are shared by every instance of this activity and
     * outlive it; both stay empty until a file is picked in the browser.
     */
    public static String shapeFilePath = "";
    public static String shapeFileName = "";
    private String prjFileName;
    private TextView selectShapeNameView, layerSridView, openShapeView;
    /**
     * Holds 0 until a file is picked, -1 when the .prj is missing, 0 when the .prj gives no known
     * SRID, and otherwise the resolved or user-chosen code.
     */
    private int srid;
    private String sridName;
    private RecyclerView layerRecyclerView;
    private ShapeLayerAdapter layerAdapter;
    private ArrayList<LayerSnapshot> layerList;
    /**
     * Index into layerList, where 0 is the "new layer" placeholder; -1 means no row has been
     * tapped yet.
     */
    public int selectedLayerIndex = -1;
    /**
     * True while the file browser is visible, meaning no shapefile is currently chosen;
     * setBrowserVisible keeps it in step with the browser's visibility.
     */
    private boolean canImport = true;
    private FrameLayout fileBrowserContainer;
    private boolean createNewLayer = false;
    /**
     * Set by loadDirectory to the shown folder's parent, or to "" at the storage root, so an empty
     * value tells the back handlers that there is no level left to go up.
     */
    private String parentDirPath = null;

    @Override
    protected boolean isBackIntercepted() {
        // With a file chosen, back first reopens the browser instead of leaving the screen.
        if (!canImport) {
            setBrowserVisible(true);
            return true;
        }
        // While browsing below the root, back moves up one folder; only at the root does it fall
        // through and let the activity close.
        if (fileBrowser != null && !TextUtils.isEmpty(parentDirPath)) {
            fileBrowser.loadDirectory(parentDirPath);
            return true;
        }
        return false;
    }

    /**
     * Same decisions as isBackIntercepted with the opposite return values: false means the retry
     * was handled here by reopening the browser or going up a folder.
     */
    @Override
    public boolean canRetry() {

        if (!canImport) {
            setBrowserVisible(true);
            return false;
        }
        if (fileBrowser != null && !TextUtils.isEmpty(parentDirPath)) {
            fileBrowser.loadDirectory(parentDirPath);
            return false;
        }
        return true;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_import_shape);
        setTitle("导入Shape");
        reportMessage("导入Shape");
        RunLogger.log("ImportShapeAcvity，导入Shape");
        initView();
        // Runs after initView so the menu handler can rely on layerList and the browser already
        // existing.
        setupImportButton();
    }

    private void setupImportButton() {
        addTextMenuItem("导入", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // canImport still true means the browser is open and no shapefile has been chosen,
                // so there is nothing to import yet.
                if (canImport) {
                    Toast.makeText(activityContext, "选择导入的目标图层!", Toast.LENGTH_LONG).show();
                    return;
                }
                if (selectedLayerIndex == -1) {
                    Toast.makeText(activityContext, "选择导入的目标图层!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Position 0 is the placeholder added by addImportToNewLayerItem; createNewLayer
                // records this so the success handler in createLayerAndImport can adjust the new
                // layer's edit settings.
                if (selectedLayerIndex == 0) {
                    createNewLayer = true;
                    showCreateLayerDialog();
                } else {
                    createNewLayer = false;
                    addMenuItem(layerList.get(selectedLayerIndex));
                }
            }
        });
    }

    private void initView() {

        layerRecyclerView = (RecyclerView) findViewById(R.id.import_shape_recyclerview);
        LinearLayoutManager rlm = new LinearLayoutManager(this);
        rlm.setOrientation(LinearLayoutManager.VERTICAL);
        layerRecyclerView.setLayoutManager(rlm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        layerRecyclerView.addItemDecoration(dividerItemDecoration);
        // Only layers that have a TableInfo whose field set is editable are offered; layers
        // without config are dropped, so positions in the adapter match positions in layerList
        // directly.
        ArrayList<LayerSnapshot> list = LayerManagerFragment.buildLayerItems();
        layerList = new ArrayList<>();
        for (LayerSnapshot layerItem : list) {
            String tag = layerItem.getTag();
            TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tag);
            if (tableInfo != null) {
                boolean isEditable = tableInfo.getLayerFieldSet().isEditable();
                if (isEditable) {
                    layerList.add(layerItem);
                }
            }
        }
        // Added after the filter so the placeholder always lands at index 0, ahead of the real
        // layers.
        addImportToNewLayerItem();
        layerAdapter = new ShapeLayerAdapter(this, layerList);
        layerRecyclerView.setAdapter(layerAdapter);
        fileBrowserContainer = findViewById(R.id.find_shp_layout);
        fileBrowser = new FileBrowserView(this);
        fileBrowserContainer.addView(fileBrowser);
        selectShapeNameView = findViewById(R.id.select_shape_name);
        layerSridView = findViewById(R.id.select_shape_layer_sird);
        openShapeView = findViewById(R.id.open_shape_view);
        openShapeView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Reopening the browser resets the coordinate label text only; the srid field
                // keeps its last value until another file is picked.
                setBrowserVisible(true);
                layerSridView.setText("请选择坐标系");
            }
        });
        layerAdapter.setOnItemClickListener(new ShapeLayerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Stored for the import menu and passed to the adapter so the tapped row is shown
                // as selected.
                selectedLayerIndex = position;
                layerAdapter.setSelectedPosition(position);
            }
        });
    }

    // The first entry of the list stands for "import into a new layer"
    private void addImportToNewLayerItem() {
        // The placeholder gets a polygon geometry type and a name but no tag, so it is never
        // looked up through ConfigManager.
        LayerSnapshot layerSnapshot = new LayerSnapshot();
        layerSnapshot.setGeometryType(GeometryType.GeometryTypePolygon);
        layerSnapshot.setLayerName("导入到新图层");
        layerList.add(0, layerSnapshot);
    }

    private void showCreateLayerDialog() {

        int srid = this.srid;
        // Same SRID checks as loadSridForSelection, repeated because the user can reach this
        // dialog after either failure.
        if (srid == -1) {
            DialogHelper.getInstance();
            DialogHelper.showMessage(this, "检查当前目录是否存在" + prjFileName + "文件！");
            return;
        }
        if (srid == 0) {
            DialogHelper.getInstance();
            DialogHelper.showMessage(this, "请选择导入图层坐标系！");
            return;
        }
        LayoutInflater flater = LayoutInflater.from(activityContext);
        View view = flater.inflate(R.layout.creat_new_layer_layout, null);
        final EditText layerNameEdit = view.findViewById(R.id.layer_name);
        final EditText layerAliasEdit = view.findViewById(R.id.layer_alans_name);
        final TextView layerSrid = view.findViewById(R.id.layer_sird);

        // Names are offered from the shapefile base name; for "roads.shp" both the name and alias
        // fields start as "roads". Only .shp entries are listed, so the name always contains a
        // dot.
        String layerName = shapeFileName.substring(0, shapeFileName.lastIndexOf("."));
        layerNameEdit.setText(layerName);
        layerNameEdit.setSelection(layerNameEdit.length());
        layerAliasEdit.setText(layerName);
        layerAliasEdit.setSelection(layerNameEdit.length());
        layerSrid.setText(sridName);
        DialogHelper.getInstance();
        DialogHelper.showViewDialogWithTitle(this, view, "创建图层", new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                String name = layerNameEdit.getText().toString();
                String alasName = layerAliasEdit.getText().toString();
                // The SRID is read again from the field when the user confirms, so a coordinate
                // system picked after the dialog opened is used.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(alasName) || ImportShapeAcvity.this.srid == -1
                        || ImportShapeAcvity.this.srid == 0) {
                    Toast.makeText(ImportShapeAcvity.this, "请填写图层名、图层别名、坐标系！", Toast.LENGTH_LONG).show();
                    return;
                }
                // Layer names must be unique by exact lookup, while aliases are checked
                // case-insensitively in isLayerAliasExists.
                if (ConfigManager.getInstance().findTableByName(name) != null) {
                    Toast.makeText(ImportShapeAcvity.this, "图层名已存在！", Toast.LENGTH_LONG).show();
                    return;
                }
                if (isLayerAliasExists(alasName)) {
                    Toast.makeText(ImportShapeAcvity.this, "图层别名已存在！", Toast.LENGTH_LONG).show();
                    return;
                }
                // The dialog closes only after the import task has been started, so any validation
                // failure above leaves it open for correction.
                createLayerAndImport(name, alasName);
                dialog.dismiss();
            }
        });
    }

    private boolean isLayerAliasExists(String alasName) {
        // Only the entered alias is trimmed; stored aliases are compared as they are, so "Roads "
        // matches an existing "ROADS" but not "ROADS ".
        alasName = alasName.trim().toUpperCase();
        List<TableInfo> infolist = ConfigManager.getInstance().getAllTableInfos();
        for (TableInfo info : infolist) {
            if (info.getAliasName().toUpperCase().equalsIgnoreCase(alasName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the new layer's name under the action string "ISDATACLOCK" to whatever receivers are
     * registered for it.
     */
    private void sendLayerNameBroadcast(String layerName) {
        Intent intent = new Intent();
        intent.setAction("ISDATACLOCK");
        intent.putExtra("FeatureLayerName", layerName);
        sendBroadcast(intent);
    }

    private void createLayerAndImport(String layerName, String alasName) {
        // SRID and path are copied into locals before the task starts, so compute works with the
        // values from the moment the import was confirmed even if the fields change later.
        int srid = ImportShapeAcvity.this.srid;
        String shapeFName = shapeFilePath;
        // New layers are written into the database whose path is stored in the "ZDBPATH"
        // preference, not into the database of any selected layer.
        String zdbFName = AppSettings.getInstance().getPreferenceString("ZDBPATH");
        new LoadingTask(activityContext, "导入中....", new TaskCallback() {
            @Override
            public Object compute() {
                return mzShapeIO.shapeToZdb(shapeFName, zdbFName, layerName, alasName, srid, 2, "");
            }

            @Override
            public boolean onResult(Context context, Object result) {
                // Zero means success; any other code goes to showImportErrorDialog, which shows a
                // message only for the codes it lists.
                int ret = (int) result;
                if (ret != 0) {
                    showImportErrorDialog(ret);
                    return false;
                }
                MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
                // The workspace is taken from MapCache and reloaded so that the layer just written
                // by shapeToZdb can be found by name.
                Workspace mzWorkspace = (Workspace) MapCache.getInstance().getWorkspace(zdbFName);
                mzWorkspace.load(zdbFName);
                FeatureLayer featureLayer = new FeatureLayer(mzWorkspace.getLayerByName(layerName), alasName);
                SymbolRenderer symbolRenderer = new SymbolRenderer("", featureLayer.getGeometryType());
                // Uses a single symbol built from the layer source for the new layer's renderer
                // before the layer is added to the map.
                symbolRenderer.addSymbol("", MathUtil.getArray(featureLayer.getSource()));
                featureLayer.setRenderer(symbolRenderer);
                mapControl.getGeoMap().addLayer(featureLayer);
                ProjectLoader projectLoader = ProjectLoader.getInstance(context);
                // Registers the layer with the project first, then reloads the project from the
                // data directory, and only after both refreshes the map.
                projectLoader.loadLayer(mapControl, featureLayer, srid, zdbFName);
                projectLoader.loadProject(context, AppSettings.getInstance().getDataDir(), mzWorkspace);
                mapControl.getGeoMap().refreshMap();
                Toast.makeText(context, "Shape导入成功!", Toast.LENGTH_LONG).show();
                canImport = false;
                boolean isImportNewEdit = APPConfiguration.ProjectProperties.isCanEditWhenImportNewLayer;
                // Only for layers created here, and only when the project setting allows it, the
                // new layer's edit flag is set to "1" and its name is broadcast.
                if (isImportNewEdit && createNewLayer) {
                    TableInfo tbInfo = ConfigManager.getInstance().getTableInfo(layerName);
                    LayerFieldSet layerFieldSet = tbInfo.getLayerFieldSet();
                    layerFieldSet.setEditFlag("1");
                    String path = ConfigManager.getInstance().getProjectPath();
                    layerFieldSet.setProjectPath(path);
                    sendLayerNameBroadcast(layerName);
                }
                String controlastype = getResources().getString(R.string.app_controlas_type);
                // When the app resource declares the "project" control type, a newly created layer
                // is marked not editable, which replaces any setting made just above.
                if ("project".equals(controlastype) && createNewLayer) {
                    TableInfo tbInfo = ConfigManager.getInstance().getTableInfo(layerName);
                    LayerFieldSet layerFieldSet = tbInfo.getLayerFieldSet();
                    layerFieldSet.setEditable(false);
                    String path = ConfigManager.getInstance().getProjectPath();
                    layerFieldSet.setProjectPath(path);
                }
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }).execute();
    }

    private void setBrowserVisible(boolean show) {
        // canImport always mirrors the browser's visibility, which is what the back handlers and
        // the import menu rely on.
        canImport = show;
        if (show) {
            fileBrowserContainer.setVisibility(View.VISIBLE);
            openShapeView.setVisibility(View.GONE);
        } else {
            fileBrowserContainer.setVisibility(View.GONE);
            openShapeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadSridForSelection() {
        // The result is stored in the field before it is checked, so showCreateLayerDialog later
        // sees the same -1 or 0 and repeats the message.
        this.srid = this.readPrjSrid();
        int srid = this.srid;
        if (srid == -1) {
            DialogHelper.getInstance();
            DialogHelper.showMessage(this, "检查当前目录是否存在" + prjFileName + "文件！");
            return;
        }
        if (srid == 0) {
            // The .prj could not be resolved to a known SRID, so let the user pick one
            layerSridView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    CoordinateSelectDialog dialog = new CoordinateSelectDialog(ImportShapeAcvity.this);
                    dialog.show();
                    dialog.setOnCoordinateSelectedListener(new CoordinateSelectDialog.OnCoordinateSelectedListener() {
                        @Override
                        public void onCoordinateSelected(CoordinateSystem coordinateSystem) {
                            ImportShapeAcvity.this.srid = coordinateSystem.getSrid();
                            sridName = coordinateSystem.getName();
                            layerSridView.setText(sridName);
                        }
                    });
                }
            });
        } else {
            // A resolved SRID is shown by name and needs no user choice.
            sridName = CoordinateSystem.getNameByCode(this.srid);
            layerSridView.setText(sridName);
        }
    }

    // Reads the .prj file beside the selected shapefile and resolves its SRID; -1 if there is none
    public int readPrjSrid() {
        // -1 is also returned when nothing is selected, so callers cannot tell that case apart
        // from a missing .prj.
        if (TextUtils.isEmpty(shapeFilePath) || TextUtils.isEmpty(shapeFileName)) {
            return -1;
        }
        File file = new File(shapeFilePath);
        String parent = file.getParent();
        // The .prj is looked up in the same folder with the same base name, for example
        // /sdcard/data/roads.shp gives /sdcard/data/roads.prj; prjFileName is kept for the error
        // messages.
        prjFileName = shapeFileName.substring(0, shapeFileName.lastIndexOf(".")) + ".prj";
        String filename = parent + "/" + prjFileName;
        File prjfile = new File(filename);
        if (prjfile.exists() == false) {
            return -1;
        }
        // Only the first line of the .prj is parsed, so the WKT is expected to be on that line.
        List<String> vecResult = FileUtils2.readLines(prjfile);
        String pBuf = "";
        if (vecResult.size() > 0) {
            pBuf = vecResult.get(0);
        }
        // GDAL_DATA must point to the support data before the SpatialReference is built so GDAL
        // can look up its reference tables.
        gdal.SetConfigOption("GDAL_DATA", AppSettings.getInstance().getGdalDataDir());
        SpatialReference m_srs = new SpatialReference();
        m_srs.ImportFromWkt(pBuf);
        // Converts the ESRI-style WKT that .prj files use into the standard form before it is
        // exported and matched to an SRID.
        m_srs.MorphFromESRI();
        String m_wkt = m_srs.ExportToWkt();
        String wkt = m_wkt.trim();
        mzSpatialReferenceFactory factory = new mzSpatialReferenceFactory();
        return factory.getSridFromWkt(wkt);
    }

    /**
     * Inner view that lists one folder at a time and writes the chosen file and the parent folder
     * straight into the activity's fields.
     */
    class FileBrowserView extends LinearLayout {
        private View dividerView;
        private TextView pathView;
        private TextView returnView;
        private ListView fileListView;
        private FileListAdapter fileAdapter;
        private ArrayList<Map<String, Object>> fileItems = null;
        private final ItemClickListener itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parentView, View selectView, int position, long id) {
                this.setActionInfo("选择文件夹");
                // The position indexes the same sorted fileItems list that was handed to the
                // adapter, so rows and entries line up.
                File fileOrDir = new File((String) fileItems.get(position).get("path"));
                if (fileOrDir.isDirectory()) {
                    String dirpath = (String) fileItems.get(position).get("path");
                    loadDirectory(dirpath);
                } else {
                    // Picking a file hides the browser, which sets canImport to false and enables
                    // the import menu, then resolves the SRID for that file.
                    setBrowserVisible(false);
                    selectShapeNameView.setText("" + fileItems.get(position).get("name").toString());
                    shapeFilePath = (String) fileItems.get(position).get("path");
                    shapeFileName = (String) fileItems.get(position).get("name");
                    loadSridForSelection();
                }
            }
        };

        public FileBrowserView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.openzdb_list, this);
            this.initFileViews();
        }

        private void initFileViews() {
            this.pathView = findViewById(R.id.file_path);
            this.dividerView = findViewById(R.id.file_path_line);
            this.returnView = findViewById(R.id.file_return);
            this.fileListView = findViewById(R.id.file_list);
            this.fileListView.setOnItemClickListener(this.itemClickListener);
            this.returnView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    // Acts only when the label carries the go-up text set for non-root folders; at
                    // the root the label is cleared and hidden.
                    if (returnView.getText().toString().equals("返回上一级")) {
                        FileBrowserView.this.loadDirectory(parentDirPath);
                    }
                }
            });
            // Browsing always starts at the external storage root, which is also the level where
            // going up stops.
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            loadDirectory(rootPath);
        }

        public void loadDirectory(String dirPath) {
            new StartupTask(ImportShapeAcvity.this) {
                @Override
                public void run_try(Context context) throws Exception {
                    this.setActionInfo("选择目录");
                    File rootFile = new File(dirPath);
                    File[] fileArray = rootFile.listFiles();
                    // listFiles returns null for unreadable folders or paths that are not folders,
                    // so an empty array keeps the loop and adapter working on an empty list.
                    if (fileArray == null) {
                        fileArray = new File[0];
                    }
                    fileItems = new ArrayList<>();
                    Map<String, Object> fileItemMap = new HashMap<>();
                    // The root is detected by exact path comparison; at the root parentDirPath
                    // becomes "", which ends the upward navigation in the back handlers.
                    boolean atRootDir = dirPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
                    if (atRootDir) {
                        Drawable drawable = FileBrowserView.this.getResources().getDrawable(R.drawable.icon_dir);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        pathView.setCompoundDrawablePadding(10);
                        pathView.setCompoundDrawables(drawable, null, null, null);
                        pathView.setText("根目录列表");
                        returnView.setText("");
                        returnView.setVisibility(GONE);
                        dividerView.setVisibility(GONE);
                        parentDirPath = "";
                    } else {
                        Drawable drawable = FileBrowserView.this.getResources().getDrawable(R.drawable.icon_dir);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        returnView.setCompoundDrawablePadding(10);
                        returnView.setCompoundDrawables(drawable, null, null, null);
                        returnView.setText("返回上一级");
                        // Remembered for both the go-up label and the back handling of the
                        // activity.
                        parentDirPath = rootFile.getParent();
                        pathView.setVisibility(VISIBLE);
                        returnView.setVisibility(VISIBLE);
                        dividerView.setVisibility(VISIBLE);
                        pathView.setText(rootFile.getPath());
                    }
                    // Every folder is kept so the user can navigate into it, while files are kept
                    // only when their extension matches ".shp" in any case, such as "ROADS.SHP".
                    for (int i = 0; i < fileArray.length; i++) {
                        fileItemMap = new HashMap<>();
                        File file = fileArray[i];
                        if (file.isDirectory()) {
                            fileItemMap.put("icon", R.drawable.icon_dir);
                            fileItemMap.put("name", file.getName());
                            fileItemMap.put("path", file.getAbsolutePath());
                        } else {
                            String extension = FileExtensionUtils.getExtension(file.getName());
                            if (!extension.toLowerCase().equals(".shp")) {
                                continue;
                            }
                            fileItemMap.put("icon", R.drawable.icon_xml_map);
                            fileItemMap.put("name", file.getName());
                            fileItemMap.put("path", file.getAbsolutePath());
                        }
                        fileItems.add(fileItemMap);
                    }
                    Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {
                        @Override
                        public boolean equals(Object obj) {
                            return false;
                        }

                        @Override
                        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                            // Sorts by plain String.compareTo, so folders and files are mixed and
                            // ordering is case-sensitive: "Zone" comes before "area".
                            String name1 = (String) lhs.get("name");
                            String name2 = (String) rhs.get("name");
                            return name1.compareTo(name2);
                        }
                    };
                    Collections.sort(fileItems, mapComparator);
                    // A new adapter is built on every load, replacing the previous folder's
                    // listing.
                    fileAdapter = new FileListAdapter(context);
                    fileAdapter.setData(fileItems);
                    fileListView.setAdapter(fileAdapter);
                }
            };
        }
    }

    /**
     * Imports into an existing layer after the user confirms; the target's SRID must equal the
     * shapefile's.
     */
    public void addMenuItem(LayerSnapshot layerSnapshot) {
        String msg = "是否把" + shapeFileName + "导入到" + layerSnapshot.getLayerName() + "中？";
        DialogHelper.getInstance();
        DialogHelper.showCancelableMessage(activityContext, AppConfig.appName, msg, false, new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                if (v.getId() == R.id.dialog_cancel) {
                    dialog.dismiss();
                    return;
                }
                String tag = layerSnapshot.getTag();
                String layerName = layerSnapshot.getLayerName();
                dialog.dismiss();
                // The layer is looked up by tag in the live map, and its source SRID is compared
                // with the one resolved or chosen for the shapefile; a mismatch stops the import
                // before any data is written.
                int srid = MapzoneApplication.getInstance().getGeoMap().getLayer(tag).getSource().getSpatialRef().getSrid();
                if (srid != ImportShapeAcvity.this.srid) {
                    DialogHelper.getInstance();
                    DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!Shape的坐标系与图层的坐标系不一致");
                    return;
                }
                dialog.dismiss();
                String shapeFName = ImportShapeAcvity.shapeFilePath;
                // Data goes into the database file that already backs the target layer.
                String zdbFName = MapzoneApplication.getInstance().getGeoMap().getLayer(tag).getSource().getWorkspace().getProviderInfo().getPath();

                // Passes the layer tag where createLayerAndImport passes the new layer name, and
                // the display name where it passes the alias.
                importShapeData(shapeFName, zdbFName, tag, layerName, srid);
            }
        });
    }

    private void importShapeData(String shapeFName, String zdbFName, String layerTag, String layerName, int srid) {
        new LoadingTask(activityContext, "导入中.....", new TaskCallback() {
            @Override
            public Object compute() {
                // Same conversion call as for a new layer, but against the target layer's own
                // database and tag.
                return mzShapeIO.shapeToZdb(shapeFName, zdbFName, layerTag, layerName, srid, 2, "");
            }

            @Override
            public boolean onResult(Context context, Object result) {
                int ret = (int) result;
                if (ret != 0) {
                    showImportErrorDialog(ret);
                    return false;
                }
                Toast.makeText(context, "Shape导入成功!", Toast.LENGTH_LONG).show();
                // Unlike createLayerAndImport, nothing on the map is reloaded or refreshed after
                // success.
                canImport = false;
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }).execute();
    }

    private void showImportErrorDialog(int errorNum) {
        // Maps the non-zero result codes of shapeToZdb to messages; any code not listed here,
        // including 7 and 8, produces no message at all.
        switch (errorNum) {
            case 9: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!Shape与当前图层类型不一致");
                break;
            }
            case 1: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!Shape文件路径错误");
                break;
            }
            case 2: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!打开Shape文件失败");
                break;
            }
            case 3: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!打开dbf文件失败");
                break;
            }
            case 4: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!对象不正确");
                break;
            }
            case 5: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!sql错误");
                break;
            }
            case 6: {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(activityContext, AppConfig.appName, "Shape导入失败!zdb打开错误");
                break;
            }
            default:
                break;
        }
    }
}
