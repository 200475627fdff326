// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: opens (creating
// when missing) the named database in the app's database folder through the stand-in
// SQLiteDatabase, and runs onCreate / onUpgrade in a transaction when the stored version differs.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;
    private SQLiteDatabase database;
    private boolean isInitializing = false;

    /**
     * SQLCipher's own helper also has constructors that take a SQLiteDatabaseHook and pass it on
     * when the database opens. This stub has no such constructor, so no preKey or postKey hook
     * ever runs.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    /**
     * The open database, keyed with password; opened, created or upgraded first when needed.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        if (isInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        SQLiteDatabase db = null;
        boolean success = false;
        try {
            isInitializing = true;
            if (name == null) {
                db = SQLiteDatabase.create(factory, password);
            } else {
                File path = context.getDatabasePath(name);
                File dir = path.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                db = SQLiteDatabase.openOrCreateDatabase(path.getPath(), password, factory);
            }

            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else if (version > newVersion) {
                        onDowngrade(db, version, newVersion);
                    } else {
                        onUpgrade(db, version, newVersion);
                    }
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            success = true;
            return db;
        } finally {
            isInitializing = false;
            if (success) {
                if (database != null && database != db) {
                    database.close();
                }
                database = db;
            } else if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same as {@link #getWritableDatabase(String)}: the stand-in has no read-only mode to fall
     * back to.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (isInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * A stored version newer than this helper's cannot be handled.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
