package com.draderio.core.data.table;

import android.content.Context;
import android.text.TextUtils;

import com.draderio.base.data.core.DatabaseManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.base.data.table.RelationField;
import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryManager;
import com.draderio.core.data.model.ParentRelation;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.list.ListDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.ZDBDataProvider;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzProviderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open project's database: its provider, the tables registered in FL_SYS_DATAREG (of the main
 * .zdb and of the attached ones) and its dictionaries. Tables are found by id or name, ignoring
 * case, under the several names the callers use.
 */
public class ConfigManager {

    public enum DBEngineType {
        DBEngineNative, DBEngineAndroid
    }

    /** Connection settings handed to the native database on open ("PRAGMA" settings, ';' between). */
    public static String initParam = "";

    /** Whether the other .zdb files beside the project's are opened with it. */
    public static boolean multiDatabase = false;

    private static String errorMessage = "";
    private static ConfigManager instance;

    private DBEngineType engineType = DBEngineType.DBEngineNative;
    private DataProvider provider;
    private String path;
    private final ArrayList<TableInfo> tables = new ArrayList<>();
    /** Relations by "PARENTID-CHILDID". */
    private final Map<String, RelationField> relations = new HashMap<>();
    private DictionaryManager dictionaryManager;
    private Context context;
    private QueryLayerSelector queryLayerSelector;
    /** The forms read from the project's form folder, by upper-case file name. */
    private final Map<String, FormDefinition> forms = new HashMap<>();
    /** The pick lists read from the form folder, by upper-case file name. */
    private final Map<String, ListDefinition> lists = new HashMap<>();
    private ProjectConfig projectConfig;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public void setDBEngine(DBEngineType type) {
        engineType = type;
    }

    public DBEngineType getDBEngine() {
        return engineType;
    }

    public void setProviderInfo(DataProvider provider) {
        this.provider = provider;
    }

    /** Opens the project database of the workspace handle and reads its tables. */
    public boolean open(Context context, String path, long handle) {
        provider = new ZDBDataProvider(handle, path, false);
        this.path = path;
        this.context = context == null ? null : context.getApplicationContext();
        queryLayerSelector = null;
        projectConfig = null;
        dictionaryManager = new DictionaryManager(provider);
        tables.clear();
        return load();
    }

    /** Adds the tables of another .zdb, read through its own workspace handle. */
    public boolean openAttached(Context context, String path, String sysPrefix, long handle, String name) {
        return readTables(new ZDBDataProvider(handle, path, true));
    }

    /** Reads the tables of the open database again. */
    public boolean load() {
        if (provider == null) {
            errorMessage = "没有打开的数据库";
            return false;
        }
        tables.clear();
        relations.clear();
        return readTables(provider);
    }

    private boolean readTables(DataProvider source) {
        QueryResult reg = source.query("SELECT S_TABLEID,S_TABLENAME,S_TABLEALIASNAME FROM FL_SYS_DATAREG");
        if (reg == null) {
            errorMessage = "读取表 FL_SYS_DATAREG 出错";
            return false;
        }
        for (CheckErrorRecord row : reg.getRecords()) {
            String name = row.getValue("S_TABLENAME");
            String id = TextUtils.isEmpty(row.getValue("S_TABLEID")) ? name : row.getValue("S_TABLEID");
            if (!TextUtils.isEmpty(name) && findTable(id) == null) {
                tables.add(new TableInfo(source, id, name, row.getValue("S_TABLEALIASNAME")));
            }
        }
        QueryResult settings = source.query("SELECT * FROM FL_SYS_TABLE");
        if (settings != null) {
            for (CheckErrorRecord row : settings.getRecords()) {
                TableInfo child = findTable(row.getValue("S_TABLEID"));
                TableInfo parent = findTable(row.getValue("S_PARENTTABLEID"));
                if (child != null) {
                    child.setConfig(row.getValue("S_CONFIG"));
                }
                if (child != null && parent != null) {
                    child.setParentTableId(parent.getTableId());
                    relations.put((parent.getTableId() + "-" + child.getTableId()).toUpperCase(), new RelationField(
                            row.getValue("S_PARENTFIELD"), row.getValue("S_RELATIONFIELD"), row.getValue("S_RELATIONTYPE")));
                }
            }
        }
        return true;
    }

    public void clear() {
        tables.clear();
        forms.clear();
        relations.clear();
        provider = null;
        path = null;
        dictionaryManager = null;
        queryLayerSelector = null;
        projectConfig = null;
    }

    public void release() {
        clear();
    }

    public void reset() {
        clear();
    }

    public boolean hasOpenProject() {
        return provider != null;
    }

    public boolean isProjectOpened() {
        return hasOpenProject();
    }

    public boolean isProjectLoaded() {
        return hasOpenProject();
    }

    public boolean isDataLoaded() {
        return hasOpenProject();
    }

    public boolean isLoaded() {
        return hasOpenProject();
    }

    public boolean isWorkspaceOpen() {
        return hasOpenProject();
    }

    public DataProvider getDataProvider() {
        return provider;
    }

    public DataProvider getDataSource() {
        return provider;
    }

    public DataProvider getDatabase() {
        return provider;
    }

    public String getCurrentDataPath() {
        return path;
    }

    public String getOpenedDataPath() {
        return path;
    }

    public String getProjectPath() {
        return path;
    }

    /** The name of the folder that holds the project's database. */
    public String getProjectName() {
        File folder = path == null ? null : new File(path).getAbsoluteFile().getParentFile();
        return folder == null ? "" : folder.getName();
    }

    /** The tables the query screens search, as saved for this project. */
    public QueryLayerSelector getQueryLayerSelector() {
        if (queryLayerSelector == null) {
            queryLayerSelector = new QueryLayerSelector(context, getProjectName());
        }
        return queryLayerSelector;
    }

    public QueryLayerSelector getQueryFilter() {
        return getQueryLayerSelector();
    }

    /** The open project's settings (project_config.conf beside its database). */
    public ProjectConfig getProjectConfig() {
        if (projectConfig == null) {
            projectConfig = new ProjectConfig(path);
        }
        return projectConfig;
    }

    public String getDataSourceName() {
        return path == null ? "" : new File(path).getName();
    }

    public ArrayList<TableInfo> getTables() {
        return tables;
    }

    /** All tables, or with false only those that are map layers. */
    public ArrayList<TableInfo> getTables(boolean withAttributeTables) {
        if (withAttributeTables) {
            return tables;
        }
        ArrayList<TableInfo> layers = new ArrayList<>();
        for (TableInfo table : tables) {
            if (table.isSpatial()) {
                layers.add(table);
            }
        }
        return layers;
    }

    public List<TableInfo> getAllTableInfos() {
        return tables;
    }

    /** The table whose id or name is the given one, ignoring case; null when there is none. */
    public TableInfo findTable(String idOrName) {
        if (idOrName == null) {
            return null;
        }
        for (TableInfo table : tables) {
            if (table.getTableId().equalsIgnoreCase(idOrName)) {
                return table;
            }
        }
        for (TableInfo table : tables) {
            if (table.getTableName().equalsIgnoreCase(idOrName)) {
                return table;
            }
        }
        return null;
    }

    public TableInfo getTable(String idOrName) {
        return findTable(idOrName);
    }

    public TableInfo getTableInfo(String idOrName) {
        return findTable(idOrName);
    }

    public TableInfo findTableInfo(String idOrName) {
        return findTable(idOrName);
    }

    public TableInfo getTableByName(String name) {
        return findTable(name);
    }

    public TableInfo findTableByName(String name) {
        return findTable(name);
    }

    public TableInfo getTableInfoByLayerName(String layerName) {
        return findTable(layerName);
    }

    public TableInfo getLayerTable(String layerName) {
        return findTable(layerName);
    }

    public TableInfo getTableStructure(String idOrName) {
        return findTable(idOrName);
    }

    public TableInfo loadTableInfo(String idOrName) {
        return findTable(idOrName);
    }

    public TableInfo getLayerConfig(String layerName) {
        return findTable(layerName);
    }

    public LayerFieldInfo getLayerProperty(String layerName) {
        TableInfo table = findTable(layerName);
        return table == null ? null : table.getLayerFieldInfo();
    }

    /** The tables whose parent (FL_SYS_TABLE.S_PARENTTABLEID) is the given table. */
    public ArrayList<TableInfo> getChildTables(String parentIdOrName) {
        ArrayList<TableInfo> children = new ArrayList<>();
        TableInfo parent = findTable(parentIdOrName);
        for (TableInfo table : tables) {
            if (parent != null && !table.getParentTableId().isEmpty() && (table.getParentTableId().equalsIgnoreCase(parent.getTableId())
                    || table.getParentTableId().equalsIgnoreCase(parent.getTableName()))) {
                children.add(table);
            }
        }
        return children;
    }

    /**
     * The relation of a child table to its parent, by "PARENT-CHILD" (ids or names of the two
     * tables); null when the child does not hang off that parent.
     */
    public RelationField getRelation(String key) {
        int dash = key == null ? -1 : key.indexOf('-');
        TableInfo parent = dash < 0 ? null : findTable(key.substring(0, dash));
        TableInfo child = dash < 0 ? null : findTable(key.substring(dash + 1));
        return parent == null || child == null ? null
                : relations.get((parent.getTableId() + "-" + child.getTableId()).toUpperCase());
    }

    public ParentRelation getParentRelation(String key) {
        return getRelation(key);
    }

    public DictionaryManager getDictionaryManager() {
        return dictionaryManager;
    }

    /** The dictionary a field takes its codes from, narrowed by filter. */
    public Dictionary getDictionary(FieldInfo field, String filter) {
        return new Dictionary(field.getDictCode(), filter);
    }

    public Dictionary getDictionary(FieldInfo field) {
        return getDictionary(field, "");
    }

    public void addForm(String name, FormDefinition form) {
        forms.put(name.toUpperCase(), form);
    }

    public void addListDefinition(String name, ListDefinition list) {
        lists.put(name.toUpperCase(), list);
    }

    public boolean containsForm(String name) {
        return name != null && forms.containsKey(name.toUpperCase());
    }

    /** The form of that name, ignoring case; null when none was read. */
    public FormDefinition getFormDefinition(String name) {
        return name == null ? null : forms.get(name.toUpperCase());
    }

    /**
     * Brings a project database of the older kind up to date: opened through the spatial library,
     * which adds the system tables it lacks (FL_SYS_BACKUPDICTS among them), then checked as an
     * import is (DatabaseManager.openDatabase's codes); -1 when there is no such file.
     */
    public int arrangeData(String zdbPath) {
        if (zdbPath == null || !new File(zdbPath).isFile()) {
            return -1;
        }
        mzDataSource dataSource = mzProviderManager.createSqliteDataSource(12, zdbPath);
        if (dataSource == null) {
            errorMessage = "无法打开数据库 " + zdbPath;
            return -3;
        }
        dataSource.destroy();
        int result = DatabaseManager.getInstance().openDatabase(zdbPath);
        if (result == -3) {
            errorMessage = DatabaseManager.getLastError();
        }
        return result;
    }

    /** Whether a navigation to a project target runs (setting ISOPENNAVIGATION), which switching the project ends. */
    public boolean isNavigating() {
        return com.calvira.dradavo.common.AppSettings.getInstance().getBoolean("ISOPENNAVIGATION", false);
    }
}
