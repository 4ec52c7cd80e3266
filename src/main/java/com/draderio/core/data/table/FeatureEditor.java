package com.draderio.core.data.table;

/**
 * Writes the records of a table that has a map layer, with their geometry.
 */
public interface FeatureEditor {

    /** Inserts a row without pk_uid, updates one with it; returns the record's id. */
    String save(DataRow row);

    boolean modifyFeature(DataRow row);

    boolean deleteFeature(DataRow row);

    /** The geometry stored for the record, as the map engine's geometry. */
    Object loadFeatureGeometry(String uid);
}
