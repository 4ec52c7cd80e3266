/*
 * Holds the two parallel type enums and the conversions into them. parse turns registry type text
 * into a DbFieldType, and toColumnType maps that onto the ColumnType of the same meaning. Both
 * enums list their types in the same order.
 */
package com.draderio.core.data.table;

/**
 * Field types: DbFieldType as the field registry names them, ColumnType as the forms read them.
 */
public class FieldTypes {

    public enum DbFieldType {
        DB_FIELDTYPE_STRING, DB_FIELDTYPE_INTEGER, DB_FIELDTYPE_DOUBLE, DB_FIELDTYPE_DATE, DB_FIELDTYPE_TIME,
        DB_FIELDTYPE_DATETIME, DB_FIELDTYPE_BLOB
    }

    public enum ColumnType {
        FIELD_TYPE_STRING, FIELD_TYPE_INTEGER, FIELD_TYPE_DOUBLE, FIELD_TYPE_DATE, FIELD_TYPE_TIME,
        FIELD_TYPE_DATE_AND_TIME, FIELD_TYPE_BLOB
    }

    /** The registry's S_DATATYPE text ("INTEGER", "VARCHAR(50)", "DOUBLE", "DATE" ...) as a type. */
    public static DbFieldType parse(String sqlType) {
        String t = sqlType == null ? "" : sqlType.trim().toUpperCase();
        // The text is trimmed and upper-cased first, so " integer " counts as an integer. SMALLINT
        // and BIGINT match only exactly, and null or unknown text becomes a string.
        if (t.startsWith("INT") || t.equals("SMALLINT") || t.equals("BIGINT")) {
            return DbFieldType.DB_FIELDTYPE_INTEGER;
        } else if (t.startsWith("DOUBLE") || t.startsWith("REAL") || t.startsWith("FLOAT") || t.startsWith("NUMERIC")
                || t.startsWith("DECIMAL")) {
            return DbFieldType.DB_FIELDTYPE_DOUBLE;
        } else if (t.startsWith("DATETIME") || t.startsWith("TIMESTAMP")) {
            return DbFieldType.DB_FIELDTYPE_DATETIME;
        } else if (t.startsWith("DATE")) {
            return DbFieldType.DB_FIELDTYPE_DATE;
        } else if (t.startsWith("TIME")) {
            return DbFieldType.DB_FIELDTYPE_TIME;
        } else if (t.startsWith("BLOB")) {
            return DbFieldType.DB_FIELDTYPE_BLOB;
        }
        return DbFieldType.DB_FIELDTYPE_STRING;
    }

    public static ColumnType toColumnType(DbFieldType type) {
        // Each registry type maps to exactly one column type; DATETIME becomes
        // FIELD_TYPE_DATE_AND_TIME.
        switch (type) {
            case DB_FIELDTYPE_INTEGER:
                return ColumnType.FIELD_TYPE_INTEGER;
            case DB_FIELDTYPE_DOUBLE:
                return ColumnType.FIELD_TYPE_DOUBLE;
            case DB_FIELDTYPE_DATE:
                return ColumnType.FIELD_TYPE_DATE;
            case DB_FIELDTYPE_TIME:
                return ColumnType.FIELD_TYPE_TIME;
            case DB_FIELDTYPE_DATETIME:
                return ColumnType.FIELD_TYPE_DATE_AND_TIME;
            case DB_FIELDTYPE_BLOB:
                return ColumnType.FIELD_TYPE_BLOB;
            default:
                return ColumnType.FIELD_TYPE_STRING;
        }
    }
}
