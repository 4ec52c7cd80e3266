package com.draderio.mapzone.widget.query;

import java.io.Serializable;

/**
 * What a query list shows: a page of a table's records.
 */
public class QueryWidget {

    /**
     * The query of one result list: the table (id and name), the fields shown, the filter and the
     * order, the page (offset and size) and how many records match in all.
     */
    public static class QueryBean implements Serializable {
        public String tableId = "";
        public String tableName = "";
        public String fields = "*";
        public String filter = "";
        public String orderBy = "";
        public int offset;
        public int pageSize = 20;
        public int count;
    }
}
