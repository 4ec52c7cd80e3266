package com.draderio.mapzone.widget.query;

/**
 * A query handed from one screen to another in an intent.
 */
public class QueryDefinition {

    /** The query of a result list, as the list screens receive it. */
    public static class QueryBean extends QueryWidget.QueryBean {
    }
}
