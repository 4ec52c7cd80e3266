package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.natives.ZdbNative;

import org.locationtech.jts.geom.Envelope;

import java.util.List;

/**
 * 矢量数据集: one feature table of a data source, by its native handle (owned or not, the data source
 * keeps it).
 */
public class mzDatasetVector {

    private final long nativePtr;
    private String unit = "";

    public mzDatasetVector(long handle, boolean owned) {
        this.nativePtr = handle;
    }

    private ZdbNative.Dataset dataset() {
        return ZdbNative.lookup(nativePtr, ZdbNative.Dataset.class);
    }

    public long getHandle() {
        return nativePtr;
    }

    /** The create call's unit: layer creation hands the layer's alias in it, kept as the table's alias name. */
    public void setUnit(String unit) {
        this.unit = unit;
        for (String table : unit == null || unit.isEmpty() ? new String[0] : new String[]{"FL_SYS_DATAREG", "FL_SYS_TABLE"}) {
            dataset().base.db.execSQL("UPDATE " + table + " SET S_TABLEALIASNAME=? WHERE S_TABLENAME=?", new Object[]{unit, getName()});
        }
    }

    public String getUnit() {
        return unit;
    }

    public String getName() {
        return dataset().name;
    }

    public String getTableName() {
        return dataset().name;
    }

    public String getPrimaryKey() {
        return ZdbNative.PRIMARY_KEY;
    }

    public int getSrid() {
        return dataset().srid;
    }

    /** 1 point, 2 multipoint, 3 polyline, 5 polygon. */
    public int getGeometryType() {
        return dataset().geometryType;
    }

    public boolean isOpen() {
        ZdbNative.Dataset d = dataset();
        return d != null && d.base.db.isOpen();
    }

    public boolean open() {
        return isOpen();
    }

    /** The dataset's own field list: a field added to it (a field added to the open layer) is written with the features. */
    public mzFieldInfos getFieldInfos() {
        return new mzFieldInfos(dataset().fields);
    }

    public mzEnvelope getExtent() {
        Envelope e = ZdbNative.extent(dataset());
        mzEnvelope env = new mzEnvelope();
        if (!e.isNull()) {
            env.setMinX(e.getMinX());
            env.setMinY(e.getMinY());
            env.setMaxX(e.getMaxX());
            env.setMaxY(e.getMaxY());
        }
        return env;
    }

    /** The extent read again from the stored features. */
    public mzEnvelope updateExtent() {
        return getExtent();
    }

    private static byte[] wkb(mzFeature feature) {
        mzGeometry geometry = feature.getGeometry();
        return geometry == null ? null : mzConverter.toWkb(geometry);
    }

    /** Adds the feature and returns its new id, or -1; a feature whose id is stored is written over it. */
    public int addFeature(mzFeature feature) {
        if (feature.getFeatureId() >= 0 && getFeature(feature.getFeatureId()) != null) {
            return updateFeature(feature) ? feature.getFeatureId() : -1;
        }
        return ZdbNative.insert(dataset(), feature.getValues(), wkb(feature));
    }

    /** Writes the feature's values and geometry over the record of its id. */
    public boolean updateFeature(mzFeature feature) {
        return ZdbNative.update(dataset(), feature.getFeatureId(), feature.getValues(), wkb(feature));
    }

    public boolean deleteFeature(int id) {
        return ZdbNative.delete(dataset(), id);
    }

    public mzFeature getFeature(int id) {
        List<ZdbNative.Row> rows = ZdbNative.query(dataset(), ZdbNative.PRIMARY_KEY + "=" + id, null, 0);
        return rows.isEmpty() ? null : toFeature(rows.get(0), getSrid());
    }

    public mzFeatureCursor query(mzQueryDef queryDef, double tolerance) {
        mzEnvelope env = queryDef.getEnvelope();
        Envelope box = env == null ? null : new Envelope(env.getMinX(), env.getMaxX(), env.getMinY(), env.getMaxY());
        try {
            return new mzFeatureCursor(ZdbNative.query(dataset(), queryDef.getWhereClause(), box, tolerance), getSrid());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static mzFeature toFeature(ZdbNative.Row row, int srid) {
        mzFeature feature = new mzFeature();
        feature.setFeatureId(row.id);
        for (java.util.Map.Entry<String, String> e : row.values.entrySet()) {
            feature.setValue(e.getKey(), e.getValue());
        }
        if (row.wkb != null) {
            mzGeometry geometry = mzConverter.fromWkb(row.wkb);
            geometry.setSrid(srid);
            feature.setGeometry(geometry);
        }
        return feature;
    }
}
