/*
 * Stand-in for the native half of com.lorvetec.api.spatialdatabase.mzDataSource (Robolectric
 * shadow): a data source handle is the ZdbNative.Database of one .zdb file.
 */
package com.lorvetec.api.natives;

import com.lorvetec.api.spatialdatabase.mzDataSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(mzDataSource.class)
public class ShadowMzDataSource {

    private static ZdbNative.Database db(long handle) {
        return ZdbNative.lookup(handle, ZdbNative.Database.class);
    }

    @Implementation
    protected void mzDataSource_Destory(long _this) {
        ZdbNative.Database database = db(_this);
        if (database != null) {
            ZdbNative.close(database);
        }
    }

    @Implementation
    protected long mzDataSource_GetDataSourceInnerPtr(long _this) {
        return db(_this) == null ? 0 : _this;
    }

    @Implementation
    protected int mzDataSource_GetDatasetCount(long _this) {
        ZdbNative.Database database = db(_this);
        return database == null ? 0 : database.datasets.size();
    }

    @Implementation
    protected void mzDataSource_ReloadDatasets(long _this) {
        ZdbNative.Database database = db(_this);
        if (database != null) {
            ZdbNative.loadDatasets(database);
        }
    }

    @Implementation
    protected void mzDataSource_RollbackTrans(long _this) {
        ZdbNative.Database database = db(_this);
        if (database != null && database.db.inTransaction()) {
            database.db.endTransaction();
        }
    }

    @Implementation
    protected int mzDataSource_Create(long _this) {
        ZdbNative.Database database = db(_this);
        return database != null && database.db.isOpen() ? 1 : 0;
    }

    @Implementation
    protected long mzDataSource_GetDatasetByIndex(long _this, int index) {
        ZdbNative.Database database = db(_this);
        if (database == null || index < 0 || index >= database.datasets.size()) {
            return 0;
        }
        return database.datasets.get(index).handle;
    }

    @Implementation
    protected int mzDataSource_InitialDatasetVector(long _this, long dataset) {
        ZdbNative.Dataset d = ZdbNative.lookup(dataset, ZdbNative.Dataset.class);
        return d != null && d.base == db(_this) ? 1 : 0;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected long mzDataSource_CreateDatasetVector(long _this, long fieldInfos, String name, int geoType, int geoDim,
                                                    int srid, int type) {
        ZdbNative.Database database = db(_this);
        List<ZdbNative.Field> fields = ZdbNative.lookup(fieldInfos, List.class);
        if (database == null || fields == null || name == null || name.isEmpty()) {
            return 0;
        }
        ZdbNative.Dataset dataset = ZdbNative.createDataset(database, fields, name, geoType, geoDim, srid);
        return dataset == null ? 0 : dataset.handle;
    }
}
