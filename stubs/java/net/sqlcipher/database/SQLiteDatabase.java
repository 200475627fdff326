// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. The served library's
// native code cannot load here, so every call is handed on to android.database.sqlite, which runs
// real SQLite under Robolectric. Keys are taken but cannot encrypt: files stay plain SQLite, and
// any key opens them. Android's SQLite errors come out as SQLCipher's exceptions.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    public static final int CONFLICT_ROLLBACK = android.database.sqlite.SQLiteDatabase.CONFLICT_ROLLBACK;
    public static final int CONFLICT_ABORT = android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT;
    public static final int CONFLICT_FAIL = android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;

    /**
     * Makes the cursors of a database. The code here always passes null, for the default cursor.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private String key;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String key) {
        this.db = db;
        this.key = key;
    }

    /**
     * Loads SQLCipher's native libraries. The stand-in has none to load.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * An in-memory database, gone when closed.
     */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        try {
            // The factory argument is dropped here and in openDatabase. Cursors always come from
            // Android's default and are wrapped in SQLiteCursor, where SQLCipher would build them
            // with a non-null factory.
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null), password);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Opens the database file at path with the given flags, running the hook's preKey before and
     * its postKey after the key is applied.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags), password);
        } catch (RuntimeException e) {
            throw translate(e);
        }
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, null);
    }

    /**
     * Android's SQLite errors as the matching SQLCipher exceptions; anything else unchanged.
     */
    static RuntimeException translate(RuntimeException e) {
        // Only these four types come out. Other Android subclasses, such as a constraint failure,
        // become a plain SQLiteException here, where SQLCipher throws its own narrower types such
        // as SQLiteConstraintException.
        if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
            return new SQLiteDatabaseCorruptException(e.getMessage(), e);
        }
        if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            return new SQLiteDiskIOException(e.getMessage(), e);
        }
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        if (e instanceof android.database.SQLException) {
            return new SQLException(e.getMessage(), e);
        }
        return e;
    }

    /**
     * Re-keys the database. Nothing is encrypted here, so only the key is kept.
     */
    public void changePassword(String password) {
        if (!isOpen()) {
            throw new IllegalStateException("database not open");
        }
        key = password;
    }

    public void execSQL(String sql) throws SQLException {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            db.execSQL(sql, bindArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return new SQLiteCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * The new row's id, or -1 when the insert failed.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        try {
            return db.replace(table, nullColumnHack, initialValues);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        try {
            return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    /**
     * Lets another thread waiting for the database in, ending and beginning the transaction
     * again; true if one did.
     */
    public boolean yieldIfContendedSafely() {
        try {
            return db.yieldIfContendedSafely();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        try {
            return db.getVersion();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void setVersion(int version) {
        try {
            db.setVersion(version);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
