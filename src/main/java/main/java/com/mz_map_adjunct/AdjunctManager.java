/*
 * Keeps the open project's attachment rows, each tied to a record by its table and GUID. Every
 * database call goes through provider(), which first creates the attachment table, its change
 * table and its registration row in any database not yet seen. Inserts write a change row beside
 * each new attachment row. Queries rebuild AdjunctItem objects column by column, and the
 * record-keyed delete and update work on the same table. The download setting is held separately
 * and turned into a MapServer on request.
 */
package main.java.com.mz_map_adjunct;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.DataManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.mapzone.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of the open project: the FS_DOCUMENT rows of its database (one a photo, video
 * or audio file of a record), and the server missing files are downloaded from.
 */
public class AdjunctManager {

    /**
     * Also forms the change table's name (FS_DOCUMENT_M) and the registered table id and name.
     */
    public static final String TABLE_NAME = "FS_DOCUMENT";

    /**
     * IF NOT EXISTS lets this run on any newly seen database without failing when the table
     * already exists.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (MZGUID TEXT, ADJUNCT_TYPE INTEGER, MAP_KEY TEXT, MAIN_BODY_TABLE_ID TEXT, MAIN_BODY_GUID TEXT,"
            + " ADJUNCT_PATH TEXT, GUID_PATTERN TEXT, ADJUNCT_NAME TEXT, ADJUNCT_LON REAL,"
            + " ADJUNCT_LAT REAL, ADJUNCT_TIME TEXT, ADJUNCT_INFO TEXT, ADJUNCT_AUTH TEXT)";

    /** The change table and the registration that a sync's increment reads the added rows by. */
    private static final String[] TRACKING = {"CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "_M (MZGUID VARCHAR(50) PRIMARY KEY, RecordState INT, OPTYPE INT)",
            "INSERT INTO FL_SYS_DATAREG (S_TABLEID, S_TABLENAME, S_TABLEALIASNAME) SELECT '" + TABLE_NAME + "', '"
            + TABLE_NAME + "', '附件' WHERE NOT EXISTS (SELECT 1 FROM FL_SYS_DATAREG WHERE UPPER(S_TABLENAME) = '"
            + TABLE_NAME + "')"};

    /**
     * Created lazily under the class lock by getInstance; reload works on this same instance.
     */
    private static AdjunctManager instance;

    /**
     * Null until setSetting is called. getMapServer returns null while it is null.
     */
    private AdjunctSetting setting;
    /**
     * The provider whose schema was last prepared. provider() compares against it by identity, not
     * equality.
     */
    private DataProvider preparedProvider;

    /** Told when rows were added: flag and code are the number of rows written. */
    public interface RecordCallback {
        /**
         * Both methods are empty defaults, so a caller overrides only the one its add method
         * calls.
         */
        default void onComplete(int flag) {
        }

        default void onRecordAdded(int code) {
        }
    }

    public static synchronized AdjunctManager getInstance() {
        if (instance == null) {
            instance = new AdjunctManager();
        }
        return instance;
    }

    /** Another project was opened: its database gets its table on the next use. */
    public static synchronized void reload() {
        // Clearing this makes the next provider() call run the schema statements again. That
        // happens even if the same provider object comes back.
        getInstance().preparedProvider = null;
    }

    public AdjunctSetting getSetting() {
        return setting;
    }

    public void setSetting(AdjunctSetting setting) {
        this.setting = setting;
    }

    /** The download server of the setting, null with no setting. */
    public MapServer getMapServer() {
        if (setting == null) {
            return null;
        }
        // A new MapServer is built on each call, so a later setServiceAddress on the setting shows
        // up in the next server returned.
        return new MapServer(setting.getServiceAddress(), setting.getRelativePath(),
                setting.isAllowedDownload());
    }

    private DataProvider provider() {
        // May be null when no database is open. Then nothing is prepared and every caller returns
        // its empty or false result.
        DataProvider provider = DataManager.getInstance().getZDBDataProvider();
        if (provider != null && provider != preparedProvider) {
            provider.execSql(CREATE_TABLE);
            for (String sql : TRACKING) {
                provider.execSql(sql);
            }
            preparedProvider = provider;
        }
        return provider;
    }

    /**
     * Returns how many rows were written, 0 for a null list or no database.
     */
    private int insert(List<AdjunctItem> items) {
        DataProvider provider = provider();
        int count = 0;
        if (provider == null || items == null) {
            return count;
        }
        for (AdjunctItem item : items) {
            // A fresh random UUID per item becomes the row's MZGUID and the key of its change row.
            String guid = java.util.UUID.randomUUID().toString();
            long id = provider.executeInsert("INSERT INTO " + TABLE_NAME
                    + " (MZGUID, ADJUNCT_TYPE, MAP_KEY, MAIN_BODY_TABLE_ID, MAIN_BODY_GUID, ADJUNCT_PATH,"
                    + " GUID_PATTERN, ADJUNCT_NAME, ADJUNCT_LON, ADJUNCT_LAT, ADJUNCT_TIME,"
                    + " ADJUNCT_INFO, ADJUNCT_AUTH) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    guid, item.getType(), item.getMapKey(), item.getSubDirName(), item.getDirName(),
                    item.getFolderName(), item.getGuidPattern(), item.getFileName(),
                    item.getLongitude(), item.getLatitude(), item.getTime(), item.getInfo(),
                    item.getCreator());
            // A result of -1 is taken as a failed insert: no change row is written and it is not
            // counted. With three items and one failure, the result is 2.
            if (id != -1) {
                // INSERT OR REPLACE on the change table's primary key MZGUID keeps one change row
                // per attachment row.
                provider.execSql("INSERT OR REPLACE INTO " + TABLE_NAME + "_M (MZGUID, RecordState, OPTYPE) VALUES (?, 0, 1)", guid);
                count++;
            }
        }
        return count;
    }

    /**
     * Same insert as addRecords. Only the callback method that receives the count differs.
     */
    public void addItems(List<AdjunctItem> items, RecordCallback callback) {
        int count = insert(items);
        if (callback != null) {
            callback.onComplete(count);
        }
    }

    public void addRecords(List<AdjunctItem> items, RecordCallback callback) {
        int count = insert(items);
        if (callback != null) {
            callback.onRecordAdded(count);
        }
    }

    /** The attachments matching the where clause. */
    public ArrayList<AdjunctItem> query(String where) {
        // An empty list, never null, is returned when there is no database or no result.
        ArrayList<AdjunctItem> items = new ArrayList<>();
        DataProvider provider = provider();
        if (provider == null) {
            return items;
        }
        // The where text is appended exactly as given, so it must be a complete SQL condition.
        QueryResult result = provider.query("SELECT * FROM " + TABLE_NAME + " WHERE " + where);
        if (result == null) {
            return items;
        }
        for (CheckErrorRecord row : result.getRows()) {
            // Maps the columns in the order of the twelve-argument constructor, including the
            // author column.
            items.add(new AdjunctItem(row.getInt("ADJUNCT_TYPE"), row.getString("MAP_KEY"),
                    row.getString("MAIN_BODY_TABLE_ID"), row.getString("MAIN_BODY_GUID"),
                    row.getString("ADJUNCT_PATH"), row.getString("GUID_PATTERN"),
                    row.getString("ADJUNCT_NAME"), row.getDouble("ADJUNCT_LON"),
                    row.getDouble("ADJUNCT_LAT"), row.getString("ADJUNCT_TIME"),
                    row.getString("ADJUNCT_INFO"), row.getString("ADJUNCT_AUTH")));
        }
        return items;
    }

    /** Deletes the rows of the record's type and file name. */
    public boolean delete(AdjunctRecord record) {
        DataProvider provider = provider();
        if (provider == null || record == null) {
            return false;
        }
        // Every row with this type and file name is removed, so repeated names of the same type
        // all go. The result is execSql's return value.
        return provider.execSql("DELETE FROM " + TABLE_NAME
                + " WHERE ADJUNCT_TYPE = ? AND ADJUNCT_NAME = ?", record.getType(), record.getName());
    }

    /**
     * Joins the attachments of the record's table (its name) taken before the record existed (no
     * record GUID yet) to its key.
     */
    public boolean update(AdjunctRecord record) {
        DataProvider provider = provider();
        if (provider == null || record == null) {
            return false;
        }
        // Only rows with a null or empty MAIN_BODY_GUID change, so attachments already joined to a
        // record keep it. The record's name is matched against MAIN_BODY_TABLE_ID.
        return provider.execSql("UPDATE " + TABLE_NAME + " SET MAIN_BODY_GUID = ?"
                + " WHERE (MAIN_BODY_GUID IS NULL OR MAIN_BODY_GUID = '') AND MAIN_BODY_TABLE_ID = ?",
                record.getPrimaryKey(), record.getName());
    }
}
