/*
 * Gathers query settings that the reader fetches back through the getters, resolving two defaults
 * on the way out.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzEnvelope;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件: where clause, envelope filter and the fields to read.
 */
public class mzQueryDef {

    private boolean allFields;
    private String where;
    private int spatialRelation;
    private mzEnvelope envelope;
    private final List<String> fields = new ArrayList<>();

    /** 1 reads every field. */
    public void setAllFields(int all) {
        // Any value other than 1 turns all-fields off.
        allFields = all == 1;
    }

    public void setWhereClause(String where) {
        this.where = where;
    }

    /** 1 keeps the features whose geometry meets the envelope. */
    public void setSpatialRelation(int relation) {
        spatialRelation = relation;
    }

    public void setEnvelope(mzEnvelope envelope) {
        this.envelope = envelope;
    }

    public void addField(String field) {
        fields.add(field);
    }

    public boolean isAllFields() {
        // Naming no fields also means all fields, so a query with neither setAllFields(1) nor
        // addField reads every field.
        return allFields || fields.isEmpty();
    }

    public String getWhereClause() {
        return where;
    }

    public mzEnvelope getEnvelope() {
        // The envelope is handed out only when the relation is 1. With any other relation, such as
        // the default 0, this returns null even if an envelope was set.
        return spatialRelation == 1 ? envelope : null;
    }

    public List<String> getFields() {
        return fields;
    }
}
