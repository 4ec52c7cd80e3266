package com.draderio.core.data.type;

/**
 * A field's storage type as the spatial library names it, one a FieldTypes.DbFieldType.
 */
public enum CONST_MzFieldType {
    MZ_FIELD_STRING, MZ_FIELD_INTEGER, MZ_FIELD_DOUBLE, MZ_FIELD_DATE, MZ_FIELD_TIME, MZ_FIELD_DATETIME, MZ_FIELD_BLOB
}
