/*
 * Wraps Android's SQLiteQueryBuilder only to compose SQL text, then runs that text through
 * rawQuery on the holder it was made from. This lets SQLCipher databases use the platform
 * builder's syntax.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

/**
 * Builds a SELECT from tables, a projection map and WHERE parts, and runs it on the database it
 * came from.
 */
public class SQLiteQueryBuilderHolder {

    private final SQLiteDatabaseHolder db;
    /**
     * Keeps its settings between calls; appendWhere adds to earlier parts and never resets them.
     */
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    public SQLiteQueryBuilderHolder(SQLiteDatabaseHolder db) {
        this.db = db;
    }

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        // A null limit leaves the query without a LIMIT clause.
        return query(projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit) {
        // buildQuery produces only the SQL string; the selection arguments are bound when rawQuery
        // runs it.
        String sql = builder.buildQuery(projection, selection, groupBy, having, sortOrder, limit);
        return db.rawQuery(sql, selectionArgs);
    }
}
