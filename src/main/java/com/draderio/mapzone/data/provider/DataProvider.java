package com.draderio.mapzone.data.provider;

import com.draderio.core.data.table.QueryResult;

/**
 * SQL access to a project's database. The several names of execute and query are the callers'.
 */
public interface DataProvider {

    String getPath();

    boolean execSql(String sql);

    /** Runs one statement with its values bound to the "?" of sql. */
    boolean execSql(String sql, Object... args);

    /** Runs one INSERT with its values bound; returns the new row id, or -1. */
    long executeInsert(String sql, Object... args);

    boolean execute(String sql);

    boolean executeSql(String sql);

    boolean executeUpdate(String sql);

    QueryResult query(String sql);

    /** Rows of sql with args bound to its "?". */
    QueryResult query(String sql, String[] args);

    /** As query(sql, args), the rows taken as records of the table. */
    QueryResult queryTable(String table, String sql, String[] args);

    QueryResult rawQuery(String sql);

    QueryResult executeQuery(String sql);

    /** Rows of the table, as "select fields from table where filter order by orderBy", filterSql joined by "and". */
    QueryResult query(String table, String filter, String orderBy, String fields, String filterSql);

    void query(CursorCallback callback, String sql);

    void query(QueryCallback callback, String sql);

    void rawQuery(QueryCallback callback, String sql);

    boolean tableExists(String tableName);
}
