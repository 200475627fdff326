package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One open database, whatever library opened it. The code reads and writes the app, event, scans
 * and game databases through this, so it does not depend on the SQLCipher classes directly.
 */
public interface SQLiteDatabaseHolder {

    /**
     * @return the database object this holder wraps (may be null)
     */
    Object get();

    boolean isOpen();

    boolean isReadOnly();

    void close();

    void execSQL(String sql);

    /**
     * Each "?" in sql is bound to the next selectionArgs value, in order.
     */
    Cursor rawQuery(String sql, String[] selectionArgs);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy, String limit);

    Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy, String limit);

    long insert(String table, String nullColumnHack, ContentValues values);

    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String table, String whereClause, String[] whereArgs);

    /**
     * Every beginTransaction needs an endTransaction. The work is kept only if
     * setTransactionSuccessful was called in between; otherwise it is rolled back.
     */
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    boolean inTransaction();

    boolean yieldIfContendedSafely();

    /**
     * Re-keys the database with the given password.
     */
    void updatePassword(String password);

    /**
     * @return a query builder that runs its queries on this database
     */
    SQLiteQueryBuilderHolder getSQLiteQueryBuilder();
}
