/*
 * Runs at minimum priority to fetch and unpack tile archives for image maps that lack local tiles.
 * For each map it clears stale tile folders, downloads the package to a .download path, copies it
 * to the .zip path, unzips it into the tile folder and sends a local MAP_READY or MAP_FAILED
 * broadcast. Cancellation is cooperative: cancel stops the downloader and sets isCancelled, which
 * run checks between steps. Except when the image-map query returns null, run ends in
 * notifyFinished, whose message makes the manager's handler clear its task.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class MapThread extends Thread  {
    private static final String TAG = MapThread.class.getSimpleName();

    private final Handler handler;
    private LargeFileDownloader largeFileDownloader;
    private NotificationHelper notificationHelper;
    private MapInflateManager mapInflateManager;
    /**
     * Set by shutdown from the calling thread and checked by run before each map and after each
     * download.
     */
    final AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * Read once at construction; stays null if no event was active then.
     */
    private String eventOid;
    /**
     * Copy-on-write so the manager's isUpdating can read it from another thread while run fills
     * and walks it.
     */
    private final List<Map> mapsToDownload = new CopyOnWriteArrayList<Map>();
    /**
     * When non-null, run processes only this map instead of querying.
     */
    private Map singleMap;

    public MapThread(MapInflateManager mapInflateManager, Context context, Handler handler) {
        this.mapInflateManager = mapInflateManager;
        this.notificationHelper = new NotificationHelper(context);
        this.handler = handler;
        Event activeEvent = ActiveEventHelper.getActiveEvent(context);
        if (activeEvent != null) { this.eventOid = activeEvent.getOid(); }
    }

    protected ILongRunningProcessDelegate getMapNotificationDelegate(Map map, MapDownloadNotificationDelegate.DownloadInflate downloadInflate) {
        return new MapDownloadNotificationDelegate(map, 1, 4, downloadInflate, notificationHelper);
    }

    /**
     * Deletes each subfolder of the map's parent folder that is not strictly newer than the map's
     * own tile folder, which includes that folder itself, and only when mapsNeedCleanup agrees.
     * Example: folders 1000, 2000 and 3000 with tile folder 2000 delete 1000 and 2000 and keep
     * 3000.
     */
    protected boolean cleanOldMaps(Map newMap) {
        boolean anyDeleted = false;

        if (newMap == null) return anyDeleted;
        if (newMap.getFullTileBaseDir(eventOid) == null) return anyDeleted;

        File parentFile = new File(newMap.getParentDirForMap(this.eventOid));

        if (mapInflateManager.mapsNeedCleanup(newMap, parentFile)) {
            for(String dirName : parentFile.list()) {
                File possFolderToDelete = new File(parentFile.getAbsolutePath(), dirName);
                if (possFolderToDelete.isDirectory() && !mapInflateManager.folderIsNewer(possFolderToDelete.getName(), newMap)) {
                    FileManager.getInstance().deleteDirectory(possFolderToDelete);
                    anyDeleted = true;
                }
            }
        }

        return anyDeleted;
    }

    /**
     * The downloader is kept in a field so onCancelled can stop it mid-transfer; run treats a
     * non-null result as the downloaded file's path.
     */
    protected String downloadMap(Map map) {
        if (map == null) return null;

        largeFileDownloader = getLargeFileDownloader(map.getTilePackageUrl(), MapPathUtil.fullTempDownloadLocation(map, eventOid));
        largeFileDownloader.setDelegate(getMapNotificationDelegate(map, MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD));
        return largeFileDownloader.downloadFile();
    }

    public List<Map> getMapsToDownload() { return mapsToDownload; }

    LargeFileDownloader getLargeFileDownloader(String url, String location) {
        return new LargeFileDownloader(url, location);
    }

    /**
     * Unzips the .zip into the tile folder, replacing it, and counts a non-null unzip result as
     * success. The archive is deleted either way, so a failed archive is downloaded again on a
     * later run.
     */
    protected boolean unpackMap(Map map) {
        if (map == null) return false;
        String archiveLocation = MapPathUtil.fullArchiveDownloadLocation(map, eventOid);
        String destination = map.getFullTileBaseDir(eventOid);
        boolean replaceFolder = true;

        boolean successful = FileManager.getInstance().unzipZipArchiveFromPathToPath(
                archiveLocation,
                destination,
                replaceFolder,
                getMapNotificationDelegate(map, MapDownloadNotificationDelegate.DownloadInflate.INFLATE)) != null;

        if (successful == false) {
            String message = String.format("unpackMap: failed to unpack map %s", map.getName());
            CCLogger.error(TAG, message);
        }

        File possiblyCorruptArchive = new File(archiveLocation);
        if (possiblyCorruptArchive.exists())
            possiblyCorruptArchive.delete();

        return successful;
    }

    @Override
    public void run() {
        super.run();
        setName(getClass().getSimpleName());
        setPriority(MIN_PRIORITY);

        // The list is rebuilt from scratch: image maps from the event database that lack local
        // tiles.
        if (singleMap == null) {
            List<Map> imageMaps = mapInflateManager.getAllImageMaps(this.eventOid);
            if (imageMaps == null) { return; }
            mapsToDownload.clear();
            for (Map m : imageMaps) {
                if (!ImageMapHelper.tilesExistLocallyForMap(m, this.eventOid)) {
                    mapsToDownload.add(m);
                }
            }
        } else {
            mapsToDownload.clear();
            mapsToDownload.add(singleMap);
        }

        // Reports and stops before any file work when there is nothing to do or cancellation came
        // early.
        if (mapsToDownload.isEmpty() || isCancelled.get()) {
            notifyFinished();
            return;
        }

        // Only dismiss the notification once all maps have been processed.
        for(Map map : mapsToDownload) {

            if (map == null) continue;

            if (isCancelled.get()) {
                notifyFinished(); //ensure we dismiss notification
                return;
            }

            // Stale tile folders go before this map's archive is fetched or unpacked.
            cleanOldMaps(map);

            String mapDownloadFile = null;

            //Download the Map if we haven't yet
            boolean archiveExists = FilesystemUtil.fileExists(MapPathUtil.fullArchiveDownloadLocation(map, this.eventOid));
            // A .zip left by an earlier run is unpacked without downloading again.
            if (!archiveExists) {
                mapDownloadFile = downloadMap(map);

                //Move the tmp download to the archive location
                if(mapDownloadFile != null) {
                    // The temp file is deleted only when the copy reports more than zero bytes.
                    File from = new File(mapDownloadFile);
                    File to = new File(MapPathUtil.fullArchiveDownloadLocation(map, this.eventOid));
                    try {
                        if (FileManager.copy(from, to) > 0) {
                            from.delete(); //clean up the tmp download file
                        }
                    } catch (IOException e) {
                        CCLogger.warn(TAG, "unpackMap:doInBackground", "Map not copied to download location - " + e.getMessage());
                    }
                }

                // A cancel during the download is noticed here, before unpacking.
                if (isCancelled.get()) {
                    notifyFinished(); //ensure we dismiss notification
                    return;
                }
            }

            boolean mapReady = false;
            //Unpack the map if we have tiles to unpack
            if (mapDownloadFile != null || archiveExists) mapReady = unpackMap(map);

            String broadcastMessage;
            if(mapReady) {
                broadcastMessage = "com.pelnenix.MAP_READY";
            } else {
                broadcastMessage = "com.pelnenix.MAP_FAILED";
            }

            // Sent for every processed map, success or failure, with the map's oid under the key
            // oid.
            Intent broadcastIntent = new Intent(broadcastMessage);
            broadcastIntent.putExtra("oid",map.getOid());
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.sendBroadcast(broadcastIntent);


        }

        NotificationHelper.dismissMapNotification();

        notifyFinished();
    }

    /**
     * Reports 1 when not cancelled, else 2 after running onCancelled again. dispatchMessage calls
     * handleMessage directly on this worker thread, so the manager's task is cleared before run
     * returns.
     */
    protected void notifyFinished() {
        Message message = Message.obtain();
        // 1 = maps finished, 2 = maps failed
        if (!isCancelled.get()) {
            message.obj = 1;
        } else {
            message.obj = 2;
            onCancelled();
        }
        handler.dispatchMessage(message);
    }

    protected void onCancelled() {
        CCLogger.warn(TAG, "onCancelled: Map task will be canceled!");
        NotificationHelper.dismissMapNotification();

        if (largeFileDownloader != null)
            largeFileDownloader.stop();
    }

    /**
     * Flags this thread as cancelled and interrupts it after a delay.
     */
    public void shutdown() {
        // The flag is set first so run's next check stops the loop; the interrupt runs later on
        // the handler's thread.
        isCancelled.set(true);
        // interrupt the thread if it hasn't stopped within 60 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interrupt();
            }
        }, TimeUnit.SECONDS.toMillis(60));
    }

    /**
     * Does nothing for a thread that has not started or has ended. The downloader is stopped and
     * the notification dismissed at once; run then returns at its next isCancelled check.
     */
    public void cancel() {
        if(!this.isAlive()) return;
        onCancelled();
        shutdown();
    }


}
