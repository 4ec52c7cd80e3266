package com.draderio.mapzone.widget.query;

/**
 * The list of query results as a click on one of its records reaches the map screen.
 */
public class QueryResultView {

    /** The query of the list the record was clicked in, which the record screen pages through. */
    public static class Callback extends QueryWidget.QueryBean {
    }
}
