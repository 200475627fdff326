/*
 * Migrates one event database by comparing numbered SQL asset scripts with the version stored in a
 * migration table and running the newer scripts. The static migrate entry first copies the
 * database file to a ".copy" backup. It then gets the script list from getMigrationScriptsToRun
 * and passes each script to runMigration in list order, stopping at the first failure. On failure
 * it deletes the original file and renames the backup into its place; on success it deletes the
 * backup. The context is held weakly, so listing and running report errors once it is gone.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import de.greenrobot.dao.DbUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;

public class EventDatabaseMigrationUtility {
    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    /**
     * Held weakly: getMigrationScriptsToRun and runMigration check it on every call and give up if
     * it has been collected.
     */
    private WeakReference<Context> contextRef;

    private SQLiteDatabaseHolder db;
    private MigrationSpec spec;

    /**
     * A null holder throws IllegalStateException, which migrate catches. A null spec falls back to
     * EventSchemaSpec, which uses the "schema_migrations" table and the "migrations" asset folder.
     */
    public EventDatabaseMigrationUtility(Context context, SQLiteDatabaseHolder db, MigrationSpec spec) {
        contextRef = new WeakReference<>(context);
        this.db = db;
        if (this.db == null) {
            throw new IllegalStateException("database cannot be null while migrating");
        }
        if (spec == null) {
            this.spec = new MigrationSpec.EventSchemaSpec();
        } else {
            this.spec = spec;
        }
    }

    /**
     * Opens the event's writable database through StorageManager. A null result reaches the null
     * check above and throws.
     */
    public EventDatabaseMigrationUtility(Context context, String eventOid, MigrationSpec spec) {
        this(context,
                StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb(eventOid)), spec);
    }

    /**
     * Returns null on any failure and an empty list when nothing is newer, so callers can tell the
     * two apart. Example: with a stored version of 4, "0000000005_a.sql" is returned and
     * "0000000004_b.sql" is skipped.
     */
    public List<String> getMigrationScriptsToRun() {
        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - context was destroyed");
            return null;
        }

        String[] migrationPaths = spec.getMigrations(context);
        try {
            // A database without the migration table counts as never migrated, so every listed
            // script is returned.
            if (!schemaMigrationsTableExists()) {
                return Arrays.asList(migrationPaths);
            } else {
                int version = getSchemaVersion();
                // A table that exists but has no row gives -1, which is treated as an error rather
                // than as a reason to rerun everything.
                if (version <= 0) {
                    CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - schema version could not determined");
                    return null;
                }
                List<String> outList = new ArrayList<>();
                if (migrationPaths.length > 0) {
                    for (String name : migrationPaths) {
                        int nameVersion = getVersionFromName(name);
                        // One malformed script name aborts the whole list, so scripts are never
                        // partially applied.
                        if (nameVersion <= 0) {
                            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to invalid script = " + name);
                            return null;
                        } else {
                            if (version < nameVersion) {
                                outList.add(name);
                            }
                        }
                    }
                }
                return outList;
            }
        } catch (MigrationException e) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to migration error", e);
        }
        return null;
    }

    /**
     * Needs a ".sql" suffix and at least 14 characters, then parses the first ten as an int.
     * Example: "0000000007_x.sql" gives 7, and "abc.sql" gives -1. "9999999999_x.sql" exceeds the
     * int range, so it fails to parse and gives -1.
     */
    int getVersionFromName(String name) {
        int outVal = -1;
        if (name.endsWith(".sql") && name.length() >= (10 + ".sql".length())) {
            String versionString = name.substring(0, 10);
            try {
                outVal = Integer.parseInt(versionString);
            } catch (NumberFormatException e) {
                CCLogger.error(TAG, "getVersionFromName", "Invalid version in name = " + name);
            }
        }
        return outVal;
    }

    /**
     * Reads only the first row's version column and returns -1 when the table is empty.
     */
    private int getSchemaVersion() {
        int outVal = -1;
        Cursor cursor = null;
        try {
            String query = "select version from " + spec.getMigrationTable();
            // The (Object) cast lets the instanceof test compile against the holder type. A plain
            // SQLiteDatabase goes through the New Relic instrumented query, and anything else
            // through the holder's own rawQuery.
            cursor = ((Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, query, null) : db.rawQuery(query, null));
            if (cursor != null && cursor.moveToFirst()) {
                outVal = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return  outVal;
    }

    /**
     * Looks the table name up in sqlite_master. A disk I/O error becomes MigrationException, which
     * getMigrationScriptsToRun logs before returning null.
     */
    private boolean schemaMigrationsTableExists() throws MigrationException {
        boolean outVal = false;
        Cursor cursor = null;
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + spec.getMigrationTable() + "'";
            cursor = ((Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, query, null) : db.rawQuery(query, null));
            if (cursor != null && cursor.getCount() > 0) {
                outVal = true;
            }
        } catch (SQLiteDiskIOException e) {
            throw new MigrationException("Unable to check schema due to sqlite disk i/o error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return outVal;
    }

    /**
     * The path is relative to the spec's asset folder. SQL, I/O and SQLCipher errors are logged
     * and turned into GENERAL_ERROR; migrate relies on any non-SUCCESS value to restore the
     * backup.
     */
    public MigrationStatus runMigration(String path) {
        Context context = contextRef.get();
        if (context == null) {
            return MigrationStatus.GENERAL_ERROR;
        }

        try {
            String fullPath = spec.getPath() + "/" + path;
            DbUtils.executeSqlScript(context, db, fullPath, true);
            return MigrationStatus.SUCCESS;
        } catch (SQLException e) {
            CCLogger.error(TAG, "runMigration",
                    "Unable to run migration " + path + " due to sql error.", e);
            return MigrationStatus.GENERAL_ERROR;
        } catch (IOException e) {
            CCLogger.error(TAG, "runMigration",
                    "Unable to run migration " + path + " due to I/O error.", e);
            return MigrationStatus.GENERAL_ERROR;
        } catch (SQLiteException e) {
            CCLogger.error(TAG, "runMigration",
                    "Unable to run migration " + path + " due to sqlcipher error.", e);
            return MigrationStatus.GENERAL_ERROR;
        }
    }

    /**
     * Needs free space of the source size plus 1,000,000 bytes in the destination folder. Example:
     * a 50,000,000-byte database needs 51,000,000 usable bytes.
     */
    public MigrationStatus makeBackup(File source, File destination) {
        if (source == null || destination == null) {
            return MigrationStatus.GENERAL_ERROR;
        }

        try {
            File destParent = destination.getParentFile();
            if (destParent != null && (destParent.getUsableSpace() < (source.length() + 1000000))) {
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            }
            long bytesWritten = FileManager.copy(source, destination);
            // A copy that writes zero bytes, such as from an empty source, falls through to
            // GENERAL_ERROR.
            if (bytesWritten > 0) {
                return MigrationStatus.SUCCESS;
            }
        } catch (IOException e) {
            String msg = e.getMessage();
            // Only this exact I/O message is mapped to OUT_OF_SPACE_ERROR; any other IOException
            // counts as a general error.
            if ("No space left on device".equals(msg)) {
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            }
        }
        return MigrationStatus.GENERAL_ERROR;
    }

    public enum MigrationStatus {
        SUCCESS, OUT_OF_SPACE_ERROR, GENERAL_ERROR
    }

    public static MigrationStatus migrate(Context context, String eventId) {
        return migrate(context, eventId, new MigrationSpec.EventSchemaSpec());
    }

    public static MigrationStatus migrate(Context context, String eventId, MigrationSpec spec) {
        try {
            EventDatabaseMigrationUtility util = new EventDatabaseMigrationUtility(context, eventId, spec);
            String dbPath = DatabaseHelper.getEventDBFullPathForOid(eventId);
            if (dbPath == null) {
                return MigrationStatus.GENERAL_ERROR;
            }
            File source = new File(dbPath);
            String backupPath = dbPath + ".copy";
            File destination = new File(backupPath);

            // If the backup fails, its status is returned and the database is left untouched.
            MigrationStatus status = util.makeBackup(source, destination);
            if (status == MigrationStatus.SUCCESS) {
                List<String> scripts = util.getMigrationScriptsToRun();
                if (scripts == null) {
                    return MigrationStatus.GENERAL_ERROR;
                }
                // An empty script list leaves status at SUCCESS, so the backup is simply deleted.
                for (String script : scripts) {
                    status = util.runMigration(script);
                    if (status != MigrationStatus.SUCCESS) {
                        break;
                    }
                }
                if (status != MigrationStatus.SUCCESS) {
                    // The original must be deleted before the backup can be renamed onto its path.
                    // If either step fails, the backup stays at the ".copy" path and the failure
                    // is logged.
                    boolean deleted = source.delete();
                    if (!deleted || !destination.renameTo(source)) {
                        CCLogger.error(TAG, "migrateAndLaunchEvent", "Unable to restore backup = "
                                + backupPath + " to source = " + dbPath);
                    } else {
                        destination.delete();
                    }
                } else {
                    destination.delete();
                }
            }
            return status;
        } catch (IllegalStateException e) {
            CCLogger.error(TAG, "doInBackground: ", e.getMessage());
            return MigrationStatus.GENERAL_ERROR;
        }
    }
}
