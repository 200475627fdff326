package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

/**
 * Opens and manages an encrypted app or event database file.
 */
@Deprecated
public abstract class DatabaseHelper {

    private static final String TAG = "DatabaseHelper";

    private SQLiteDatabaseHolder writableDatabase;
    private boolean isLoading = false;
    private boolean databaseExists = false;
    private String name;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int newVersion;
    /**
     * Full path of the app database file.
     */
    public static final String APP_DB_FULL_PATH = String.format("%s/%s", getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3");

    /**
     * Create a helper object to create, open, and/or manage a database.
     * If a name is given, the database file is created from the bundled copy when missing.
     *
     * @param context to use to open or create the database
     * @param name of the database file
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the stored version differs,
     *   {@link #onUpgrade} will be used to upgrade the database
     * @throws IllegalArgumentException if version < 1
     */
    @SuppressWarnings("ConstantConditions")
    public DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version)
            throws IllegalStateException {
        // Checked before any field is set, so an invalid version never reaches init or loads the
        // cipher libraries.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        this.name = name;
        this.cursorFactory = factory;
        this.newVersion = version;

        // Runs from the constructor, so subclass overrides such as getDBContextType and
        // getEventOid are called before subclass fields are initialised.
        init(context);
    }

    /**
     * Create a helper object to create, open, and/or manage a database with default database version.
     *
     * @param context to use to open or create the database
     * @param name of the database file
     */
    public DatabaseHelper(final Context context, final String name) {
        // Default schema version used by the two-argument constructor; stored files with a
        // different version are passed to onUpgrade.
        this(context, name, null, 118);
    }

    protected void init(final Context context) {
        // Enable support for SQLCipher, required for encryption
        new CipherHelper().loadLibs(context);

        // Only named databases are backed by a file
        if(!StringUtility.isNullOrEmpty(name)) {
            ensureDatabaseExists();
        }
    }

    /**
     * @return the name of this database
     */
    public abstract String getDBName();

    public static String getAbsoluteDatabaseStoragePath() {
        return ApplicationDelegate.getContext().getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getOldDatabasePath() {
        return String.format("%s/%s", getAbsoluteStoragePathPrefix(), "databases");
    }

    protected static String getAbsoluteStoragePathPrefix() {
        String prefix = null;
        if (FileManager.getInstance().getExternalStorageAvailable()) {
            prefix = FileManager.getAppSDCardRoot();
        } else {
            prefix = FileManager.getAppInternalStorageRoot();
        }
        return prefix;
    }

    /**
     * An event database lives at <databases>/<oid>/<oid>.sqlite3; a null oid gives a null path,
     * which callers treat as "no database".
     */
    public static String getEventDBFullPathForOid(final String oid) {
        if(oid == null) {
            return null;
        }
        return String.format("%s/%s/%s.sqlite3", getAbsoluteDatabaseStoragePath(), oid, oid);
    }

    public static String getEventDBDirForOid(final String oid) {
        if(oid == null) {
            return null;
        }
        return String.format("%s/%s", getAbsoluteDatabaseStoragePath(), oid);
    }

    /**
     * Make sure database and schema are initialized
     */
    public synchronized void ensureDatabaseExists() {
        // After one successful check this becomes a no-op; a failed check is retried on the next
        // call.
        if (!databaseExists) {
            // Short-circuit: the schema is only inspected once the file exists or has been copied.
            databaseExists = createDatabase() && validateSchemaExists();
        }
    }

    /**
     * Verifies the schema is not empty.  If it is,
     * delete the DB file so it can be re-created.
     * @return false if schema does not exist!
     */
    private boolean validateSchemaExists() {
        SQLiteDatabaseHolder db = null;
        Cursor cursor = null;
        try {
            boolean isNonEmptySchema = false;
            db = this.getWritableDatabase();
            if (db == null) {
                return isNonEmptySchema;
            }

            cursor = db.rawQuery("select * from sqlite_master", null);

            // An empty sqlite_master means the file holds no tables. The file is deleted so the
            // next createDatabase copies a fresh one in; this call still returns false.
            if (cursor != null && cursor.getCount() == 0) {
                CCLogger.error(TAG, "validateSchemaExists: ", "schema is empty!");
                // database file is invalid, delete and re-create
                cursor.close();
                String dbname = getFullDBPath();
                if (dbname == null) {
                    return isNonEmptySchema;
                }
                // The handle is still open at this point and is closed in finally after the
                // delete.
                new File(dbname).delete();
            } else if (cursor != null && cursor.getCount() > 0) {
                isNonEmptySchema = true;
            }
            return isNonEmptySchema;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Copies the bundled database into place if the database file doesn't exist yet.
     */

    public boolean createDatabase() {
        boolean exists = checkDatabase();
        if(!exists){
            //By default, creating the database by copying the asset file
            exists = copyDatabase();
            if (!exists) {
                CCLogger.error(TAG, "createDatabase", "writableDatabase does not exist after copy");
            }
        }
        return exists;
    }

    public static boolean databaseFileExists(final String oid) {
        String fullDBPath = getEventDBFullPathForOid(oid);
        if(fullDBPath == null) {
            return false;
        }
        return new File(fullDBPath).exists();
    }

    /**
     * Checks if the database file exists.
     * @return true if it exists, false if it doesn't
     */
    protected boolean checkDatabase() {

        try {
            String filePath = getFullDBPath();
            if (TextUtils.isEmpty(filePath)) {
                return false;
            }

            File checkFile = new File(filePath);
            return checkFile.exists();

        } catch (SQLiteException e) {
            //if the database doesn't exist yet, will give an error
            CCLogger.error(TAG, "checkDatabase", "database doesn't exist yet", e);
            return false;
        }
    }

    protected String getFullDBPath() {
        String absPath = null;
        // Any context other than APP is treated as an event database; with the default getEventOid
        // this yields null.
        if(getDBContextType() == DBContextType.APP) {
            absPath = APP_DB_FULL_PATH;
        } else {
            absPath = getEventDBFullPathForOid(getEventOid());
        }
        return absPath;
    }

    /**
     * get the event oid.  This is only for events databases
     * @return
     */
    protected String getEventOid() {
        return null;
    }

    public abstract DBContextType getDBContextType();

    protected synchronized boolean copyDatabase() {

        boolean copySucceeded = false;
        String dbPath = null;

        // close() throws while isLoading is set, so the flag is cleared around the call and then
        // put back.
        try {
            //Switch loading context around close().
            boolean loading = isLoading;
            isLoading = false;
            close();
            isLoading = loading;

            if(getDBContextType() == DBContextType.APP) {
                File binDir = getDatabaseFileDirectory();
                File destFile = new File(binDir, "tumbleweed.sqlite3");
                destFile.createNewFile();

                FileManager.copyFromBundle("databases/tumbleweed.sqlite3",
                        DatabaseHelper.getAbsoluteDatabaseStoragePath() + "/tumbleweed.sqlite3");
                dbPath = APP_DB_FULL_PATH;
            } else {

                String fullDBPath = getEventDBFullPathForOid(getEventOid());
                if(fullDBPath == null) {
                    return copySucceeded; // which is false at this point
                }

                //Database compressed in main bundle
                String absoluteZippedDBPath = StorageManager.getEventDBSourceName(getEventOid());
                String targetDatabaseFileName = StorageManager.getEventDBName();

                dbPath = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                                absoluteZippedDBPath, FileManager.getEventAssetAbsolutePath(), targetDatabaseFileName);
            }

            // In the app branch dbPath is always set, so success here only reflects whether the
            // event unzip produced a path.
            copySucceeded = dbPath != null;

            if (!copySucceeded) {
                CCLogger.error(TAG, ":copyDatabase failed");
            }
            //Reopen and get writable database to initialize database state
            getWritableDatabase();
        }  catch (IOException e) {
            CCLogger.error(TAG, "copyDatabase",
                    ":copyDatabase copy failed - "
                    + e.getCause() + ", " + e.getMessage() + " (" + e.getClass() + ")", e);

            // Stores the failure on the instance instead of throwing it; copySucceeded stays
            // false.
            this.e = e;
        }

        return copySucceeded;
    }

    Exception e;
    private File getDatabaseFileDirectory() {
        return ApplicationDelegate.getContext().getDir("databases", Context.MODE_PRIVATE);
    }

    /**
     * Get a writable database.
     * This method will create or upgrade an existing database if needed.
     * @return writableDatabase object, or null if the database can not be opened
     */
    synchronized SQLiteDatabaseHolder getWritableDatabase() {
        SQLiteDatabaseHolder db;
        // Reuses the cached handle only while it still wraps an open, writable database; a closed
        // or read-only one falls through and is reopened.
        if (writableDatabase != null && writableDatabase.get() != null && writableDatabase.isOpen() && !writableDatabase.isReadOnly()) {
            return writableDatabase; // The database is already opened for business.
        }
        boolean isMigrationNeeded = false;
        // The stored key is tried first; an empty or null key skips straight to the legacy key.
        String password = getDatabasePassword();
        if (!TextUtils.isEmpty(password)) {
            if ((db = openWritableDatabase(password)) != null) {
                return db;
            }
        }
        //Get db with legacy key since it's possible that it was unable to open
        //with the generated key.
        if ((db = openWritableDatabase(getLegacyDatabasePassword())) != null) {
            isMigrationNeeded = true;
        } else {
            CCLogger.warn(String.format("Couldn't open DB with key, trying to open DB as unencrypted for db = %s", getDBName()));
            CCLogger.error(TAG, "getWritableDatabase", "Can not open DB with legacy and generated keys.");
            // Last resort: an empty password. The result may still be null if this open fails too.
            db = openWritableDatabase("");
        }
        // Migration only runs when the legacy key opened the file, so db is non-null here.
        if (isMigrationNeeded) {
            //Generating the password for databases that don't have a stored key
            if (TextUtils.isEmpty(password)) {
                String newPassword = generateRandomDatabasePassword();
                // If the new key cannot be saved, the database stays on the legacy key, so the
                // next open can still find a key that works.
                if (!setDatabasePassword(newPassword)) {
                    return db;
                }
                password = newPassword;
            }
            db.updatePassword(password);
        }
        return db;
    }

    /**
     * Open the database file with the given password for reading and writing.
     * When the file is opened, it becomes the current database and
     * {@link #onUpgrade} is called if its version differs.
     */
    public synchronized SQLiteDatabaseHolder openWritableDatabase(String password) {
        if (password == null) {
            return null;
        }

        // isLoading is set only for the duration of an open, so a nested open or a close() from
        // inside it is rejected rather than left half-initialised.
        if (isLoading) {
            CCLogger.error(TAG, "getWritableDatabase",
                    "Error - getWritableDatabase called recursively. Throwing IllegalStateException. ");
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;

        SQLiteDatabase db = null;
        String absoluteDatabasePath = null;
        try {
            isLoading = true;
            // With no name, a database is created with no file; otherwise a file must already
            // exist at the path or nothing is opened and null is returned.
            if (name == null) {
                db = SQLiteDatabase.create(cursorFactory, password);
            } else {
                if(getDBContextType() == DBContextType.APP) {
                    absoluteDatabasePath = APP_DB_FULL_PATH;
                } else {
                    absoluteDatabasePath = getEventDBFullPathForOid(getEventOid());
                }


                if (absoluteDatabasePath != null && new File(absoluteDatabasePath).exists()) {
                    final int openFlags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;

                    // Use a low KDF iteration count when keying the cipher db
                    SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                        public void preKey(SQLiteDatabase sqLiteDatabase) {
                            String sqlCipherExecSQL = "PRAGMA cipher_default_kdf_iter = 4000;";
                            sqLiteDatabase.execSQL(sqlCipherExecSQL);
                        }
                        public void postKey(SQLiteDatabase sqLiteDatabase) {
                            // Do nothing
                        }
                    };
                    db = SQLiteDatabase.openDatabase(absoluteDatabasePath, password, cursorFactory, openFlags, hook);
                    success = db != null;
                }
            }

        } catch (SQLException e) {
            if (e instanceof SQLiteDatabaseCorruptException) {
                CCLogger.error(TAG, "getWritableDatabase", "database corrupt!", e);
            } else {
                CCLogger.error(TAG, "getWritableDatabase", String.format("Couldn't get a writableDatabase. Bad encryption key? path = %s. Error message = %s",
                        absoluteDatabasePath,
                        e.getLocalizedMessage()), e);
            }
            // Open failures, including a wrong key, return null so the caller can try the next
            // password.
            return null;
        } finally {
            // Cleared on every path, including the early return above, so later opens are not
            // blocked.
            isLoading = false;
        }

        if (success) {
            // The previous handle is closed before being replaced, so each successful open leaves
            // only one open database.
            if (writableDatabase != null) {
                SQLiteDatabase toCheck = (SQLiteDatabase)writableDatabase.get();
                if (toCheck != null) {
                    toCheck.close();
                }
            }
            writableDatabase = new SQLCipherDatabase(db);
        } else if (db != null) {
            db.close();
            db = null;
        }

        // check if the database version has been bumped
        if (db != null) {
            int currDbVersion = db.getVersion();
            if (currDbVersion != newVersion) {
                try {
                    db.beginTransaction();
                    // The handle passed in is the newly wrapped one, which matches db whenever db
                    // is non-null here.
                    onUpgrade(writableDatabase, currDbVersion, newVersion);
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }

            }
        }
        return writableDatabase;
    }

    /**
     * Called when the database needs to be upgraded.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        // override in descendant
    }

    abstract String getDatabasePassword();

    abstract boolean setDatabasePassword(String password);

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        if (isLoading) {
            throw new IllegalStateException("Closed during initialization");
        }

        if (writableDatabase != null) {
            SQLiteDatabase db = (SQLiteDatabase)writableDatabase.get();
            if (db != null && db.isOpen()) {
                db.close();
            }
            writableDatabase = null;
        }
    }

    /**
     * Conditionally copy values from Cursor to ContentValues, if columns exist
     * in Cursor.
     * This guards against issues caused by upgrades where older versions
     * of dbs have different columns.
     * @param cursor
     * @param values
     * @param columnNames
     */
    public static void copySparseContents(Cursor cursor, ContentValues values, String... columnNames) {
        for(String col : columnNames) {
            int columnIndex = cursor.getColumnIndex(col);
            // A negative index means the column is absent, which is the case for older schemas;
            // such columns are left out of values.
            if (columnIndex >= 0) {
                values.put(col, cursor.getString(columnIndex));
            }
        }
    }

    public static String getLegacyDatabasePassword() {
        return StringUtility.convertBase64String("YzYwMjQyYzYzOTQ5YzQ3ZDJjMzFjM2M1NjczZDFiMDQzN2Y1N2ExYjI3ODE3MzMyYmYwNWI0YTI2OGJjZDBjNgo");
    }

    public static String generateRandomDatabasePassword() {
        try {
            SecureRandom secureRandom = new SecureRandom();
            // 32 random bytes give 44 Base64 characters, and the first 30 are kept. Base64.DEFAULT
            // adds a trailing newline, which this cut removes.
            byte[] salt = new byte[32];
            secureRandom.nextBytes(salt);
            String saltString = Base64.encodeToString(salt, Base64.DEFAULT);
            return saltString.substring(0, 30);
        } catch (Exception e) {
            CCLogger.error(TAG, "generateRandomDatabasePassword", "failed to generate random password", e);
            return null;
        }
    }
}
