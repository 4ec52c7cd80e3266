package com.draderio.core.data.table;

import android.text.TextUtils;

import com.draderio.base.data.config.TableConfig;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.sys.SysTables;
import com.draderio.mapzone.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table registered in the project's database (FL_SYS_DATAREG), with its fields from the field
 * registry, the provider it is read through and, when it is a map layer, the layer that writes its
 * features. The callers ask for the same facts under several names (id, key; name, layer name;
 * alias, title, display name; structure, data source, database).
 */
public class TableInfo {

    private final DataProvider provider;
    private final String tableId;
    private final String tableName;
    private final String aliasName;
    private final ArrayList<FieldInfo> fields = new ArrayList<>();
    private String parentTableId = "";
    private FeatureEditor layer;
    private TableConfig config;
    private LayerFieldInfo layerFieldInfo;

    public TableInfo(DataProvider provider, String tableId, String tableName, String aliasName) {
        this.provider = provider;
        this.tableId = tableId;
        this.tableName = tableName;
        this.aliasName = TextUtils.isEmpty(aliasName) ? tableName : aliasName;
        setConfig(null);
        loadFields();
    }

    /** The registered fields in I_FIELDID order; a table with none registered lists its columns. */
    private void loadFields() {
        fields.clear();
        QueryResult registry = provider.query("SELECT * FROM " + SysTables.FIELD_TABLE
                + " WHERE UPPER(S_TABLEID)=UPPER(?) OR UPPER(S_TABLEID)=UPPER(?) ORDER BY I_FIELDID", new String[]{tableId, tableName});
        if (registry != null && registry.getCount() > 0) {
            for (CheckErrorRecord row : registry.getRecords()) {
                FieldInfo field = newField(row.getValue("S_FIELDNAME"));
                field.fieldId = row.getInt("I_FIELDID");
                field.setAlias(row.getValue("S_FIELDALIASNAME"));
                field.setDataType(FieldTypes.parse(row.getValue("S_DATATYPE")));
                if (!TextUtils.isEmpty(row.getValue("I_LENGTH"))) {
                    field.length = row.getInt("I_LENGTH");
                }
                field.setDigits(row.getInt("I_DECIMALDIGITS"));
                field.codeTableWhere = row.getValue("S_CODETABLEWHERE");
                field.relationGroup = row.getValue("S_RELATIONGROUP");
                field.relationIndex = row.getInt("I_RELATIONINDEX");
                field.visible = !"否".equals(row.getValue("S_CANSHOW"));
                field.allowNull = !"否".equals(row.getValue("S_ALLOWNULL"));
                field.controlType = row.getValue("S_CONTROLTYPE");
                fields.add(field);
            }
            return;
        }
        QueryResult columns = provider.query("PRAGMA table_info([" + tableName + "])");
        if (columns != null) {
            for (CheckErrorRecord row : columns.getRecords()) {
                FieldInfo field = newField(row.getValue("name"));
                field.setAlias(field.name);
                field.setDataType(FieldTypes.parse(row.getValue("type")));
                fields.add(field);
            }
        }
    }

    private FieldInfo newField(String name) {
        FieldInfo field = new FieldInfo();
        field.setName(name);
        field.tableName = tableName;
        field.ownerTable = tableName;
        field.layerName = tableName;
        field.tableId = tableId;
        return field;
    }

    /** The table's settings from their JSON text; the name defaults to the table's. */
    void setConfig(String json) {
        layerFieldInfo = null;
        config = TableConfig.parse(json);
        if (TextUtils.isEmpty(config.getName())) {
            try {
                config = new TableConfig(new org.json.JSONObject(TextUtils.isEmpty(json) ? "{}" : json).put("name", tableName));
            } catch (org.json.JSONException e) {
                config = new TableConfig(null);
            }
        }
    }

    /** Writes the table's settings back to FL_SYS_TABLE.S_CONFIG. */
    public boolean saveConfig() {
        QueryResult row = provider.query("SELECT 1 FROM FL_SYS_TABLE WHERE UPPER(S_TABLEID)=UPPER(?)", new String[]{tableId});
        if (row != null && row.getCount() > 0) {
            return provider.execSql("UPDATE FL_SYS_TABLE SET S_CONFIG=? WHERE UPPER(S_TABLEID)=UPPER(?)", config.toString(), tableId);
        }
        return provider.execSql("INSERT INTO FL_SYS_TABLE(S_TABLEID,S_TABLENAME,S_CONFIG) VALUES(?,?,?)", tableId, tableName,
                config.toString());
    }

    /** The layer's settings, one object for as long as the table's settings are not read again. */
    public LayerFieldInfo getLayerFieldInfo() {
        if (layerFieldInfo == null) {
            layerFieldInfo = new LayerFieldInfo(this);
        }
        return layerFieldInfo;
    }

    public LayerFieldInfo getLayerFields() {
        return getLayerFieldInfo();
    }

    public LayerFieldInfo getFieldInfo() {
        return getLayerFieldInfo();
    }

    public LayerFieldSet getFieldSet() {
        return getLayerFieldInfo();
    }

    public LayerFieldSet getLayerFieldSet() {
        return getLayerFieldInfo();
    }

    public TableConfig getConfig() {
        return config;
    }

    public TableConfig getTableConfig() {
        return config;
    }

    public TableConfig getFormConfig() {
        return config;
    }

    public TableConfig getSettings() {
        return config;
    }

    public TableConfig getTableSettings() {
        return config;
    }

    public TableConfig getSecurityConfig() {
        return config;
    }

    void setParentTableId(String parentTableId) {
        this.parentTableId = parentTableId == null ? "" : parentTableId;
    }

    String getParentTableId() {
        return parentTableId;
    }

    public String getId() {
        return tableId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableKey() {
        return tableId;
    }

    public String getName() {
        return tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getLayerName() {
        return tableName;
    }

    public String getAlias() {
        return aliasName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getTableAliasName() {
        return aliasName;
    }

    public String getDisplayName() {
        return aliasName;
    }

    public String getTitle() {
        return aliasName;
    }

    @Override
    public String toString() {
        return aliasName;
    }

    public String getPrimaryKey() {
        return DataRow.PRIMARY_KEY;
    }

    public String getPrimaryKeyName() {
        return DataRow.PRIMARY_KEY;
    }

    public String getPrimaryName() {
        return DataRow.PRIMARY_KEY;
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

    /** The table's own description of its fields: this table. */
    public TableInfo getStructure() {
        return this;
    }

    public ArrayList<FieldInfo> getFields() {
        return fields;
    }

    public ArrayList<FieldInfo> getAllFields() {
        return fields;
    }

    public ArrayList<FieldInfo> getFieldList() {
        return fields;
    }

    public void addField(FieldInfo field) {
        fields.add(field);
    }

    /** The field of that name, ignoring case; null when the table has none. */
    public FieldInfo getField(String name) {
        for (FieldInfo field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }


    public void setLayer(FeatureEditor layer) {
        this.layer = layer;
    }

    public FeatureEditor getLayer() {
        return layer;
    }

    public boolean isSpatial() {
        if (layer != null) {
            return true;
        }
        QueryResult geo = provider.query("SELECT 1 FROM FL_SYS_GEODATASET WHERE UPPER(S_TABLE_NAME)=UPPER(?)",
                new String[]{tableName});
        return geo != null && geo.getCount() > 0;
    }

    public QueryResult query(String fields, String where) {
        // The rows carry their key whatever fields are asked, and with it their feature's shape:
        // a search result is located by it.
        boolean keyed = TextUtils.isEmpty(fields) || fields.trim().equals("*")
                || ("," + fields.replace(" ", "").toLowerCase() + ",").contains("," + DataRow.PRIMARY_KEY + ",");
        QueryResult result = queryWithProvider(provider, keyed ? fields : DataRow.PRIMARY_KEY + "," + fields, where);
        for (CheckErrorRecord row : getLayer() == null ? new ArrayList<CheckErrorRecord>() : result.getRecords()) {
            if (!TextUtils.isEmpty(row.getId())) row.setGeometry(getLayer().loadFeatureGeometry(row.getId()));
        }
        return result;
    }

    public QueryResult queryWithProvider(DataProvider dataProvider, String fields, String where) {
        // A where that carries its own LIMIT (a paged search) takes no ORDER BY after it.
        boolean paged = where != null && where.toUpperCase().contains(" LIMIT ");
        return dataProvider.query(tableName, where, paged ? "" : DataRow.PRIMARY_KEY, fields, "");
    }

    /** Distinct values of one field, in order. */
    public QueryResult queryByField(String fieldName, String where) {
        String sql = "SELECT DISTINCT [" + fieldName + "] FROM [" + tableName + "]"
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + " ORDER BY [" + fieldName + "]";
        return provider.queryTable(tableName, sql, null);
    }

    private String keywordFilter(String keyword, List<String> args) {
        if (TextUtils.isEmpty(keyword)) {
            return "";
        }
        StringBuilder where = new StringBuilder();
        for (FieldInfo field : fields) {
            if (field.dataType != FieldTypes.DbFieldType.DB_FIELDTYPE_BLOB) {
                where.append(where.length() == 0 ? " WHERE " : " OR ").append("[").append(field.name).append("] LIKE ?");
                args.add("%" + keyword + "%");
            }
        }
        return where.toString();
    }

    /** One page (counted from 0) of the records that hold the keyword in any field. */
    public QueryResult query(String fields, String keyword, int pageSize, int page) {
        List<String> args = new ArrayList<>();
        String sql = "SELECT " + (TextUtils.isEmpty(fields) ? "*" : fields) + " FROM [" + tableName + "]"
                + keywordFilter(keyword, args) + " ORDER BY " + DataRow.PRIMARY_KEY
                + " LIMIT " + pageSize + " OFFSET " + (Math.max(page, 0) * pageSize);
        return provider.queryTable(tableName, sql, args.toArray(new String[0]));
    }

    /** How many records hold the keyword in any field (all records for an empty keyword). */
    public int count(String keyword) {
        List<String> args = new ArrayList<>();
        QueryResult result = provider.query("SELECT count(*) FROM [" + tableName + "]" + keywordFilter(keyword, args),
                args.toArray(new String[0]));
        return result == null ? 0 : result.getRecord(0).getIntAt(0);
    }

    /** The extra dictionary filter for a field of a record; none here. */
    public String queryDictionary(CheckErrorRecord record, FieldInfo field) {
        return "";
    }

    public Dictionary getDictionary(FieldInfo field) {
        return ConfigManager.getInstance().getDictionary(field);
    }

    /**
     * Inserts a row without pk_uid (which it then gets) and updates one with it. A map layer's
     * table is written through its layer; another table through SQL, its change table
     * (<table>_M) marking the row's MZGUID as not yet sent.
     */
    public boolean save(DataRow row) {
        if (layer != null) {
            return !TextUtils.isEmpty(layer.save(row));
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Iterator<String> it = row.getJson().keys(); it.hasNext(); ) {
            String key = it.next();
            FieldInfo field = getField(key);
            if (field != null && !key.equalsIgnoreCase(DataRow.PRIMARY_KEY)) {
                columns.add("[" + field.name + "]");
                values.add(row.getJson().isNull(key) ? null : row.getValue(key));
            }
        }
        String id = row.getId();
        boolean ok;
        if (!TextUtils.isEmpty(id)) {
            ok = columns.isEmpty() || provider.execSql("UPDATE [" + tableName + "] SET " + TextUtils.join("=?,", columns)
                    + "=? WHERE " + DataRow.PRIMARY_KEY + "=" + Long.parseLong(id), values.toArray());
        } else {
            String marks = TextUtils.join(",", java.util.Collections.nCopies(columns.size(), "?"));
            long newId = provider.executeInsert(columns.isEmpty() ? "INSERT INTO [" + tableName + "] DEFAULT VALUES"
                    : "INSERT INTO [" + tableName + "](" + TextUtils.join(",", columns) + ") VALUES(" + marks + ")",
                    values.toArray());
            ok = newId >= 0;
            if (ok) {
                row.setValue(DataRow.PRIMARY_KEY, String.valueOf(newId));
            }
        }
        String guid = row.getValue("MZGUID");
        if (ok && !TextUtils.isEmpty(guid) && provider.tableExists(tableName + "_M")) {
            provider.execSql("INSERT OR REPLACE INTO [" + tableName + "_M](MZGUID,RecordState) VALUES(?,0)", guid);
        }
        return ok;
    }
}
