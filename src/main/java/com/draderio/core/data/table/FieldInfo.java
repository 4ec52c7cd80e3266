/*
 * Describes one registered field and keeps its duplicate names in step: setName, setAlias and
 * setDigits each write every copy of one fact, and setDataType derives the form's column type from
 * the registry type. TableInfo fills these objects from the registry rows. save writes the
 * editable facts back through a DataProvider, using the type text that getDataTypeName builds.
 * getValueFormat and the dictionary checks both rest on the domain name found in codeTableWhere.
 */
package com.draderio.core.data.table;

import android.text.TextUtils;

import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.type.CONST_MzFieldType;
import com.draderio.core.data.sys.SysTables;
import com.draderio.core.value.format.ValueFormat;
import com.draderio.mapzone.data.provider.DataProvider;

/**
 * One field of a table as the field registry (SysTables.FIELD_TABLE) holds it. The callers read
 * the same facts under several names: name and fieldName, alias, aliasName and displayName,
 * digits, decimals and decimalDigits.
 */
public class FieldInfo {

    public String tableName = "";
    public String ownerTable = "";
    public String layerName = "";
    /** The form control that edits the field ("fsimgfile" for a photo file name), "" for a plain one. */
    public String controlType = "";
    public String tableId = "";
    public String name = "";
    public String fieldName = "";
    public String alias = "";
    public String aliasName = "";
    public String displayName = "";
    public int fieldId;
    public FieldTypes.DbFieldType dataType = FieldTypes.DbFieldType.DB_FIELDTYPE_STRING;
    public FieldTypes.ColumnType columnType = FieldTypes.ColumnType.FIELD_TYPE_STRING;
    public FieldTypes.ColumnType type = FieldTypes.ColumnType.FIELD_TYPE_STRING;
    /**
     * Length of a string field. With no registry length it stays 50, so such a field saves as
     * VARCHAR(50).
     */
    public int length = 50;
    public int digits;
    public int decimals;
    public int decimalDigits;
    public boolean visible = true;
    public String codeTable = "";
    public String codeTableWhere = "";
    public String dictionaryFormat = "";
    public boolean allowCustomValue = true;
    public String relationGroup = "";
    public int relationIndex;

    public FieldInfo() {
    }

    /**
     * setName must come before setAlias because an empty alias falls back to the name: name "road"
     * with a null alias gives alias, aliasName and displayName "road".
     */
    public FieldInfo(int id, String fieldName, String alias, int decimalDigits) {
        this.fieldId = id;
        setName(fieldName);
        setAlias(alias);
        setDigits(decimalDigits);
    }

    void setName(String value) {
        name = value;
        fieldName = value;
    }

    void setAlias(String value) {
        String text = TextUtils.isEmpty(value) ? name : value;
        alias = text;
        aliasName = text;
        displayName = text;
    }

    void setDigits(int value) {
        digits = value;
        decimals = value;
        decimalDigits = value;
    }

    public void setDataType(FieldTypes.DbFieldType value) {
        dataType = value;
        // type mirrors columnType only while both are written through this method; assigning
        // either public field directly lets them differ.
        columnType = FieldTypes.toColumnType(value);
        type = columnType;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getFieldName() {
        return name;
    }

    /**
     * Reads digits, which agrees with decimals and decimalDigits only while all three are set
     * through setDigits.
     */
    public int getDecimalDigits() {
        return digits;
    }

    /**
     * Picks the constant at the same position as dataType, so both enums must list their types in
     * the same order: DB_FIELDTYPE_DOUBLE, the third, maps to the third constant.
     */
    public CONST_MzFieldType getFieldType() {
        return CONST_MzFieldType.values()[dataType.ordinal()];
    }

    public boolean isNumeric() {
        // Only integer and double count, so a VARCHAR that holds digits is not numeric.
        return dataType == FieldTypes.DbFieldType.DB_FIELDTYPE_INTEGER || dataType == FieldTypes.DbFieldType.DB_FIELDTYPE_DOUBLE;
    }

    /** The dictionary domain this field takes its codes from: the C_DOMAINNAME of its code filter. */
    public String getDictCode() {
        if (TextUtils.isEmpty(codeTableWhere)) {
            return "";
        }
        // Case-sensitive match of C_DOMAINNAME, an optional closing bracket, '=' with any spaces,
        // then one or more quotes; the name runs to the next quote. "[C_DOMAINNAME] = 'landuse'"
        // gives "landuse", and a filter without that shape gives "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("C_DOMAINNAME\\]?\\s*=\\s*'+([^']*)'")
                .matcher(codeTableWhere);
        return m.find() ? m.group(1) : "";
    }

    public boolean hasDictionary() {
        return !TextUtils.isEmpty(getDictCode());
    }

    public boolean usesDictionary() {
        return hasDictionary();
    }

    public String getGroupName() {
        return relationGroup;
    }

    public void setRelationGroup(String group) {
        relationGroup = group;
    }

    public void setRelationIndex(int index) {
        relationIndex = index;
    }

    public String getDataTypeName() {
        switch (dataType) {
            case DB_FIELDTYPE_INTEGER:
                return "INTEGER";
            case DB_FIELDTYPE_DOUBLE:
                return "DOUBLE";
            case DB_FIELDTYPE_DATE:
                return "DATE";
            case DB_FIELDTYPE_TIME:
                return "TIME";
            case DB_FIELDTYPE_DATETIME:
                return "DATETIME";
            case DB_FIELDTYPE_BLOB:
                return "BLOB";
            default:
                // String and any other type land here and carry the length, so a string field of
                // length 20 reads "VARCHAR(20)", which FieldTypes.parse reads back as a string.
                return "VARCHAR(" + length + ")";
        }
    }

    public ValueFormat getValueFormat() {
        // A dictionary wins over the data type: an integer field with a domain still gets a
        // dictionary format, the levelled one when relationIndex is above 0.
        if (hasDictionary()) {
            return relationIndex > 0 ? ValueFormat.UniValueFormatLevelDictionary : ValueFormat.UniValueFormatNoLevelDictionary;
        }
        switch (dataType) {
            case DB_FIELDTYPE_INTEGER:
                return ValueFormat.UniValueFormatInt;
            case DB_FIELDTYPE_DOUBLE:
                return ValueFormat.UniValueFormatDouble;
            case DB_FIELDTYPE_DATE:
                return ValueFormat.UniValueFormatDate;
            case DB_FIELDTYPE_TIME:
                return ValueFormat.UniValueFormatTime;
            case DB_FIELDTYPE_DATETIME:
                return ValueFormat.UniValueFormatDateAndTime;
            default:
                return ValueFormat.UniValueFormatText;
        }
    }

    /** Writes alias, type, length, digits, dictionary filter and relation back to the field registry. */
    public boolean save(DataProvider provider) {
        // The field screen sets name, alias and digits alone; their other names follow them.
        setName(name);
        setAlias(alias);
        setDigits(digits);
        // The row is matched by table id, or by table name when the id is empty, and by field
        // name, all ignoring case. The name is only the key here and is never written. The result
        // is what execSql reports.
        return provider.execSql("UPDATE " + SysTables.FIELD_TABLE + " SET S_FIELDALIASNAME=?,S_DATATYPE=?,I_LENGTH=?,"
                        + "I_DECIMALDIGITS=?,S_CODETABLEWHERE=?,S_RELATIONGROUP=?,I_RELATIONINDEX=? "
                        + "WHERE UPPER(S_TABLEID)=UPPER(?) AND UPPER(S_FIELDNAME)=UPPER(?)",
                alias, getDataTypeName(), length, digits, codeTableWhere, relationGroup, relationIndex,
                TextUtils.isEmpty(tableId) ? tableName : tableId, name);
    }

    public static String getTypeDisplayName(FieldTypes.DbFieldType type) {
        switch (type) {
            case DB_FIELDTYPE_INTEGER:
                return "整型";
            case DB_FIELDTYPE_DOUBLE:
                return "浮点型";
            case DB_FIELDTYPE_DATE:
                return "日期";
            case DB_FIELDTYPE_TIME:
                return "时间";
            case DB_FIELDTYPE_DATETIME:
                return "日期时间";
            case DB_FIELDTYPE_BLOB:
                return "二进制";
            default:
                // Every type without its own case, the string type included, gets the string
                // label.
                return "字符串";
        }
    }

    /** An item as a list shows it: mode 1 the name, mode 2 the code, otherwise "code-name". */
    public static String getDisplayText(int mode, DictionaryItem item) {
        if (mode == 1) {
            return item.name;
        } else if (mode == 2) {
            return item.code;
        }
        return item.code + "-" + item.name;
    }

    @Override
    public String toString() {
        // The alias, which setAlias fills from the name when it is empty.
        return alias;
    }

    /** Whether the form may leave the field empty (the registry's S_ALLOWNULL, "否" for no). */
    public boolean allowNull = true;
}
