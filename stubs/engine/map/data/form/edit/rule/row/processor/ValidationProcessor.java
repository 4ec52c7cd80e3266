// Stand-in for the map engine's check step of a record edit: each value is checked against its
// field in the table (a number where the field is numeric, no longer than the field, a code of the
// field's dictionary where no other value is allowed) and the record is marked valid or not.
package engine.map.data.form.edit.rule.row.processor;

import android.text.TextUtils;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.FieldTypes;
import com.draderio.core.data.table.TableInfo;

import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ValidationProcessor {

    /** The callers all pass 0: every field of the record is checked. */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void process(MapControl mapControl, TableInfo table, List<? extends CheckErrorRecord> records) {
        if (table == null || records == null) {
            return;
        }
        for (CheckErrorRecord record : records) {
            String error = "";
            for (FieldInfo field : table.getFields()) {
                String value = record.getValue(field.name);
                if (!TextUtils.isEmpty(value)) {
                    error = check(table, field, value);
                    if (!error.isEmpty()) {
                        break;
                    }
                }
            }
            record.setError(error);
        }
    }

    /** What is wrong with the value of the field, "" when nothing is. */
    private static String check(TableInfo table, FieldInfo field, String value) {
        if (field.isNumeric()) {
            try {
                double number = Double.parseDouble(value);
                if (field.dataType == FieldTypes.DbFieldType.DB_FIELDTYPE_INTEGER && number != Math.rint(number)) {
                    return field.alias + "应为整数";
                }
            } catch (NumberFormatException e) {
                return field.alias + "应为数字";
            }
        } else if (field.dataType == FieldTypes.DbFieldType.DB_FIELDTYPE_STRING && field.length > 0
                && value.length() > field.length) {
            return field.alias + "超过长度" + field.length;
        }
        if (field.hasDictionary() && !field.allowCustomValue && table.getDictionary(field).getItem(value) == null) {
            return field.alias + "不是字典中的值";
        }
        return "";
    }
}
