// Stand-in for the map engine's selected feature: its layer, its id and, once loaded, its record.
package app.map.data;

import app.map.layer.BaseLayer;

public class FeatureRecord {
    private final BaseLayer layer;
    private final String id;
    private Object record;

    public FeatureRecord(BaseLayer layer, String id) {
        this.layer = layer;
        this.id = id;
    }

    public BaseLayer getLayer() {
        return layer;
    }

    public String getId() {
        return id;
    }

    public String getLayerName() {
        return layer == null ? null : layer.getLayerName();
    }

    public void setRecord(Object record) {
        this.record = record;
    }

    /** The attribute record of the feature: the one set, else the one its layer loads by id. */
    @SuppressWarnings("unchecked")
    public <T> T getRecord() {
        if (record == null && layer != null) record = layer.loadRecord(id);
        return (T) record;
    }

    /** The feature's geometry, as its record holds it; null when the record has none. */
    public geo.mobile.map.sdk.core.data.geometry.Geometry2 getGeometry() {
        Object row = getRecord();
        return row instanceof com.draderio.core.data.table.DataRow
                ? (geo.mobile.map.sdk.core.data.geometry.Geometry2) ((com.draderio.core.data.table.DataRow) row).getGeometry() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureRecord && ((FeatureRecord) o).layer == layer
                && java.util.Objects.equals(((FeatureRecord) o).id, id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }
}
