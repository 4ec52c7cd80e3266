package com.draderio.mapzone.widget.query;

/**
 * The table of query results: one column a field, each at least COLUMN_WIDTH_DP wide.
 */
public class QueryList {

    public static final int COLUMN_WIDTH_DP = 90;

    /** How many field columns fit across a screen of that width (in dp); at least one. */
    public static int getMaxColumnCount(int screenWidthDp) {
        return Math.max(1, screenWidthDp / COLUMN_WIDTH_DP);
    }
}
