/*
 * Carries one query's envelope, filter, tolerance and comma-separated field names; LayerImpl.query
 * reads all four.
 */
package workspace.model;

import app.map.geometry.Envelope;

public class QueryRequest {

    private Envelope geometry;
    private String whereClause = "";
    private double tolerance = -1;
    private String fieldNames = "";

    public QueryRequest(String where, String fields, Envelope geom, double tolerance) {
        this.fieldNames = fields;
        this.geometry = geom;
        this.tolerance = tolerance;
        this.whereClause = where;
    }

    public void setWhereClause(String where) {
        this.whereClause = where;
    }

    /**
     * Returns null for a null or empty name string, otherwise splits on commas: "A,B" gives
     * ["A","B"].
     */
    public String[] getFields() {
        String[] fields = null;
        if (fieldNames != null && !fieldNames.isEmpty()) {
            fields = fieldNames.split(",");
        }

        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public double getTolerance() {
        return tolerance;
    }

    public String getFieldNames() {
        return fieldNames;
    }

    public Envelope getGeometry() {
        return geometry;
    }

    @Override
    public QueryRequest clone() {
        // The copy shares the same Envelope object rather than copying it.
        return new QueryRequest(whereClause, fieldNames, geometry, tolerance);
    }
}
