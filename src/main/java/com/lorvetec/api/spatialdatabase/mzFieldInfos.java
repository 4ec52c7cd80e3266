/*
 * Collects native field records in a list that is registered with ZdbNative in the constructor;
 * the handle returned by that call identifies the collection. add appends to that same registered
 * list object.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.natives.ZdbNative;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段信息集合: the field list handed to mzDataSource.createDatasetVector by its handle.
 */
public class mzFieldInfos {

    private final List<ZdbNative.Field> fields;
    private final long handle;

    public mzFieldInfos() {
        this(new ArrayList<>());
    }

    mzFieldInfos(List<ZdbNative.Field> fields) {
        this.fields = fields;
        this.handle = ZdbNative.register(fields);
    }

    public long getHandle() {
        return handle;
    }

    public void add(mzFieldInfo info) {
        fields.add(info.getField());
    }

    public int getCount() {
        return fields.size();
    }

    public mzFieldInfo get(int index) {
        // Returns a new wrapper over the stored record, so its setters change the entry in the
        // list.
        return new mzFieldInfo(fields.get(index));
    }
}
