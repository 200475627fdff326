/*
 * Replaces a database file with a bundled copy while keeping the user's data. It first moves
 * databases from the old storage directory, opens the helper for the context, saves user data
 * under that context's mutex, backs the current file up to a temp path and then copies or unzips
 * the bundled file over it. Afterwards the saved user data is restored and the backup deleted.
 * Progress goes to the optional delegate at 0, 25, 50 and 100 percent, and each failure after the
 * backup moves the backup back and returns false.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;

public class DatabaseManager {

    private static final String TAG = "DatabaseManager";

    public boolean inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
        // The app database uses the app storage directory, the plain bundled asset and the APP
        // context; because the asset path has no ".zip" suffix, it is copied rather than unzipped.
        return inflateBundledDatabaseAndMigrateDb(DatabaseHelper.getAbsoluteDatabaseStoragePath(),
                "tumbleweed.sqlite3", "databases/tumbleweed.sqlite3", DBContextType.APP, delegate);
    }

    public boolean inflateBundledDatabaseAndMigrateDb(String newDatabaseLocation, String databaseName, String fromBundledDatabasePath, DBContextType dbContextType, ILongRunningProcessDelegate delegate) {

        boolean dbUnzipSuccessful = true;

        // Null arguments return false before any file is moved and before any progress is
        // reported.
        if ((newDatabaseLocation == null) || (databaseName == null) || (fromBundledDatabasePath == null)) {
            return false;
        }

        checkDatabasesLocation();

        // For example, location "/data/databases" and name "tumbleweed.sqlite3" give target
        // "/data/databases/tumbleweed.sqlite3". The backup name is the temp path plus
        // "tumbleweed.sqlite3.bak", with no separator added.
        String targetDatabasePath = newDatabaseLocation + "/" + databaseName ;
        String backupDatabasePath = FileManager.getTempAbsolutePath() + databaseName + ".bak";

        if(delegate != null) {
            delegate.processDidUpdateToPercentComplete(0);
        }

        //Open the database before doing anything database related.
        try {
            // The helper is opened so that the save step below can read the current data. An
            // exception here is only logged, and the migration still goes on.
            StorageManager.getInstance().getDatabaseOpenHelper(dbContextType);
        } catch (Exception e) {
            CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "Problem after database migration, couldn't open!", e);
        }

        boolean hasUserData = false;
        synchronized (StorageManager.getMutexObject(dbContextType)) {
            // The result decides whether the restore step runs later; false means there is nothing
            // to restore.
            hasUserData = DataMigrationManager.getInstance().saveUserData(dbContextType); // Save user data that we wish to migrate
        }

        //Release resources on database if bundled database will replace it.
        if (dbContextType == DBContextType.APP) {
            // Only the app database is closed before its file is replaced; event databases are
            // left as they are.
            StorageManager.getInstance().closeAppDatabase();
        }

        //Backup current database file before attempting move of new database file
        if(!backupTargetDatabase(targetDatabasePath, backupDatabasePath)) {
            //if you couldn't backup, we can't do with migration, just keep current database
            return false;
        }

        if(delegate != null) {
            delegate.processDidUpdateToPercentComplete(25);
        }

        // The source is chosen by its suffix: "x.zip" is unzipped into the location directory, and
        // anything else is copied straight to the target path.
        if (fromBundledDatabasePath.endsWith(".zip")) { // We're usually dealing with unbundling zipped event db's
            String zipfileDestinationPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(fromBundledDatabasePath,
                    newDatabaseLocation, true);
            dbUnzipSuccessful = (zipfileDestinationPath != null);
            if(!dbUnzipSuccessful) {
                CCLogger.warn(TAG, "inflateBundledDatabaseAndMigrateDb", "Failed to unzip bundled datase file! "
                        + "Restoring backed up database to original path and exiting migration");
                FileManager.getInstance().moveFileSafely(backupDatabasePath, targetDatabasePath);
                return false;
            }
        } else { // We're usually dealing with unbundling tumbleweed.sqlite3 as used by the app db
            try {
                // A failed copy restores the backup and returns false, like the unzip and
                // restore failures.
                FileManager.copyFromBundle(fromBundledDatabasePath, targetDatabasePath);
            } catch (IOException e) {
                CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", String.format("Error copying database file from bundle. fromBundledDatabasePath = %s, targetDatabasePath = %s. Error message = %s",
                        fromBundledDatabasePath,
                        targetDatabasePath,
                        e.getLocalizedMessage()), e);
                FileManager.getInstance().moveFileSafely(backupDatabasePath, targetDatabasePath);
                return false;
            }
        }

        if(delegate != null) {
            delegate.processDidUpdateToPercentComplete(50);
        }

        // Restore user data, if there was any to migrate.
        synchronized (StorageManager.getMutexObject(dbContextType)) {
            // Because of the short-circuit, restoreUserData is only called when the save step
            // reported data.
            if(hasUserData && !DataMigrationManager.getInstance().restoreUserData(delegate)) { // Data restore failed.
                CCLogger.warn(TAG, "inflateBundledDatabaseAndMigrateDb", "user data restore failed! "
                    + "Restoring backed up database to original path and exiting migration.");
                FileManager.getInstance().moveFileSafely(backupDatabasePath, targetDatabasePath);
                return false;
            }
        }

        // The backup is deleted only on this success path; each failure path moves it back over
        // the target instead.
        FileManager.deletePath(backupDatabasePath);

        if(delegate != null) {
            delegate.processDidUpdateToPercentComplete(100);
            // Only a full success calls processDidComplete; failure paths return without telling
            // the delegate.
            delegate.processDidComplete(this);
        }
        return true;
    }

    /*
    * Moves databases from the old storage location to the current one.
    */
    private void checkDatabasesLocation() {
        File oldDatabasesDirectory = new File(DatabaseHelper.getOldDatabasePath());
        // The whole old directory is copied before it is deleted. If the copy throws, the old
        // directory stays, so a later call tries again; the exception itself is not passed to the
        // logger.
        if (oldDatabasesDirectory.exists()) {
            File newDatabasesDirectory = new File(DatabaseHelper.getAbsoluteDatabaseStoragePath());
            try {
                FileManager.copyDirectoryOneLocationToAnotherLocation(oldDatabasesDirectory, newDatabasesDirectory);
                FileManager.deletePath(DatabaseHelper.getOldDatabasePath());
            } catch (IOException e) {
                CCLogger.error(TAG, "checkDatabasesLocation", String.format("Error copying database file from old path to new path. oldPath = %s, newPath = %s",
                        oldDatabasesDirectory, newDatabasesDirectory));
            }
        }
    }

    protected boolean backupTargetDatabase(String targetDatabasePath, String backupDatabasePath) {

        // Both a false result and an IOException from the copy count as failure, and the caller
        // then aborts and keeps the current database.
        boolean isBackupSuccessful = false;
        try {
            isBackupSuccessful = FileManager.copy(targetDatabasePath,backupDatabasePath);
        } catch (IOException e) {
            isBackupSuccessful = false;
        }

        if(!isBackupSuccessful){
            CCLogger.error(TAG,"backupTargetDatabase",
                    String.format("Error copying database file from bundle. targetDatabasePath = %s, backupDatabasePath = %s",
                    targetDatabasePath, backupDatabasePath));
        }

        return isBackupSuccessful;
    }
}
