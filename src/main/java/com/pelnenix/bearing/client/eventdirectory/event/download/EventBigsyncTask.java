package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.ArrayList;

/**
 * Bigsync database download task
 * <p/>
 * 1. download the event db file
 * 2. unzip the db
 * 3. replace db by the new one
 * 4. Perform database migration
 * 5. Report the download status to the callback
 */

public class EventBigsyncTask extends EventMigrationTask implements Runnable {

    final int taskType;
    final String databaseUrl;
    final EventDownloadCallback callback;
    final boolean isUserInitiated;

    public EventBigsyncTask(String eventOid, String databaseUrl,
                            EventDownloadCallback callback, boolean isUserInitiated) {
        super(eventOid);
        // This task always reports task type 2 to its callback, whatever the numbers the manager
        // dispatches on.
        taskType = 2;
        this.databaseUrl = databaseUrl;
        this.callback = callback;
        this.isUserInitiated = isUserInitiated;
    }

    @Override
    public void run() {
        bigSyncEvent();
    }

    private void bigSyncEvent() {
        // get the event
        Event evt = SyncObject.findFirstByOid(Event.class, eventOid);

        // event doesn't exist, we're done
        if (evt == null) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        if (callback != null) {
            // Progress is reported as a step number: 2 before the download, 3 before unzipping, 4
            // before the copy and migration, and then completion with result 0 or failure with
            // error 5.
            callback.onDownloadProgressUpdate(2, 2, eventOid);
        }

        // download the db
        String zippedDatabaseFilename = "db-" + eventOid + ".zip";
        File cacheDir = ApplicationDelegate.getContext().getCacheDir();
        File tmpDb = new File(cacheDir, zippedDatabaseFilename);

        LargeFileDownloader downloader = new LargeFileDownloader(databaseUrl, tmpDb.getAbsolutePath());
        // The downloader signals failure with an empty result, and the task stops before
        // unzipping.
        if (TextUtils.isEmpty(downloader.downloadFile())) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        if (callback != null) {
            callback.onDownloadProgressUpdate(2, 3, eventOid);
        }

        // The archive is unzipped into the cache dir under the event's DB name, so
        // cleanupTempFolder can later find the files by oid.
        String outputFullname = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename
                (
                        tmpDb.getAbsolutePath(),
                        ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(),
                        StorageManager.getEventDBName(eventOid));
        // db unzipping failed
        if (TextUtils.isEmpty(outputFullname)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        if (callback != null) {
            callback.onDownloadProgressUpdate(2, 4, eventOid);
        }

        // Copy database file and db migration
        if (copyDatabaseForBigSync(outputFullname)) {
            cleanupTempFolder();

            // A bigsync always reports "activities" as the migrated list.
            ArrayList<String> migratedActivites = new ArrayList<>();
            migratedActivites.add("activities");

            if (callback != null) {
                callback.onDownloadCompleted(2, 0, eventOid, migratedActivites, isUserInitiated);
            }
        } else {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
        }
    }

    /**
     * Move the unzipped database file from the cache folder to the real event db path and
     * perform a database migration
     */
    protected boolean copyDatabaseForBigSync(String fullDatabaseFilename) {
        if (fullDatabaseFilename == null) {
            return false;
        }
        // backup user data
        DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);

        String filename = StringUtility.stringByAddingPathComponent
                (
                        ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(),
                        fullDatabaseFilename
                );

        boolean databaseCopied = FileManager.getInstance().moveFileSafely
                (
                        filename,
                        DatabaseHelper.getEventDBFullPathForOid(eventOid)
                );

        // Prepare the new copied database: force StorageManager to reload it since we just replaced it
        StorageManager.getInstance().forceReloadDatabase(
                new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));

        boolean migrationSuccessful = false;
        // Migrate event to current scheme
        if (EventDatabaseMigrationUtility.MigrationStatus.SUCCESS == migrateEvent(eventOid) && databaseCopied)
            migrationSuccessful = true;
        // restore user data
        DataMigrationManager.getInstance().restoreUserData();

        // Broadcast an event migrated notification
        Intent broadcastIntent = new Intent("com.pelnenix.didMigrateDb");
        broadcastIntent.putExtra("oid", eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(broadcastIntent);

        return migrationSuccessful;
    }

    /**
     * @param exception extra error being reported, may be null.
     */
    private void sendDownloadFailedMessageAndCleanupTempFolder(Exception exception) {
        if (callback != null) {
            callback.onDownloadFailed(2, 5, eventOid, exception, isUserInitiated);
        }
        // need to cleanup temp folder even when download failed
        cleanupTempFolder();
    }

    /**
     * Deletes the files in the cache folder that belong to the selected event.
     */
    protected void cleanupTempFolder() {
        File cacheDir = ApplicationDelegate.getContext().getCacheDir();
        if (cacheDir == null) return;

        if (!cacheDir.exists()) return;

        // Cleanup matches files by the selected event's oid, not by this task's eventOid. Temp
        // files of a different event are left behind.
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) return;

        // listFiles() returns null on an I/O error, and the loop does not guard against that.
        File[] filesList = cacheDir.listFiles();

        for (File file : filesList) {
            if (file.getAbsolutePath().contains(eventOid)) {
                file.delete();
            }
        }
    }
}
