/*
 * Wraps a native field record and writes each setter straight into it, so wrappers made on the
 * same record see each other's changes.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.natives.ZdbNative;

/**
 * 字段信息: one field of a vector dataset. Type codes: 4 integer, 7 double, 9 blob, other text.
 */
public class mzFieldInfo {

    private final ZdbNative.Field field;

    public mzFieldInfo() {
        // Starts from a fresh field record. The package constructor below wraps a record already
        // held instead, as mzFieldInfos.get does.
        this(new ZdbNative.Field());
    }

    mzFieldInfo(ZdbNative.Field field) {
        this.field = field;
    }

    /**
     * Hands out the wrapped record itself, which mzFieldInfos.add puts into its list.
     */
    ZdbNative.Field getField() {
        return field;
    }

    public void setName(String name) {
        field.name = name;
    }

    public String getName() {
        return field.name;
    }

    public void setAlias(String alias) {
        field.alias = alias;
    }

    public String getAlias() {
        return field.alias;
    }

    public void setLength(int length) {
        field.length = length;
    }

    public void setType(int type) {
        field.type = type;
    }

    public int getType() {
        return field.type;
    }

    public void setPrecision(int precision) {
        field.precision = precision;
    }

    public void setNullable(boolean nullable) {
        field.nullable = nullable;
    }
}
