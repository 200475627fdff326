/*
 * Holds the oid of the event that a subclass works on, and gives it a way to remove that event's
 * leftover temporary archives.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.file.FileManager;

import java.io.File;

/**
 * An operation on one event's files and data (download, migration, removal).
 */
public abstract class EventBasicOperation {

    protected final String eventOid;

    protected EventBasicOperation(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Deletes this event's archives left in the temporary folder.
     */
    protected void cleanupTempDirectory() {
        // Eight paths: the asset, all-themes, all-icon-packs and database archives, each at its
        // temp path and at its while-downloading path.
        String[] paths = {
                EventRelatedPathHelper.getAssetArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid),
                EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid)};
        for (String path : paths) {
            File file = new File(path);
            // Paths that do not exist are skipped. File.delete fails on a non-empty directory, so
            // a failed delete falls back to FileManager.deleteDirectory.
            if (file.exists() && !file.delete()) {
                FileManager.getInstance().deleteDirectory(file);
            }
        }
    }
}
