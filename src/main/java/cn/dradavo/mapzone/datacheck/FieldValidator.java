/*
 * Scans the listed tables for field values that break per-field rules: content longer than the
 * field length, non-numeric text in integer or double fields, too many decimal places, and empty
 * values. For each field it builds a SQL string, runs it through the configured DataProvider, and
 * a ValidationCollector callback turns each returned row into a ValidationError. Per-field bit
 * flags from a FieldFlagsProvider choose which checks run. collectInvalid reads the collector
 * right after query returns, so the list holds only rows the callback received before query
 * returned.
 */
package cn.dradavo.mapzone.datacheck;

import android.database.Cursor;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.FieldTypes;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.QueryCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

import java.util.ArrayList;
import java.util.List;

/*
 * 数据校正：字段检查类
 */
public class FieldValidator {
    /**
     * Returns errors in table order, then field order, then check order; an empty tableList gives
     * an empty list. Tables with no TableInfo or no field list are skipped silently.
     */
    public static List<ValidationError> findInvalidFields(List<String> tableList) {
        // If the data store is null, every field keeps flags 0 and gets the default checks.
        FieldFlagsProvider recordFieldInfos = MapzoneApplication.getInstance().getDataStore();
        List<ValidationError> list = new ArrayList<>();

        DataProvider dp = ConfigManager.getInstance().getDataProvider();
        for (String tableName : tableList) {
            TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableName);

            if (tableInfo == null) {
                continue;
            }

            // 取主键字段
            String primaryKeyField = tableInfo.getPrimaryKey();

            // 取当前要素类的字段信息
            ArrayList<FieldInfo> fieldInfos = tableInfo.getFields();

            if (fieldInfos == null) {
                continue;
            }

            for (FieldInfo fi : fieldInfos) {
                String fieldName = fi.name;
                // Flags 0 means no per-field setting: the length and numeric checks run, the empty
                // check does not. Otherwise bit 2 enables length, bit 4 numeric and bit 8 empty;
                // for example, flags 8 runs only the empty check, because 8&2 and 8&4 are both 0.
                int flags=0;
                if(recordFieldInfos!=null) {
                    flags = recordFieldInfos.getFieldFlags(tableName, fieldName);
                }
                //检查字符类型字段的输入内容长度是否合理
                if(flags==0 || ((flags & 2) > 0)) {
                    // Every type other than integer and double gets the length check, measured
                    // against the field's declared length.
                    if (fi.type != FieldTypes.ColumnType.FIELD_TYPE_INTEGER && fi.type != FieldTypes.ColumnType.FIELD_TYPE_DOUBLE) {
                        int maxLength = fi.length;
                        String _sql = buildLengthQuery(tableName, primaryKeyField, fieldName, maxLength);
                        List<ValidationError> errors = collectInvalid(dp, _sql, tableInfo, fi, 0, maxLength);
                        list.addAll(errors);
                    }
                }
                if(flags==0 || ((flags & 4) > 0)) {
                    if (fi.type == FieldTypes.ColumnType.FIELD_TYPE_INTEGER) {
                        String _sql = buildNonNumericQuery(tableName, primaryKeyField, fieldName);
                        // Passes limit -1 so getMessage adds no number to the message.
                        List<ValidationError> errors = collectInvalid(dp, _sql, tableInfo, fi, 1, -1);
                        list.addAll(errors);
                    } else if (fi.type == FieldTypes.ColumnType.FIELD_TYPE_DOUBLE) {
                        //检查数字字段是否包含非法字符（例如字母）
                        String _sql = buildNonNumericQuery(tableName, primaryKeyField, fieldName);
                        List<ValidationError> errors = collectInvalid(dp, _sql, tableInfo, fi, 2, -1);
                        list.addAll(errors);
                        //检查数字字段小数位是否超出允许的最大度
                        int maxDecimalLen=fi.decimals;
                        String _sql1 = buildDecimalQuery(tableName, primaryKeyField, fieldName, maxDecimalLen);
                        List<ValidationError> _errors = collectInvalid(dp, _sql1, tableInfo, fi,3, maxDecimalLen);
                        list.addAll(_errors);
                    }
                }
                if((flags & 8) > 0) {
                    String _sql = buildEmptyQuery(tableName, primaryKeyField, fieldName);
                    List<ValidationError> errors = collectInvalid(dp, _sql, tableInfo, fi, 4, -1);
                    list.addAll(errors);
                }
            }
        }

        return list;
    }

    // 检查非合法的数值型数据（非数字就是非法的）
    private static String buildNonNumericQuery(String tableName, String primaryKeyField, String fieldName) {
        // 检查非法数字数据的SQL语句，排除空数据
        return "SELECT " + primaryKeyField + "," + fieldName + " FROM " + tableName + " where MZGUID IN(SELECT MZGUID FROM " + tableName + "_M) AND " + fieldName + " is not null and trim(" + fieldName + ") !=\"\" and " + fieldName + " != 0 and " + fieldName + " != 0.0 and (CAST(" + fieldName + " as double)!=" + fieldName + " and CAST(" + fieldName + " as int)!=" + fieldName + ") ";
    }

    //检查字段长度（检查字符类型字段的输入内容长度是否合理）
    private static String buildLengthQuery(String tableName, String primaryKeyField, String fieldName, int maxLength) {
        // 检查长度数据的SQL语句
        return "SELECT " + primaryKeyField + "," + fieldName + " FROM " + tableName + " where  MZGUID IN(SELECT MZGUID FROM " + tableName + "_M) AND length(" + fieldName + ") > " + maxLength + "";

    }

    //检查空数据
    private static String buildEmptyQuery(String tableName, String primaryKeyField, String fieldName) {
        // 检查空数据的SQL语句
        return "SELECT  " + primaryKeyField + "," + fieldName + " FROM " + tableName + " where  trim(" + fieldName + ")==\"\"  OR " + fieldName + " is null";
    }

    //检查数字字段小数位是否超出允许的最大度
    private static String buildDecimalQuery(String tableName, String primaryKeyField, String fieldName, int maxDecimalLen) {
        // Counts decimal places as length(value) minus length of its int cast minus 1; for
        // example, "3.14159" gives 7-1-1=5, which exceeds decimals 2 and is reported. Only values
        // equal to one of their numeric casts are considered, which leaves the non-numeric ones to
        // the query above.
        return "SELECT  " + primaryKeyField + "," + fieldName + " FROM " + tableName + " where  MZGUID IN(SELECT MZGUID FROM " + tableName + "_M) AND (CAST(" + fieldName + " as double)==" + fieldName + " or CAST(" + fieldName + " as int) ==" + fieldName + " ) and length(" + fieldName + ") - length(CAST(" + fieldName + " as int))-1 > " + maxDecimalLen;
    }

    /**
     * Creates a fresh collector per query, so results from different checks never mix.
     */
    private static List<ValidationError> collectInvalid(DataProvider dp, String sql, TableInfo tableInfo, FieldInfo fi,int errorType,int value) {
        ValidationCollector collector = new ValidationCollector(tableInfo, fi.displayName,errorType,value);
        dp.query(collector, sql);
        return collector.getResults();
    }

    /**
     * Turns each query row into an error tagged with the table's name and layer name. fieldName
     * holds the field's displayName, not its column name.
     */
    static class ValidationCollector implements QueryCallback {
        private final String tableName;
        private final String fieldName;
        private final String layerName;
        int errorType;
        private final int limit;
        private List<ValidationError> results;

        public ValidationCollector(TableInfo tableInfo, String displayName, int errorType, int limit) {
            this.tableName = tableInfo.getTableName();
            this.layerName= tableInfo.getLayerName();
            this.fieldName = displayName;
            this.errorType = errorType;
            this.limit = limit;

            this.results = new ArrayList<>();
        }

        public List<ValidationError> getResults() {
            return results;
        }

        /**
         * Rows arriving through a plain Android Cursor are ignored; only the UniNativeDBCursor
         * overload collects errors.
         */
        @Override
        public void onResult(Cursor cursor) {

        }

        @Override
        public void onResult(UniNativeDBCursor dbCursor) {
            if (dbCursor.isEmpty()) return;

            while (dbCursor.moveToNext()) {
                // Column 0 is the primary key and column 1 is the field value, matching the SELECT
                // order used by every query builder.
                String recordId = dbCursor.getString(0);
                String value = dbCursor.getString(1);

                results.add(new ValidationError(this.layerName, this.tableName, this.fieldName, recordId, value, this.errorType, this.limit));
            }
        }
    }

    public static class ValidationError {
        private String layerName;
        private String id;
        private String fieldName;
        private String value;
        private String tableName;
        private int errorType;
        private final int limit;

        public ValidationError(String layerName,String tableName, String fieldName, String recordId, String value, int errorType, int limit) {
            this.layerName=layerName;
            this.tableName = tableName;
            this.fieldName = fieldName;
            this.id = recordId;
            this.value = value;
            //错误类型（0：输入的内容超出最大长度；1：输入的整数中包含非法字符；2：输入的数字包含非法字符;3：输入的小数位数超出最大度;4：当前字段不允许为空）。
            this.errorType = errorType;
            this.limit = limit;
        }

        public String getId() {
            return id;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns null for an errorType outside 0 to 4. The limit is appended only when it is 0 or
         * more; for example, type 0 with limit 20 ends with "20", while types 1, 2 and 4 carry -1
         * and get no number.
         */
        public String getMessage() {
            String message=null;
            switch (errorType) {
                case 0:
                    message = "输入的内容超出最大长度" + (limit >= 0 ? limit : "");
                    break;
                case 1:
                    message = "输入的整数中包含非法字符";
                    break;
                case 2:
                    message = "输入的数字包含非法字符";
                    break;
                case 3:
                    message = "输入的小数位数超出最大度" + (limit >= 0 ? limit : "");
                    break;
                case 4:
                    message = "当前字段不允许为空";
                    break;
            }

            return message;
        }

        public String getLayerName() {
            return layerName;
        }

        public String getTableName() {
            return tableName;
        }
    }

    /**
     * The returned int is a bit set read by findInvalidFields: 2 for length, 4 for numeric, 8 for
     * not-empty; 0 means default checks.
     */
    public interface FieldFlagsProvider {
        // 当前要素类表字段是否进行参数验证
        public int getFieldFlags(String tableName, String fieldName);
    }
}
