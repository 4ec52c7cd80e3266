/*
 * Holds one dataset record: an integer id that stays -1 until set, a geometry, and attribute
 * values kept as text by field name.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzGeometry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 要素: one record of a vector dataset, its id, attribute values and geometry.
 */
public class mzFeature {

    private int featureId = -1;
    private mzGeometry geometry;
    /**
     * A LinkedHashMap keeps fields in the order first set, and setting a field again keeps its
     * place.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void setGeometry(mzGeometry geometry) {
        this.geometry = geometry;
    }

    public mzGeometry getGeometry() {
        return geometry;
    }

    public void setValue(String field, Object value) {
        // Any value is stored as its String.valueOf text: Integer 42 becomes "42". Null stays
        // null, so the field is present but empty.
        values.put(field, value == null ? null : String.valueOf(value));
    }

    public String getValue(String field) {
        return values.get(field);
    }

    Map<String, String> getValues() {
        return values;
    }

    public void setFeatureId(int id) {
        featureId = id;
    }

    public int getFeatureId() {
        return featureId;
    }
}
