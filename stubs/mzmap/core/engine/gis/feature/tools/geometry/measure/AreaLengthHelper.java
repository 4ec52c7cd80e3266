// Stand-in for the map engine's area and length helper: a record's geometry (its own, or its
// feature's in the table's layer) measured in the units of the layer's area and length settings,
// rounded to the fields' decimals, and written to those fields.
package mzmap.core.engine.gis.feature.tools.geometry.measure;

import android.text.TextUtils;

import com.draderio.base.data.field.FieldSetting;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.FieldTypes;
import com.draderio.core.data.table.TableInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class AreaLengthHelper {

    /** Square metres or metres in one unit of a setting. */
    private static double unitSize(String unit) {
        switch (unit == null ? "" : unit) {
            case "亩":
                return 10000.0 / 15;
            case "公顷":
                return 10000;
            case "平方公里":
                return 1000000;
            case "公里":
            case "千米":
                return 1000;
            default:
                return 1;
        }
    }

    /** Rounded to the field's decimals (two where a decimal field gives none, none for an integer field). */
    private static String format(TableInfo table, String fieldName, double value) {
        FieldInfo field = table.getField(fieldName);
        int digits = field == null || field.getDecimalDigits() <= 0 ? 2 : field.getDecimalDigits();
        if (field != null && field.dataType == FieldTypes.DbFieldType.DB_FIELDTYPE_INTEGER) {
            digits = 0;
        }
        return new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * {length field, length unit, length, area field, area unit, area}; a field left empty where the
     * layer sets none, and the values empty when the record has no geometry.
     */
    public static String[] calculate(TableInfo table, CheckErrorRecord record) {
        FieldSetting length = table.getLayerFieldSet().getLengthField();
        FieldSetting area = table.getLayerFieldSet().getAreaField();
        String[] values = {length.getFieldName(), length.getUnit(), "", area.getFieldName(), area.getUnit(), ""};
        Object geometry = record.getGeometry();
        if (geometry == null && table.getLayer() != null && !TextUtils.isEmpty(record.getId())) {
            geometry = table.getLayer().loadFeatureGeometry(record.getId());
        }
        if (geometry instanceof Geometry2) {
            if (length.isValid()) {
                values[2] = format(table, values[0], ((Geometry2) geometry).getLength() / unitSize(values[1]));
            }
            if (area.isValid()) {
                values[5] = format(table, values[3], ((Geometry2) geometry).getArea() / unitSize(values[4]));
            }
        }
        return values;
    }

    /** Writes the length and area that calculate gave to their fields. */
    public static void apply(CheckErrorRecord record, String[] values) {
        if (!TextUtils.isEmpty(values[0]) && !TextUtils.isEmpty(values[2])) {
            record.setValue(values[0], values[2]);
        }
        if (!TextUtils.isEmpty(values[3]) && !TextUtils.isEmpty(values[5])) {
            record.setValue(values[3], values[5]);
        }
    }
}
