/*
 * Stand-in for the maker's native spatial library (the "native" methods of com.lorvetec.api and the
 * handles they pass around). Java over android.database.sqlite: a .zdb is an SQLite file holding the
 * feature tables (geometry as WKB in a blob), their <table>_M change tables and the FL_SYS_* tables.
 * Handles are keys into a map of Java objects. The Robolectric shadows beside this file bind it to
 * the first commit's native methods.
 */
package com.lorvetec.api.natives;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ZdbNative {

    public static final String PRIMARY_KEY = "pk_uid";
    public static final String GEOMETRY_COLUMN = "GEOMETRY";
    public static final String GUID_COLUMN = "MZGUID";

    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private ZdbNative() {
    }

    public static long register(Object object) {
        long handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    public static <T> T lookup(long handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static void release(long handle) {
        objects.remove(handle);
    }

    /** One open .zdb file. */
    public static final class Database {
        public final String path;
        public final SQLiteDatabase db;
        public final long handle;
        public final List<Dataset> datasets = new ArrayList<>();
        public String lastError = "";

        Database(String path, SQLiteDatabase db) {
            this.path = path;
            this.db = db;
            this.handle = register(this);
        }
    }

    /** A field of a dataset; type codes 4 integer, 7 double, 9 blob, anything else text. */
    public static final class Field {
        public String name = "";
        public String alias = "";
        public int type = 10;
        public int length = 50;
        public int precision;
        public boolean nullable = true;

        String sqlType() {
            switch (type) {
                case 4:
                    return "INTEGER";
                case 7:
                    return "DOUBLE";
                case 9:
                    return "BLOB";
                default:
                    return "VARCHAR(" + Math.max(length, 1) + ")";
            }
        }
    }

    /** A vector dataset: one feature table registered in FL_SYS_GEODATASET. */
    public static final class Dataset {
        public final Database base;
        public final String name;
        public final int geometryType;
        public final int srid;
        public final long handle;
        public final List<Field> fields = new ArrayList<>();

        Dataset(Database base, String name, int geometryType, int srid) {
            this.handle = register(this);
            this.base = base;
            this.name = name;
            this.geometryType = geometryType;
            this.srid = srid;
        }
    }

    /** One row read from a dataset. */
    public static final class Row {
        public int id;
        public byte[] wkb;
        public final Map<String, String> values = new LinkedHashMap<>();
    }

    public static Database open(String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        createSystemTables(db);
        Database database = new Database(path, db);
        loadDatasets(database);
        return database;
    }

    public static void close(Database database) {
        for (Dataset d : database.datasets) {
            release(d.handle);
        }
        release(database.handle);
        if (database.db.isOpen()) {
            database.db.close();
        }
    }

    static void createSystemTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS [FL_SYS_DATAREG](OBJECTID INT64,I_GROUPNAME VARCHAR(50),I_VERSION INT64,"
                + "S_TABLEID VARCHAR(50),S_TABLENAME VARCHAR(50),S_SERVICEID VARCHAR(50),S_CONNECTIONID VARCHAR(50),S_TABLEALIASNAME VARCHAR(50))");
        db.execSQL("CREATE TABLE IF NOT EXISTS [FL_SYS_TABLE](OBJECTID INT64,S_TABLEID VARCHAR(50),S_TABLENAME VARCHAR(50),"
                + "S_TABLEALIASNAME VARCHAR(50),S_PARENTTABLEID VARCHAR(50),S_PARENTFIELD VARCHAR(100),S_RELATIONFIELD VARCHAR(100),S_RELATIONTYPE VARCHAR(2),S_CONFIG TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS [FL_SYS_TABLEMETADATA](OBJECTID INT64,I_VERSION INT64,S_TABLEID VARCHAR(50),"
                + "S_FIELDNAME VARCHAR(50),I_FIELDID INT,S_FIELDALIASNAME VARCHAR(50),S_DATATYPE VARCHAR(20),I_LENGTH INT,I_DECIMALDIGITS INT,"
                + "S_ISAUTO VARCHAR(2),S_ISKEY VARCHAR(2),S_ALLOWNULL VARCHAR(2),S_READONLY VARCHAR(2),S_CANSHOW VARCHAR(2),"
                + "S_CODETABLEWHERE VARCHAR(200),S_RELATIONGROUP VARCHAR(50),I_RELATIONINDEX INT,S_CONTROLTYPE VARCHAR(30))");
        db.execSQL("CREATE TABLE IF NOT EXISTS [FL_SYS_GEODATASET](S_TABLE_NAME VARCHAR(50),S_GEOMETRY_COLUMN VARCHAR(50),"
                + "I_GEOMETRY_TYPE INT,I_COORD_DIMENSION INT,I_SRID INT,S_PRIMARY_KEY VARCHAR(50))");
        db.execSQL("CREATE TABLE IF NOT EXISTS [FL_SYS_BACKUPDICTS](C_DOMAINNAME VARCHAR(50),C_CODE VARCHAR(50),"
                + "C_NAME VARCHAR(100),C_PARENTCODE VARCHAR(50),I_JB INT)");
    }

    public static void loadDatasets(Database database) {
        for (Dataset d : database.datasets) {
            release(d.handle);
        }
        database.datasets.clear();
        Cursor c = database.db.rawQuery("SELECT S_TABLE_NAME,I_GEOMETRY_TYPE,I_SRID FROM FL_SYS_GEODATASET", null);
        try {
            while (c.moveToNext()) {
                Dataset dataset = new Dataset(database, c.getString(0), c.getInt(1), c.getInt(2));
                readFields(dataset);
                database.datasets.add(dataset);
            }
        } finally {
            c.close();
        }
    }

    private static void readFields(Dataset dataset) {
        Map<String, String[]> meta = new LinkedHashMap<>();
        Cursor m = dataset.base.db.rawQuery("SELECT S_FIELDNAME,S_FIELDALIASNAME,I_LENGTH,I_DECIMALDIGITS FROM FL_SYS_TABLEMETADATA "
                + "WHERE UPPER(S_TABLEID)=UPPER(?)", new String[]{dataset.name});
        try {
            while (m.moveToNext()) {
                meta.put(m.getString(0).toUpperCase(), new String[]{m.getString(1), m.getString(2), m.getString(3)});
            }
        } finally {
            m.close();
        }
        Cursor c = dataset.base.db.rawQuery("PRAGMA table_info([" + dataset.name + "])", null);
        try {
            while (c.moveToNext()) {
                String column = c.getString(1);
                if (column.equalsIgnoreCase(PRIMARY_KEY) || column.equalsIgnoreCase(GEOMETRY_COLUMN)) {
                    continue;
                }
                Field field = new Field();
                field.name = column;
                String type = c.getString(2).toUpperCase();
                field.type = type.startsWith("INT") ? 4 : type.startsWith("DOUBLE") || type.startsWith("REAL") ? 7
                        : type.startsWith("BLOB") ? 9 : 10;
                field.nullable = c.getInt(3) == 0;
                String[] info = meta.get(column.toUpperCase());
                if (info != null) {
                    field.alias = info[0] == null ? "" : info[0];
                    field.length = info[1] == null ? field.length : Integer.parseInt(info[1]);
                    field.precision = info[2] == null ? 0 : Integer.parseInt(info[2]);
                }
                dataset.fields.add(field);
            }
        } finally {
            c.close();
        }
    }

    /** Creates the feature table, its change table and the metadata rows; null when the name is taken. */
    public static Dataset createDataset(Database database, List<Field> fields, String name, int geometryType,
                                        int dimension, int srid) {
        for (Dataset d : database.datasets) {
            if (d.name.equalsIgnoreCase(name)) {
                return null;
            }
        }
        SQLiteDatabase db = database.db;
        StringBuilder columns = new StringBuilder("[" + PRIMARY_KEY + "] INTEGER PRIMARY KEY AUTOINCREMENT,["
                + GUID_COLUMN + "] VARCHAR(50)");
        for (Field f : fields) {
            if (!f.name.equalsIgnoreCase(GUID_COLUMN)) {
                columns.append(",[").append(f.name).append("] ").append(f.sqlType());
            }
        }
        columns.append(",[").append(GEOMETRY_COLUMN).append("] BLOB");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE [" + name + "](" + columns + ")");
            db.execSQL("CREATE TABLE [" + name + "_M](" + GUID_COLUMN + " VARCHAR(50) PRIMARY KEY,RecordState INT,OPTYPE INT)");
            ContentValues geo = new ContentValues();
            geo.put("S_TABLE_NAME", name);
            geo.put("S_GEOMETRY_COLUMN", GEOMETRY_COLUMN);
            geo.put("I_GEOMETRY_TYPE", geometryType);
            geo.put("I_COORD_DIMENSION", dimension);
            geo.put("I_SRID", srid);
            geo.put("S_PRIMARY_KEY", PRIMARY_KEY);
            db.insert("FL_SYS_GEODATASET", null, geo);
            ContentValues reg = new ContentValues();
            reg.put("S_TABLEID", name);
            reg.put("S_TABLENAME", name);
            reg.put("S_TABLEALIASNAME", name);
            db.insert("FL_SYS_DATAREG", null, reg);
            db.insert("FL_SYS_TABLE", null, reg);
            int fieldId = 1;
            for (Field f : fields) {
                ContentValues meta = new ContentValues();
                meta.put("OBJECTID", fieldId);
                meta.put("I_VERSION", 1);
                meta.put("S_TABLEID", name);
                meta.put("S_FIELDNAME", f.name);
                meta.put("I_FIELDID", fieldId++);
                meta.put("S_FIELDALIASNAME", f.alias == null || f.alias.isEmpty() ? f.name : f.alias);
                meta.put("S_DATATYPE", f.sqlType());
                meta.put("I_LENGTH", f.length);
                meta.put("I_DECIMALDIGITS", f.precision);
                meta.put("S_ALLOWNULL", f.nullable ? "是" : "否");
                meta.put("S_CANSHOW", "是");
                db.insert("FL_SYS_TABLEMETADATA", null, meta);
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            database.lastError = e.getMessage();
            return null;
        } finally {
            db.endTransaction();
        }
        Dataset dataset = new Dataset(database, name, geometryType, srid);
        readFields(dataset);
        database.datasets.add(dataset);
        return dataset;
    }

    private static ContentValues toValues(Dataset dataset, Map<String, String> values, byte[] wkb) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, String> e : values.entrySet()) {
            for (Field f : dataset.fields) {
                if (f.name.equalsIgnoreCase(e.getKey())) {
                    cv.put("[" + f.name + "]", e.getValue());
                }
            }
        }
        if (wkb != null) {
            cv.put(GEOMETRY_COLUMN, wkb);
        }
        return cv;
    }

    private static void markChange(Dataset dataset, String guid, int opType) {
        // an edit of a row added since the last send (the server has not had it) leaves it added
        if (guid == null || opType == 2 && DatabaseUtils.longForQuery(dataset.base.db, "SELECT count(*) FROM [" + dataset.name
                + "_M] WHERE " + GUID_COLUMN + "=? AND IFNULL(OPTYPE, 1)=1 AND RecordState=0", new String[]{guid}) > 0) {
            return;
        }
        ContentValues change = new ContentValues();
        change.put(GUID_COLUMN, guid);
        change.put("RecordState", 0);
        change.put("OPTYPE", opType);
        dataset.base.db.insertWithOnConflict("[" + dataset.name + "_M]", null, change, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String guidOf(Dataset dataset, int id) {
        Cursor c = dataset.base.db.rawQuery("SELECT " + GUID_COLUMN + " FROM [" + dataset.name + "] WHERE "
                + PRIMARY_KEY + "=?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Inserts a feature (a fresh MZGUID when none is given) and records it as added; returns its id or -1. */
    public static int insert(Dataset dataset, Map<String, String> values, byte[] wkb) {
        ContentValues cv = toValues(dataset, values, wkb);
        String guid = null;
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(GUID_COLUMN)) {
                guid = e.getValue();
            }
        }
        if (guid == null || guid.isEmpty()) {
            guid = java.util.UUID.randomUUID().toString();
        }
        cv.put(GUID_COLUMN, guid);
        long id = dataset.base.db.insert("[" + dataset.name + "]", null, cv);
        if (id >= 0) {
            markChange(dataset, guid, 1);
        }
        return (int) id;
    }

    public static boolean update(Dataset dataset, int id, Map<String, String> values, byte[] wkb) {
        ContentValues cv = toValues(dataset, values, wkb);
        if (cv.size() == 0) {
            return guidOf(dataset, id) != null;
        }
        int n = dataset.base.db.update("[" + dataset.name + "]", cv, PRIMARY_KEY + "=?", new String[]{String.valueOf(id)});
        if (n > 0) {
            markChange(dataset, guidOf(dataset, id), 2);
        }
        return n > 0;
    }

    public static boolean delete(Dataset dataset, int id) {
        String guid = guidOf(dataset, id);
        int n = dataset.base.db.delete("[" + dataset.name + "]", PRIMARY_KEY + "=?", new String[]{String.valueOf(id)});
        if (n > 0) {
            markChange(dataset, guid, 3);
        }
        return n > 0;
    }

    /** Rows matching the where clause whose geometry meets the envelope (null: any), in id order. */
    public static List<Row> query(Dataset dataset, String where, Envelope envelope, double tolerance) {
        List<Row> rows = new ArrayList<>();
        String sql = "SELECT * FROM [" + dataset.name + "]" + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where)
                + " ORDER BY " + PRIMARY_KEY;
        Envelope box = envelope == null ? null : new Envelope(envelope);
        if (box != null && tolerance > 0) {
            box.expandBy(tolerance);
        }
        Cursor c = dataset.base.db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                Row row = new Row();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    if (column.equalsIgnoreCase(GEOMETRY_COLUMN)) {
                        row.wkb = c.isNull(i) ? null : c.getBlob(i);
                    } else if (column.equalsIgnoreCase(PRIMARY_KEY)) {
                        row.id = c.getInt(i);
                    } else {
                        row.values.put(column, c.isNull(i) ? null : c.getString(i));
                    }
                }
                if (box == null || (row.wkb != null && box.intersects(envelopeOf(row.wkb)))) {
                    rows.add(row);
                }
            }
        } finally {
            c.close();
        }
        return rows;
    }

    public static Envelope envelopeOf(byte[] wkb) {
        try {
            Geometry g = new WKBReader().read(wkb);
            return g.getEnvelopeInternal();
        } catch (ParseException e) {
            return new Envelope();
        }
    }

    /** The union of the features' envelopes; a null envelope when the dataset has no geometry. */
    public static Envelope extent(Dataset dataset) {
        Envelope env = new Envelope();
        for (Row row : query(dataset, null, null, 0)) {
            if (row.wkb != null) {
                env.expandToInclude(envelopeOf(row.wkb));
            }
        }
        return env;
    }

    public static Dataset findDataset(Database database, String name) {
        for (Dataset d : database.datasets) {
            if (d.name.equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }
}
