/*
 * Adapts an SQLCipher database to SQLiteDatabaseHolder by forwarding each call to the wrapped
 * instance with the same arguments and returning its result. Code that reads or writes through the
 * holder never touches the SQLCipher types itself. Only two calls do more than forward:
 * updatePassword maps to the library's changePassword, and getSQLiteQueryBuilder returns a builder
 * bound to this holder.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A database opened through SQLCipher.
 */
public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * The one database this holder serves; every method below acts on it.
     */
    private final SQLiteDatabase db;

    public SQLCipherDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the SQLCipher object itself, for callers that need the library type.
     */
    @Override
    public Object get() {
        return db;
    }

    @Override
    public boolean isOpen() {
        return db.isOpen();
    }

    @Override
    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    @Override
    public void close() {
        db.close();
    }

    @Override
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Query builders from this holder end up here, since they turn their parts into SQL and
        // call rawQuery.
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    @Override
    public boolean inTransaction() {
        return db.inTransaction();
    }

    @Override
    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    /**
     * SQLCipher's changePassword re-keys the open database, so the new password is needed when it
     * is next opened.
     */
    @Override
    public void updatePassword(String password) {
        db.changePassword(password);
    }

    /**
     * A new builder on each call, so tables, projection map and WHERE parts never carry over from
     * an earlier query.
     */
    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        return new SQLiteQueryBuilderHolder(this);
    }
}
