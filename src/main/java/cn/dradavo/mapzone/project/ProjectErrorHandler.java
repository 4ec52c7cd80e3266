/*
 * Checks a project directory before it is opened by finding its zdb SQLite database and its mzmap
 * map document, then running an ordered chain of database, system-table, registration and
 * map-document checks. checkProject resolves the zdb through getZdbPath, opens it read-write and
 * hands it to checkDatabase, which stops at the first failing early stage and returns the
 * accumulated CheckResult list. Findings go to two places: CheckResult entries in the caller's
 * list, and plain strings in the singleton's shared errors list, which checkProject clears first
 * and getErrors exposes afterwards. When no map document exists, one is generated by copying a
 * .zmp file or by building it from the database.
 */
package cn.dradavo.mapzone.project;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.config.manager.DataCheckOptions;
import com.draderio.core.project.ProjectOpenHelper;
import com.draderio.core.util.ProjectPathHelper;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ListUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.view.DialogHelper;
import app.map.data.CheckResult;
import cn.dradavo.mapzone.view.ProjectFileUtils;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import workspace.mapzone.WorkspaceImpl;

public class ProjectErrorHandler {
    /**
     * String messages from the registered-field and layer checks. Because the instance is shared,
     * checkProject clears this list at the start of each run; calling checkDatabase directly adds
     * to whatever is already in it.
     */
    private List<String> errors;

    /**
     * Created eagerly when the class loads; every caller of getInstance gets this object and
     * therefore the same errors list.
     */
    private static ProjectErrorHandler instance = new ProjectErrorHandler();

    public static ProjectErrorHandler getInstance() {
        return instance;
    }

    private ProjectErrorHandler() {
        errors = new ArrayList<String>();
    }

    /**
     * For each table listed in both FL_SYS_TABLE and FL_SYS_DATAREG, selects every field name
     * recorded in the metadata table from the real table. SQLite fails to compile the statement if
     * any named column is missing, and that failure becomes an entry in errors. The method returns
     * true on every path, so checkDatabase never stops here.
     */
    private boolean checkRegisteredFields(SQLiteDatabase database) {
        String sql;
        String tableNameWhere;
        List<String> queryTableNames, registeredTableNames = queryStrings(
            database,
            "SELECT s_tableid FROM FL_SYS_TABLE where s_tableid in (SELECT s_tableid FROM FL_SYS_DATAREG)"
        );

        // No registered tables means there is nothing to compare.
        if (ListUtils.isNullOrEmpty(registeredTableNames)) {
            return true;
        }

        // Names are compared after trimming and upper-casing, so every entry here must be upper
        // case to match.
        List<String> skipTable = new ArrayList<String>();
        // 系统核心表不检查
        skipTable.add("FL_SYS_DATAREG");
        skipTable.add("FL_SYS_TABLE");
        skipTable.add("FL_SYS_GEODATASET");
        skipTable.add("FL_SYS_TABLEMETADATA");

        // 辅助核心表不检查
        skipTable.add("FL_SYS_BACKUPDICTS");
        skipTable.add("FL_SYS_SJZDB");
        skipTable.add("FL_SYS_ZYSJZD");
        skipTable.add("FS_DOCUMENT");
        skipTable.add("FS_DATACHECK_ITEM");

        // Resolved once before the loop: the plain metadata table if it exists, otherwise its
        // suffixed name.
        String metadataTable = getMetadataTableName(database);
        for (String tableName : registeredTableNames) {
            tableName = tableName.trim().toUpperCase();
            if (skipTable.contains(tableName)) {
                continue;
            }
            // A registered table with no physical table is skipped silently; this method reports
            // only missing columns.
            if (!isTableDefined(database, tableName)) {
                continue;
            }

            sql = "SELECT s_fieldname FROM " + metadataTable + " where UPPER(s_tableid) = ?";
            queryTableNames = queryStrings(database, sql, tableName);

            if (ListUtils.isNullOrEmpty(queryTableNames)) {
                continue;
            }

            // Brackets quote each name so names with spaces or reserved words still parse.
            // Example: fields A and B on table T give "SELECT [A],[B] FROM [T] limit 1".
            tableNameWhere = "[" + ListUtils.join(queryTableNames, "],[") + "]";
            // 判断字段是否存在
            sql = "SELECT " + tableNameWhere + " FROM [" + tableName + "] limit 1";
            try {
                // Preparing the query is enough to detect a missing column, so the cursor is
                // closed without reading rows.
                Cursor cursor = database.rawQuery(sql, null);
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Keeps only the part of the SQLite message before "while compiling", so the entry
                // names the problem without echoing the whole generated statement.
                String itemString = e.getMessage().split("while compiling", 2)[0];
                errors.add("检查【" + tableName + "】字段注册错误:" + "\n" + itemString);
            }
        }


        return true;
    }

    /**
     * Case-insensitive lookup in sqlite_master; an empty or null name returns false without
     * querying.
     */
    private boolean isTableDefined(SQLiteDatabase database, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        tableName = tableName.trim().toUpperCase();
        String sql = "select sql from sqlite_master where UPPER(tbl_name) = ? and type = 'table'";
        return hasRows(database, sql, tableName);
    }

    /**
     * Unlike isTableDefined, the name is trimmed but not upper-cased, so the match follows
     * SQLite's default case-sensitive text comparison. count(*) always yields one row, so the
     * result comes from its value.
     */
    private boolean tableExists(SQLiteDatabase database, String tableName) {
        String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" + tableName.trim() + "' ";
        Cursor cursor = database.rawQuery(sql, null);
        boolean tableExists = false;
        if (cursor.moveToNext()) {
            tableExists = cursor.getInt(0) > 0;
        }
        cursor.close();
        return tableExists;
    }

    /**
     * Looks the srid up in spatial_ref_sys of the database it is given, which in this class is the
     * spatialreference.cfg database, not the project zdb. An empty srid, which is what
     * getAttributeValue returns for a missing attribute, counts as invalid.
     */
    private boolean isSridValid(SQLiteDatabase database, String srid) {
        if (TextUtils.isEmpty(srid)) {
            return false;
        }

        String sql = "SELECT srid FROM spatial_ref_sys where srid=?";
        return hasRows(database, sql, srid);
    }

    /**
     * Returns the live list itself, so later runs change what the caller holds.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * 显示错误列表
     *
     * @param context 上下文
     * @param errorList 错误列表
     */
    public static void showCheckResults(Context context, List<CheckResult> errorList) {
        // The current project path is passed to the dialog together with the messages, one per
        // line; each message is also written to the run log.
        String projectPath = AppSettings.getInstance().getCurrentProject();
        StringBuilder content = new StringBuilder();
        for (CheckResult checkResult : errorList) {
            content.append(checkResult.getMessage()).append("\n");
            RunLogger.log(checkResult.getMessage());
        }
        DialogHelper.showSimpleMessage(context, projectPath, content.toString());
    }

    /**
     * Prefers the unsuffixed FL_SYS_TABLEMETADATA when it exists; otherwise returns that name plus
     * the ProjectOpenHelper suffix without checking that the suffixed table exists.
     */
    private String getMetadataTableName(SQLiteDatabase database) {
        String metadataTableName = null;
        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name = 'FL_SYS_TABLEMETADATA'";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                metadataTableName = "FL_SYS_TABLEMETADATA";
            }
        }
        cursor.close();
        if (TextUtils.isEmpty(metadataTableName)) {
            metadataTableName = "FL_SYS_TABLEMETADATA" + ProjectOpenHelper.getTableSuffix();
        }
        return metadataTableName;
    }

    /**
     * Collects column 0 of every row, trimmed, in cursor order; an empty result gives an empty
     * list, never null.
     */
    private List<String> queryStrings(SQLiteDatabase database, String sql, String... args) {
        List<String> strings = new ArrayList<String>();
        Cursor cursor = database.rawQuery(sql, args);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return strings;
        }
        do {
            String string = cursor.getString(0);
            string = string.trim();

            strings.add(string);
        } while (cursor.moveToNext());
        cursor.close();
        return strings;
    }

    /**
     * Entry point for a full check. If getZdbPath cannot resolve a database, its CheckResults are
     * returned as they are and nothing is opened.
     */
    public List<CheckResult> checkProject(String projectPath, LoadingTask mTask) {
        errors.clear();
        RunLogger.log("projectPath = " + projectPath);
        // This local list shadows the field of the same name: CheckResult entries go here, while
        // string messages go to the cleared field.
        List<CheckResult> errors = new ArrayList<CheckResult>();
        String zdbPath = getZdbPath(projectPath, errors);
        RunLogger.log("getZdbPath = " + zdbPath);
        if (TextUtils.isEmpty(zdbPath)) {
            return errors;
        }

        SQLiteDatabase database = SQLiteDatabase.openDatabase(zdbPath, null, SQLiteDatabase.OPEN_READWRITE);
        if (database == null) {
            errors.add(
                new CheckResult(
                    "打开数据库失败", "打开数据库失败，zdb路径=" + zdbPath, -200
                )
            );
            return errors;
        }

        // checkDatabase may already have closed the database, because checkMapDocument closes it
        // before generating a default map document; hence the isOpen test before closing.
        checkDatabase(projectPath, database, errors, mTask);

        if (database.isOpen()) {
            database.close();
        }

        return errors;
    }

    /**
     * Searches direct children only, not deeper descendants, and returns the first element whose
     * tag matches exactly, or null.
     */
    private Element findChildElement(Element parent, String childName) {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            if (element.getTagName().equals(childName)) {
                return element;
            }
        }
        return null;
    }

    /** The opener checks on its own thread and hands no task (as ProjectDataChecker.checkData was called); the steps are then not shown. */
    private static void showStep(LoadingTask task, String message) {
        if (task != null) {
            task.setMessage(message);
        }
    }

    /**
     * Stages run in a fixed order and the first four return early on failure, so later stages can
     * rely on an intact, arranged database with its system tables present. isValid always passes,
     * the registered-field check never stops the chain, and the map-document result is only
     * logged. The same list that was passed in is returned.
     */
    public List<CheckResult> checkDatabase(String projectPath,
                                           SQLiteDatabase database, List<CheckResult> checkResults, LoadingTask mTask) {

        // The database file's own path is used as the zdb path for both arrangeData and
        // checkMapDocument.
        String zidbPath = database.getPath();

        showStep(mTask, "数据有效性检查");
        boolean integrityError =
            !DatabaseChecker.getInstance()
                            .checkIntegrity(database, checkResults);
        RunLogger.log("数据有效性检查是否出错:" + integrityError);
        if (integrityError) {
            return checkResults;
        }

        showStep(mTask, "数据整理（当前操作比较耗时，大约需要几分钟的时间。）");
        boolean arrangeDataError = !arrangeData(database, zidbPath, checkResults);
        RunLogger.log("数据整理是否出错:" + arrangeDataError);
        if (arrangeDataError) {
            return checkResults;
        }

        // No progress message of its own, so the arranging message stays on screen during this
        // check.
        if (!checkSystemTables(database, checkResults)) {
            return checkResults;
        }

        showStep(mTask, "数据可用性检查");
        boolean availabilityError = !DatabaseChecker.getInstance()
                                                    .checkAvailability(projectPath, database,
                                                        checkResults);
        RunLogger.log("数据可用性检查是否出错:" + availabilityError);
        if (availabilityError) {
            return checkResults;
        }
        showStep(mTask, "表单有效性检查");
        if (!isValid(projectPath, checkResults)) {
            return checkResults;
        }
        showStep(mTask, "注册表检查");


        showStep(mTask, "注册字段检查");

        // Its result is ignored; column mismatches appear only in the errors list.
        checkRegisteredFields(
            database
        );

        showStep(mTask, "地图文档检查");

        // Whether this fails or not, the method goes on to return checkResults; layer problems are
        // recorded in errors, not in checkResults.
        boolean mapDocumentError = !checkMapDocument(projectPath, zidbPath, database, checkResults);
        RunLogger.log("地图文档检查是否出错:" + mapDocumentError);

        return checkResults;
    }

    // 根据zdb文件获取地图文档名
    public static String defaultMzmapName(String zdbName) {
        File file = new File(zdbName);
        String fileName = file.getName();
        return fileName.substring(0, fileName.lastIndexOf('.')) + ".mzmap";
    }

    /**
     * Takes the zdb file name from ProjectPathHelper, or an empty name when there is no path, so
     * the results are those of findMzmapFile, including null and "-1".
     */
    public static String getMzmapPath(String projectPath) {
        String zdbPath = ProjectPathHelper.getZdbPath(projectPath);
        String zdbName = "";
        if (!TextUtils.isEmpty(zdbPath)) {
            File zdbFile = new File(zdbPath);
            zdbName = zdbFile.getName();
        }
        return findMzmapFile(projectPath, zdbName);
    }

    // 有多个地图文档且都不与工程名或zdb名相同时返回 "-1"
    public static String findMzmapFile(String projectPath, String zdbName) {
        File directory = new File(projectPath);

        File[] list = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File directory, String filename) {
                return filename.toLowerCase().endsWith(".mzmap");
            }
        });
        if (list == null || list.length == 0) {
            return null;
        }

        if (list.length == 1) {
            return list[0].getAbsolutePath();
        }

        String mzmapName = null;

        String projectMzmap = directory.getName() + ".mzmap";
        for (File file : list) {
            if (file.getName().equalsIgnoreCase(projectMzmap)) {
                mzmapName = file.getAbsolutePath();
                break;
            }
        }
        // The zdb-based match is tried only when a zdb name was given, and that name must contain
        // a dot. Example: zdb "b.zdb" with a.mzmap and B.mzmap gives B.mzmap.
        if (mzmapName == null && ! TextUtils.isEmpty(zdbName)) {
            String zdbMzmap = zdbName.substring(0, zdbName.lastIndexOf(".")) + ".mzmap";

            for (File file : list) {
                if (file.getName().equalsIgnoreCase(zdbMzmap)) {
                    mzmapName = file.getAbsolutePath();
                    break;
                }
            }
        }
        if (mzmapName == null) {
            // Sentinel that getZdbPath turns into error -203.
            mzmapName = "-1";
        }

        return mzmapName;
    }

    /**
     * Returns the parsed document, or null after adding exactly one CheckResult: -300 for an empty
     * file, -301 missing, -302 parser setup or missing root element, -303 other I/O failures, -304
     * malformed XML with the parser message.
     */
    private Document parseMapDocument(String mapPath, List<CheckResult> mCheckResults) {

        //地图文档大小检测
        long length = new File(mapPath).length();
        if (length <= 0) {
            RunLogger.log(" 地图文档格式检查:" + "地图文档已损坏" + "：" + "地图文档文件大小为0KB");
            mCheckResults.add(
                new CheckResult("checkDocumentFormat", "地图文档已损坏：地图文档文件大小为0KB", -300)
            );
            return null;
        }
        // 打开文档，设置解析器
        Document document = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(mapPath);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(fi);

            Element root = document.getDocumentElement();
            if (root == null) {
                mCheckResults.add(
                    new CheckResult(
                        "checkDocumentFormat", "地图文档xml格式不正确", -302
                    )
                );
                document = null;
            }
        } catch (FileNotFoundException e) {
            // 1、找不到文件
            e.printStackTrace();
            RunLogger.log(" 地图文档格式检查:" + "地图文档丢失");
            mCheckResults.add(
                new CheckResult("checkDocumentFormat", "地图文档丢失", -301)
            );
        } catch (ParserConfigurationException e) {
            // 3、DocumentBuilder间题
            e.printStackTrace();
            RunLogger.log(" 地图文档格式检查:" + "地图文档xml格式不正确");
            mCheckResults.add(
                new CheckResult(
                    "checkDocumentFormat", "地图文档xml格式不正确", -302
                )
            );
        } catch (IOException e) {
            e.printStackTrace();
            RunLogger.log(" 地图文档格式检查:" + "地图文档已损坏,无法正常打开");
            mCheckResults.add(
                new CheckResult(
                    "checkDocumentFormat", "地图文档已损坏,无法正常打开。", -303
                )
            );
        } catch (SAXException e) {
            e.printStackTrace();
            RunLogger.log(" 地图文档格式检查:" + "地图文档xml格式不正确");
            mCheckResults.add(
                new CheckResult(
                    "checkDocumentFormat", "地图文档xml格式不正确：" + e.getMessage(),
                    -304
                )
            );
        } finally {
            // Runs on every path, so the stream is closed whether parsing succeeded or not.
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return document;
    }

    /**
     * Tests every table instead of stopping at the first missing one, so each absent table gets
     * its own -500 result.
     */
    private boolean checkSystemTables(SQLiteDatabase database, List<CheckResult> result) {
        boolean valid = true;
        if (!tableExists(database, "FL_SYS_DATAREG")) {
            result.add(
                new CheckResult("系统表检查", "系统表【FL_SYS_DATAREG】不存在。", -500)
            );
            valid = false;
        }

        if (!tableExists(database, "FL_SYS_TABLE")) {
            result.add(
                new CheckResult("系统表检查", "系统表【FL_SYS_TABLE】不存在。", -500)
            );
            valid = false;
        }
        if (!tableExists(database, "FL_SYS_TABLEMETADATA")) {
            result.add(
                new CheckResult(
                    "系统表检查", "系统表【FL_SYS_TABLEMETADATA】不存在。", -500
                )
            );
            valid = false;
        }

        // The SWITCHMODEL preference defaults to "official" and is compared case-insensitively.
        // FL_SYS_GEODATASET is required only outside test mode and when suffix mode is off.
        boolean isTestModel = AppSettings.getInstance()
                                         .getPreference("SWITCHMODEL", "official")
                                         .equalsIgnoreCase("test");
        if (!isTestModel && !ProjectOpenHelper.suffixMode && !tableExists(database, "FL_SYS_GEODATASET")) {
            result.add(
                new CheckResult(
                    "系统表检查", "系统表【FL_SYS_GEODATASET】不存在。",
                    -500
                )
            );
            valid = false;
        }
        return valid;
    }

    // 得到zdb路径（地图文档出错则返回null）
    public String getZdbPath(String mProjectPath, List<CheckResult> mCheckResults) {
        if (TextUtils.isEmpty(mProjectPath)) {
            mCheckResults.add(
                new CheckResult("projectCheckGetZdbPath", "工程目录不能为空", -200)
            );
            return null;
        }
        // 检查工程目录
        File projectDirectory = new File(mProjectPath);
        if (!projectDirectory.exists()) {
            mCheckResults.add(
                new CheckResult("projectCheckGetZdbPath", "工程目录不存在", -200)
            );
            return null;
        }

        // 检查数据库文件
        String zdbPath = this.findZdbFile(projectDirectory);
        if (TextUtils.isEmpty(zdbPath)) {
            mCheckResults.add(
                new CheckResult(
                    "projectCheckGetZdbPath", "工程目录不存在zdb数据库", -200
                )
            );
            return null;
        }

        File zdbFile = new File(zdbPath);

        // 检查zdb文件和地图文档文件
        String zdbName = zdbFile.getName();
        String mzmapPath = findMzmapFile(mProjectPath, zdbName);

        // 工程目录下没有地图文档
        if (TextUtils.isEmpty(mzmapPath)) {
            return zdbFile.getAbsolutePath();
        }

        if (mzmapPath.equals("-1")) {
            mCheckResults.add(
                new CheckResult(
                    "projectCheckGetZdbPath", "当前工程有多个地图文档，但是没有与工程名或数据库名（zdb）相同的地图文档。",
                    -203
                )
            );
            return null;
        }

        // 地图文档 zdb 属性中配置的数据库（相对路径按工程目录）；未配置时不检查
        Document mapDocument = parseMapDocument(mzmapPath, new ArrayList<CheckResult>());
        // The root element's zdb attribute; a relative value is resolved against the project
        // directory. Example: zdb="data.zdb" is looked up as projectPath/data.zdb.
        String mapZdb = mapDocument == null ? "" : getAttributeValue(mapDocument.getDocumentElement(), "zdb");
        if (TextUtils.isEmpty(mapZdb)) {
            return zdbFile.getAbsolutePath();
        }
        File mzmapFile = new File(mapZdb);
        if (!mzmapFile.isAbsolute()) {
            mzmapFile = new File(mProjectPath, mapZdb);
        }
        if (!mzmapFile.exists()) {
            mCheckResults.add(
                new CheckResult(
                    "projectCheckGetZdbPath", "当前地图文档内配置的数据库路径不存在", -204
                )
            );
            return null;
        }

        // Only file names are compared, case-insensitively. Example: a configured path ending in
        // Data.ZDB matches a project file data.zdb even if the directories differ.
        if (!zdbFile.getName().equalsIgnoreCase(mzmapFile.getName())) {
            mCheckResults.add(
                new CheckResult(
                    "projectCheckGetZdbPath", "当前地图文档内配置的数据库名称与当前工程下的数据库(zdb)名称不一致。",
                    -205
                )
            );
            return null;
        }
        return zdbFile.getAbsolutePath();
    }

    // 地图文档检查
    public boolean checkMapDocument(String mProjectPath, String zdbPath, SQLiteDatabase database,
                                    List<CheckResult> mCheckResults) {
        // Looks the document up again with the same rules as getZdbPath, so "-1" cannot normally
        // reach here. An empty result or a path that does not exist leads to generation.
        File zdbFile = new File(zdbPath);
        String zdbName = zdbFile.getName();
        //获取地图文档的路径
        String documentPath = findMzmapFile(mProjectPath, zdbName);

        RunLogger.log("getMzmapPathByProject:" + documentPath);

        if (TextUtils.isEmpty(documentPath) || !new File(documentPath).exists()) {
            // 找不到地图文档时按zdb名生成默认地图文档
            String defaultMapName = defaultMzmapName(zdbPath);
            RunLogger.log("getDefaultMzmapName： " + defaultMapName);
            // The database is closed before generation, which opens the zdb again through its own
            // workspace; checkProject therefore tests isOpen before closing.
            if (database.isOpen()) {
                database.close();
            }
            // A freshly generated document is not parsed or layer-checked; the generation result
            // is returned directly.
            return createDefaultMzmap(mProjectPath, zdbPath, defaultMapName, mCheckResults);
        }
        //解析地图文档是否能正确解析
        Document document = parseMapDocument(documentPath, mCheckResults);
        if (document == null) {
            return false;
        }

        //检测地图文档每个图层的数据源
        return checkDocumentLayers(document, database, mCheckResults);
    }

    /**
     * Checks the root srid and then each Layer child: its srid, its DataSource child, the table
     * named there, and that table in the database. A bad root srid adds -310 to mCheckResults and
     * returns at once. Layer problems become strings in errors and the loop goes on, so every
     * faulty layer is reported. Returns false if any problem was found.
     */
    private boolean checkDocumentLayers(Document document, SQLiteDatabase database,
                                        List<CheckResult> mCheckResults) {

        boolean hasDocumentUsabilityField = true;
        SQLiteDatabase spatialDatabase = null;
        try {
            String workspaceConfigFilePath =
                AppSettings.getInstance().getBaseDir() + File.separator + "spatialreference.cfg";
            // srid validation runs only when spatialreference.cfg under the base directory can be
            // opened read-only. A missing file or an open failure is logged and every srid is then
            // accepted.
            if (new File(workspaceConfigFilePath).exists()) {
                spatialDatabase =
                    SQLiteDatabase.openDatabase(workspaceConfigFilePath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                RunLogger.enqueueMessage("spatialreference.cfg 文件不存在：" + workspaceConfigFilePath);
            }
        } catch (Exception e) {
            RunLogger.enqueueMessage(Log.getStackTraceString(e));
        }

        Element root = document.getDocumentElement();
        String srid = getAttributeValue(root, "srid");
        RunLogger.enqueueMessage("地图文档 Map 节点中 srid=" + srid);

        if (spatialDatabase != null && !isSridValid(spatialDatabase, srid)) {
            mCheckResults.add(
                new CheckResult(
                    "checkDocumentUsability",
                    "地图文档配置错误：Map 节点中 srid=\"" + srid + "\"" + "配置的不正确", -310
                )
            );
            return false;
        }
        NodeList childNodes = root.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element layer = (Element) node;
            // Read before the tag test; elements other than Layer are skipped.
            String layerName = getAttributeValue(layer, "name");
            if (!layer.getTagName().equals("Layer")) {
                continue;
            }

            // Reuses the variable for the layer's own srid; a missing attribute gives "" and fails
            // validation when the spatial database is open.
            srid = getAttributeValue(layer, "srid");
            RunLogger.enqueueMessage("地图文档配置错误：Layer = " + "\"" + layerName + "\"" + "  标签中 srid =" + srid);

            if (spatialDatabase != null && !isSridValid(spatialDatabase, srid)) {
                errors.add("地图文档配置错误：Layer = " + "\"" + layerName + "\"" + "  标签中 srid 配置的不正确");
                hasDocumentUsabilityField = false;
            }

            Element dataSource = findChildElement(layer, "DataSource");
            if (dataSource == null) {
                String itemString = "地图文档配置错误：Layer = " + "\"" + layerName + "\"" + "  没有配置 DataSource ";
                errors.add(itemString);

                hasDocumentUsabilityField = false;
                continue;
            }

            String tableName = getDataSourceTable(dataSource);
            if (TextUtils.isEmpty(tableName)) {
                errors.add("地图文档配置错误：Layer = " + "\"" + layerName + "\"" + "  -> " + "DataSource" + "中没有配置"
                    + "table" + "。");
                hasDocumentUsabilityField = false;
                continue;
            }

            // This global option skips only the database lookup; the DataSource and table checks
            // above still run.
            if (DataCheckOptions.skipLayerTableCheck) {
                continue;
            }

            int errorCode = this.checkLayerTable(database, tableName);
            if (errorCode == 0) {
                continue;
            }
            String itemString = "地图文档配置错误：Layer name=" + "\"" + layerName + "\"" + " -> " + "DataSource 标签中配置 table ";
            // Code -2 means no physical table and -3 means no geometry entry; any other non-zero
            // code, which here can only be -1, is reported as not registered.
            switch (errorCode) {
            case CHECK_TABLE_NOT_EXIST:
                itemString += "数据库中不存在" + tableName + "的实体表。";
                break;
            case CHECK_GEODATASET_NOT_EXIST:
                itemString += "在 FL_SYS_GEODATASET 中没有配置" + tableName + "的信息。";
                break;
            default:
                itemString += "在 FL_SYS_DATAREG 没有注册。";
                break;
            }
            errors.add(itemString);
            hasDocumentUsabilityField = false;
        }

        if (spatialDatabase != null) {
            spatialDatabase.close();
        }

        return hasDocumentUsabilityField;
    }

    /**
     * The codes follow the order of the checks in checkLayerTable, so a table that is both
     * unregistered and missing reports only CHECK_NONE_EXIST.
     */
    private final int CHECK_OK = 0;
    private final int CHECK_NONE_EXIST = -1;
    private final int CHECK_TABLE_NOT_EXIST = -2;
    private final int CHECK_GEODATASET_NOT_EXIST = -3;

    /**
     * Checks in order: registration in FL_SYS_DATAREG by S_TABLENAME, then a physical table, then,
     * in official mode only, a geodataset row whose geometry column is neither null nor empty. All
     * name matching is case-insensitive.
     */
    private int checkLayerTable(SQLiteDatabase database, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return CHECK_NONE_EXIST;
        }
        tableName = tableName.trim().toUpperCase();

        String sql = "SELECT S_TABLEID FROM FL_SYS_DATAREG where UPPER(S_TABLENAME)=?";
        if (!hasRows(database, sql, tableName)) {
            return CHECK_NONE_EXIST;
        }

        sql = "select sql from sqlite_master where UPPER(tbl_name) = ? and type = 'table'";
        if (!hasRows(database, sql, tableName)) {
            return CHECK_TABLE_NOT_EXIST;
        }

        String switchMode = AppSettings.getInstance().getPreference("SWITCHMODEL", "official");
        if (switchMode.equalsIgnoreCase("official")) {
            if (ProjectOpenHelper.suffixMode) {
                // In suffix mode the geodataset table name comes from ProjectOpenHelper and the
                // suffix is appended to the searched name. Example: table "road" with suffix "_a"
                // is looked up as "ROAD_A".
                String suffix = ProjectOpenHelper.getTableSuffix();
                sql = "SELECT * FROM " + ProjectOpenHelper.getGeodatasetTableName() + " where UPPER(s_table_name) = ?"
                    + " and S_GEOMETRY_COLUMN is not null" + " and S_GEOMETRY_COLUMN <> ''";
                if (!hasRows(database, sql, tableName + suffix.toUpperCase())) {
                    return CHECK_GEODATASET_NOT_EXIST;
                }
            } else {
                sql =
                    "SELECT * FROM FL_SYS_GEODATASET where UPPER(s_table_name) = ?"
                        + " and S_GEOMETRY_COLUMN is not null" + " and S_GEOMETRY_COLUMN <> ''";
                if (!hasRows(database, sql, tableName)) {
                    return CHECK_GEODATASET_NOT_EXIST;
                }
            }
        }

        return CHECK_OK;
    }

    /**
     * Returns the first .zmp in listing order, which File.listFiles does not guarantee; null when
     * there is none or the directory cannot be listed.
     */
    private File findZmpFile(String path) {
        File directory = new File(path);

        File[] list = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File directory, String filename) {
                return filename.toLowerCase().endsWith(".zmp");
            }
        });

        if (list == null || list.length == 0) {
            return null;
        }

        return list[0];
    }

    /**
     * Matches a child element by its name attribute being "table", not by tag, and returns the
     * value of its first child node. Example: a child with name="table" containing text ROAD gives
     * "ROAD". Only the first such child counts, and an empty one gives null.
     */
    private String getDataSourceTable(Element dataSource) {
        NodeList childNodes = dataSource.getChildNodes();
        for (int j = 0; j < childNodes.getLength(); j++) {
            Node node = childNodes.item(j);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element item = (Element) node;
            String nodeName = item.getAttribute("name");
            if (!nodeName.equals("table")) {
                continue;
            }

            return item.getFirstChild() == null ? null : item.getFirstChild().getNodeValue();
        }
        return null;
    }

    /**
     * Returns "" rather than null for a missing attribute, so callers test with TextUtils.isEmpty.
     */
    private String getAttributeValue(Element item, String nodeName) {
        String value = "";
        if (item.hasAttribute(nodeName)) {
            value = item.getAttribute(nodeName);
        }
        return value;
    }

    // 在当前工程中创建默认地图文档
    public boolean createDefaultMzmap(String projectPath, String zdbPath, String mzmapName,
                                      List<CheckResult> mCheckResults) {
        boolean result = createMzmapFromZmp(projectPath, mzmapName);
        RunLogger.log("从TB_SYS_MZMAP表生成默认地图文档，createDefaultMzmapByzmp结果:" + result);
        if (result) {
            return true;
        }

        result = createMzmapFromZdb(zdbPath, mzmapName, mCheckResults);
        RunLogger.log("从zdb结构中生成默认地图文档,createDefaultMzmapByzdb" + result);
        return result;
    }

    /**
     * 从ZDB数据库生成默认地图文档
     *
     * @param projectPath zdb数据库路径
     * @param mzmapName 地图文档名
     * @param mCheckResults 出错时用于添加错误信息
     * @return 成功时返回true，失败时返回false
     */
    private boolean createMzmapFromZdb(String projectPath, String mzmapName, List<CheckResult> mCheckResults) {
        WorkspaceImpl workspace = new WorkspaceImpl();
        if (!workspace.load(projectPath)) {
            mCheckResults.add(
                new CheckResult(
                    "打开数据库失败", "打开数据库失败(ZDBWorkspace)：数据库路径 " + projectPath,
                    -200
                )
            );
            return false;
        }

        File zdbFile = new File(projectPath);
        String zdbPath = zdbFile.getParent();
        File mapFile = new File(zdbPath, mzmapName);
        String mapFilePath = mapFile.getAbsolutePath();

        // ProjectLoader is obtained without a Context; the document it builds from the workspace
        // is saved and any save errors go into mCheckResults.
        ProjectLoader projectLoader = ProjectLoader.getInstance((Context) null);
        boolean result = projectLoader.saveMapDocument(projectLoader.createMapDocument(workspace, projectPath),
            mapFilePath, mCheckResults);
        // Closed after saving whatever the result, so the workspace never stays open.
        workspace.close();
        return result;
    }

    /**
     * 从zmp文件生成默认地图文档
     *
     * @param projectPath 工程目录
     * @param mzmapName 地图文档名
     * @return 成功时返回true，失败时返回false
     */
    private boolean createMzmapFromZmp(String projectPath, String mzmapName) {
        // Copies the .zmp found in the project directory to a file with the mzmap name beside it;
        // the result is that of ProjectFileUtils.copyFile. With no .zmp file it returns false so
        // the caller falls back.
        File zmpFile = findZmpFile(projectPath);
        if (zmpFile == null) {
            return false;
        }

        File mapFile = new File(zmpFile.getParent(), mzmapName);
        return ProjectFileUtils.copyFile(zmpFile.getAbsolutePath(), mapFile.getAbsolutePath());
    }

    /**
     * Always returns true, so the form stage in checkDatabase never stops the chain.
     */
    public boolean isValid(String mProjectPath, List<CheckResult> mCheckResults) {

        return true;
    }

    /**
     * Runs ConfigManager.arrangeData only when FL_SYS_BACKUPDICTS is absent; if that table exists
     * the step is skipped and returns true. A result of zero or more counts as success. Known
     * negative codes get a message and a -200 CheckResult; any other negative code fails without
     * adding a result.
     */
    public boolean arrangeData(SQLiteDatabase database, String projectPath, List<CheckResult> mCheckResults) {
        if (isBackupDictMissing(database)) {

            long start = System.currentTimeMillis();
            int result = ConfigManager.getInstance().arrangeData(projectPath);
            long end = System.currentTimeMillis();
            // The ternary binds only the literal on the success side, so the elapsed time is
            // logged only on failure.
            RunLogger.log(result >= 0 ? "整理数据成功" : "整理数据失败， 耗时：" + (end - start) + "ms");
            String errorMessage;
            switch (result) {
                case -3 :
                    errorMessage = ConfigManager.getErrorMessage();
                    break;
                case -2 :
                    errorMessage = "当前打开的工程目录内包含两个zdb文件，请处理后再打开。";
                    break;
                case -1 :
                    errorMessage = "没有找到可用的数据库文件。";
                    break;
                case -10 :
                    errorMessage = "整理表 FS_DATA_DATAREG 时出错，请检查数据后再打开。";
                    break;
                case -11 :
                    errorMessage = "整理表 FL_SYS_TABLE 时出错，请检查数据后再打开。";
                    break;
                case -12 :
                    errorMessage = "整理表 FL_SYS_TABLEMETADATA 时出错，请检查数据后再打开。";
                    break;
                default :
                    errorMessage = "";
                    break;
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                RunLogger.log("整理数据失败原因：" + errorMessage);
                mCheckResults.add(
                    new CheckResult(" 整理数据", "整理数据失败：" + errorMessage, -200)
                );
            }
            return result >= 0;
        }
        return true;
    }

    /**
     * The table name is matched case-insensitively.
     */
    public boolean isBackupDictMissing(SQLiteDatabase database) {
        String sql = "select name from sqlite_master where type='table' and upper(name) = 'FL_SYS_BACKUPDICTS'";
        return !hasRows(database, sql);
    }

    /**
     * getCount runs the query, so any returned row makes this true. Calls with only database and
     * sql resolve here, since Java prefers the fixed-arity overload.
     */
    public boolean hasRows(SQLiteDatabase database, String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    // 带参数绑定的查询
    private boolean hasRows(SQLiteDatabase database, String sql, String... args) {
        Cursor cursor = database.rawQuery(sql, args);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Returns the first listed zdb, unless several exist and one is named after the directory,
     * compared case-insensitively. Example: directory "Forest" holding a.zdb and forest.zdb gives
     * .../Forest/forest.zdb. Returns null when there is no zdb or the directory cannot be listed.
     */
    public String findZdbFile(File targetFile) {
        String zdbName = null;
        String[] names = targetFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Every file name examined is logged, not only the zdb matches.
                RunLogger.log("打开数据文件查询：" + filename);
                return filename.toLowerCase().endsWith(".zdb");
            }
        });
        if (names != null) {
            RunLogger.log("打开数据文件查询list数量:" + names.length);
        }
        if (names != null && names.length > 0) {
            zdbName = targetFile.getAbsolutePath() + File.separator + names[0];
            RunLogger.log("打开数据文件查询zdbName:" + zdbName);

            if (names.length > 1) {
                String defaultName = targetFile.getName() + ".zdb";
                for (String name : names) {
                    if (name.equalsIgnoreCase(defaultName)) {
                        return targetFile.getAbsolutePath() + File.separator + name;
                    }
                }
            }
        }

        return zdbName;
    }
}
