/*
 * Downloads, unpacks and records one event on a background thread, reporting progress through
 * local broadcasts and an optional callback. prepareEvent drives the flow: it checks connectivity,
 * waits for pending startup work, fetches the event from the server, then downloads four archives
 * (assets, event themes, icon packs, database), unzips them, rewrites the event record and runs
 * migration. Each step sets currentStage first, so progress from the downloader and unzipper is
 * mapped from a stage-local 0–100 into an overall percentage by the stage enums. The cancel flag
 * is handed to every downloader and checked between stages; cancel and pause set it from another
 * thread. Archives are written under a while-downloading path and renamed to a completed path when
 * done, and an existing completed archive lets a later run skip that download.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for a download
 * runs in a background thread
 */
public class EventDownloadTask extends EventMigrationTask implements ILongRunningProcessDelegate, Runnable {
    private static final String TAG = "EventDownloadTask";
    private final int taskType = 1;
    private final EventDownloadCallback callback;
    /**
     * Passed to every LargeFileDownloader this task creates and checked between stages; atomic so
     * a set by cancel or pause on another thread is seen here.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Starts as the request's JSON and may be null; after a successful sync it is replaced by the
     * saved event's JSON, and it carries the flag and progress keys read by the cache and the
     * broadcasts.
     */
    private JSONObject eventJSON;
    /**
     * Last overall percentage broadcast; it starts at 0, so an update that maps to 0 before
     * anything else is not broadcast.
     */
    private int previousPercentOfTotal;
    /**
     * Stage whose range percentOfTotal uses; null until prepareEvent passes the connectivity
     * check, so progress reported before then is dropped.
     */
    private IModuleStage currentStage = null;
    /**
     * When non-empty, syncEvent fetches from this URL instead of building the fetch URL from the
     * oid.
     */
    private String eventSyncUrl;
    final boolean isUserInitiated;
    private BroadcastReceiver receiver;
    /**
     * Set only by processDidError during the DownloadDatabase stage; downloadEvent fails when it
     * is non-null, and onTaskFailed keeps the event cached as paused when it is a
     * DownloadException.
     */
    private Exception exception;


    /**
     * The oid goes to the superclass; the callback may be null and every use checks for that.
     */
    public EventDownloadTask(EventDownloadRequest eventInfo, EventDownloadCallback callback) {
        super(eventInfo.getEventOid());

        this.isUserInitiated = eventInfo.isUserInitiated();
        this.callback = callback;
        this.eventJSON = eventInfo.getEventJSON();
        this.eventSyncUrl = eventInfo.getDirectoryInfoUrl();
    }

    @Override
    public void run() {
        // The result of prepareEvent is discarded; the outcome reaches listeners only through the
        // callback and the broadcasts.
        prepareEvent();
    }

    /**
     * <p>
     * main routine for getting all event data downloaded and unpacked for an event that the user has
     * chosen to download.
     *
     * @return true iff event download was successfully completed
     */
    protected boolean prepareEvent() {
        // Offline fails before currentStage is set; onTaskFailed then broadcasts a
        // NetworkErrorException and leaves the cache and callback untouched.
        if (!NetworkAvailabilityCheck.isOnline()) {
            onTaskFailed();
            return false;
        }

        currentStage = CreateStage.Initialize;

        // Blocks this thread for up to three minutes when startup work is pending; a timeout or
        // interrupt fails the task.
        if (!executeAppStartupTask()) {
            onTaskFailed();
            return false;
        }

        // Preview only when the JSON exists and has published set to false; a missing key counts
        // as published. Preview adds preview=preview to the default fetch URL in syncEvent.
        boolean isPreview = eventJSON != null && !eventJSON.optBoolean("published", true);

        // Get latest data from server
        Event event = syncEvent(eventOid, isPreview, 1, eventSyncUrl);
        // syncEvent gets one retry, used only on a request timeout; null here means the server
        // returned no usable event.
        if (event == null) {
            onTaskFailed();
            return false;
        }
        // save synced event to database.
        event.save();
        // get updated event JSON so we have latest values whenever we have failures
        // and/or the completion of the download
        this.eventJSON = event.toJSON();

        // A cancel or pause during the sync stops here with no failure broadcast; the event saved
        // above stays in the database.
        if (cancel.get()) {
            return false;
        }

        try {
            // The downloading flag and cache entry mark the event as in progress; onTaskCompleted
            // removes the entry and onTaskFailed either removes it or replaces it with a paused
            // one.
            eventJSON.put("flag", "downloading");
            EventCache.getInstance().addEventToCache(eventJSON, "downloading");
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "prepareEvent", "Preparing event JSON failed due to JSONException", e);
        }

        // A start broadcast, then a 0 percent update; at the Initialize stage 0 maps to 0, equal
        // to the initial previous value, so no update goes out.
        processDidBeginTask(this);
        processDidUpdateToPercentComplete(0);

        // Already downloaded events only need the migration step.
        boolean success = (eventJSON.optBoolean("is_downloaded") ||
                (downloadEvent(eventJSON) && !cancel.get() &&
                        inflateEvent() && writeEventInfoToDatabase())) &&
                migrateEvent(eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;

        // success short-circuits: a failed download, a cancel after it, a failed database unpack
        // or a failed record write skips every later step including migration. Finished maps 100
        // to 100, so the final update broadcasts 100 unless 100 was already the last value sent.
        if (success) {
            currentStage = CreateStage.Finished;
            processDidUpdateToPercentComplete(100);
        }

        // On cancel or pause nothing is cleaned or reported here; cancel does its own cleanup,
        // while pause leaves completed archives so a later run skips those downloads.
        if (!cancel.get()) {
            cleanupTempDirectory();
            if (success) {
                onTaskCompleted();
            } else {
                onTaskFailed();
            }
        }

        return success;
    }

    /**
     * Marks the JSON downloaded before it is broadcast, drops the in-progress cache entry and
     * passes the fixed values 1 and 0 to the callback.
     */
    private void onTaskCompleted() {
        try {
            eventJSON.put("is_downloaded", true);
        }
        catch (JSONException e) {
            CCLogger.warn(TAG, "processDidComplete: failed to mark event as downloaded.  e=" + e.getMessage());
        }

        eventJSON.remove("flag");
        EventCache.getInstance().removeEventFromCache(eventOid);
        if (callback != null) {
            callback.onDownloadCompleted(1, 0,
                    eventOid, /* url is not needed here */ null, isUserInitiated);
        }

        // -1 makes broadcast omit the progress extra and log a warning.
        broadcast(DownloadReceiver.getCompleteAction("event"),
                /* progress not revealed when complete */ -1, eventJSON);
    }

    /**
     * When offline, broadcasts an error carrying a NetworkErrorException at progress 0 and returns
     * before touching the cache or callback. Otherwise a stored DownloadException keeps the event
     * cached as pausedDownload with its last progress, and any other cause removes it from the
     * cache.
     */
    private void onTaskFailed() {
        int progress = 0;

        if (!NetworkAvailabilityCheck.isOnline()) {
            broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON,
                    new NetworkErrorException());
            return;
        }

        if (eventJSON != null) {
            eventJSON.remove("flag");
            // Defaults to -1 when the key is absent, in which case the broadcast below carries no
            // progress extra.
            progress = eventJSON.optInt("progress", -1);
            if (exception instanceof DownloadException) {
                try {
                    eventJSON.put("flag", "pausedDownload");
                    // Writes back the value just read, so a missing key is stored as -1.
                    eventJSON.put("progress", progress);
                    EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "onTaskFailed", String.format("Error setting paused flag. EventDownloadTask: = %s, exception = %s.", eventOid, exception));
                }
            } else {
                EventCache.getInstance().removeEventFromCache(eventOid);
            }

            // The callback runs only when the JSON is non-null, with the fixed values 1 and 5; the
            // exception may be null when no database download error was recorded.
            if (callback != null) {
                callback.onDownloadFailed(1, 5,
                        eventOid, exception, isUserInitiated);
            }
        }

        broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON, exception);
    }

    /**
     * Stops the task from any thread: sets the flag seen by the stage checks and downloaders,
     * drops the cache entry, clears the downloaded mark on a stored event and deletes temp files.
     * The block locks this task, the same lock writeEventInfoToDatabase holds, so the mark is not
     * cleared in the middle of that write.
     */
    public void cancel() {
        cancel.set(true);
        EventCache.getInstance().removeEventFromCache(eventOid);
        synchronized (this) {
            Event event = Event.findFirstByOid(Event.class, eventOid);
            if (event != null && event.isDownloaded()) {
                event.setIsDownloaded(false);
                event.save();
            }
        }
        cleanupTempDirectory();
    }

    /**
     * Sets the same flag as cancel but keeps temp files and the stored event, and caches the event
     * as pausedDownload. A JSON error leaves the cache as it was.
     */
    public void pause() {
        cancel.set(true);
        // we need to add the flag to the cached event so that we can persist the state
        // of the download to restore when we need to continue the download
        if (eventJSON != null) {
            try {
                eventJSON.put("flag", "pausedDownload");
                EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
            } catch (JSONException ignored) {

            }
        }
    }

    // Download event
    private boolean downloadEvent(JSONObject event) {
        // Runs the four downloads in order, each after a cancel check and with currentStage set
        // first so that downloader's progress lands in the stage's range. Missing URLs only log;
        // true is returned, and the event registered, only when the run was not canceled and no
        // database error was recorded.
        currentStage = CreateStage.DownloadAssets;
        if ( !cancel.get() ) {
            final String assetUrl = EventRelatedPathHelper.getAssetDownloadUrl(event);
            downloadEventAssets(eventOid, assetUrl);

            currentStage = CreateStage.DownloadEventThemes;
            if ( !cancel.get() ) {
                final String allEventThemesUrl = EventRelatedPathHelper.getAllEventThemesDownloadUrl(event);
                downloadEventThemes(eventOid, allEventThemesUrl);

                currentStage = CreateStage.DownloadIconPacks;
                if ( !cancel.get() ) {
                    final String allIconPacksUrl = EventRelatedPathHelper.getAllIconPacksDownloadUrl(event);
                    downloadIconPacks(eventOid, allIconPacksUrl);

                    currentStage = CreateStage.DownloadDatabase;
                    if ( !cancel.get() ) {
                        // database_url defaults to an empty string, which makes generateDownloader
                        // return null so only an error is logged; the outcome then rests on
                        // unpackDatabase finding an archive.
                        downloadEventDatabase(event, event.optString("database_url"));

                        if (!cancel.get()) {
                            if (exception != null) {
                                return false;
                            }

                            new EventRegistration(eventOid).register();
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private void downloadEventDatabase(JSONObject event, String databaseRemoteUrl) {
        // Skips already-downloaded events and runs where the completed archive already exists;
        // otherwise downloads to the while-downloading path, which processDidComplete renames to
        // the completed path. Progress, errors and completion reach this task through its delegate
        // methods.
        if (event.optBoolean("is_downloaded")) {
            return;
        }

        // The temp paths use the oid from the JSON, not the eventOid field.
        String eventOid = event.optString("oid");
        String temporaryPath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        File temporaryFile = new File(temporaryPath);
        if (!temporaryFile.exists()) {
            LargeFileDownloader downloader =  generateDownloader(databaseRemoteUrl,
                    EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.error(TAG, "downloadEvent: cannot download event without database remoteUrl.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * Same skip-if-complete and rename flow as the database download; without a URL the assets are
     * skipped with a warning and unpacking later finds no archive.
     */
    private void downloadEventAssets(String eventOid, String assetDownloadUrl) {
        String temporaryPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        File temporaryFile = new File(temporaryPath);
        if (!temporaryFile.exists()) {
            LargeFileDownloader downloader =  generateDownloader(assetDownloadUrl,
                    EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without asset url.  " +
                        "skipping.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * Same flow for the event themes archive; a missing URL only logs a warning.
     */
    private void downloadEventThemes(String eventOid, String allEventThemesUrl) {
        // If already downloaded, don't download again (short circuit)
        String destinationPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        File outFile = new File(destinationPath);
        if (!outFile.exists()) {
            LargeFileDownloader downloader = generateDownloader(allEventThemesUrl,
                    EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  " +
                        "skipping.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * Same flow for the icon packs archive; a missing URL only logs a warning.
     */
    private void downloadIconPacks(String eventOid, String allIconPacksUrl) {
        // If already downloaded, don't download again (short circuit)
        String destinationPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        File outFile = new File(destinationPath);
        if (!outFile.exists()) {
            LargeFileDownloader downloader = generateDownloader(allIconPacksUrl,
                    EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid));
            if (downloader != null) {
                downloader.setDelegate(this);
                downloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  " +
                        "skipping.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * <p>
     * unpack event data
     * </p>
     * @return true if the event database was unpacked
     */
    protected boolean inflateEvent() {
        // Only the database result decides the return value; failures unpacking assets, themes or
        // icon packs are logged and ignored. The reload follows unpackDatabase so it runs after
        // the database file is replaced, and it runs even when unpacking failed.
        unpackAssets();
        unpackEventThemesGraphics();
        unpackIconPacksGraphics();
        boolean unpacked = unpackDatabase();
        StorageManager.getInstance().forceReloadDatabase(new DBContext.EventDb(eventOid));
        return unpacked;
    }

    /**
     * <p>
     * writing event data to the database:
     *      * update original "premature" event record (server data w/o db)
     *      * insert "complete" event record which contains the event json, converted into a format suitable for
     *              event database use
     * </p>
     * @return true if the event record was saved
     */
    protected synchronized boolean writeEventInfoToDatabase() {
        // Replaces the event row: keeps the stored record's secret, deletes that record, then
        // saves a new one built from eventJSON with the downloaded mark and the kept secret. With
        // no stored record the secret is null. Progress runs 0 then 100 inside WriteEventRecord,
        // which is 95 to 100 overall.
        boolean success = false;

        if (eventOid == null || cancel.get()) {
            return success;
        }

        if (eventJSON == null) {
            return success;
        }

        currentStage = CreateStage.WriteEventRecord;
        processDidUpdateToPercentComplete(0);

        String eventSecret = null;

        Event originalEventDTO = SyncObject.findFirstByOid(Event.class, eventOid);
        if (originalEventDTO != null) {
            // Keep the event secret, then delete the original event object
            eventSecret = originalEventDTO.getEventSecret();
            originalEventDTO.delete();
        }

        try {
            Event eventDTO = Event.fromJSON(eventJSON);
            eventDTO.setIsDownloaded(true);
            // Sets the kept secret even when it is null, overriding whatever fromJSON set.
            eventDTO.setEventSecret(eventSecret);
            eventDTO.save();
            success = true;
        } catch (Exception e) {
            CCLogger.error(TAG, "writeEventInfoToDatabase:", "failed to save event to database", e);
        }

        // 100 in WriteEventRecord maps to 95 + round(100 × 0.05) = 100 overall.
        processDidUpdateToPercentComplete(100);

        return success;
    }

    private void unpackAssets() {
        // Unzips the assets archive into the shared asset folder, overwriting files, then copies
        // theme.json into this event's asset folder. The archive is deleted whether or not
        // unpacking worked, so a later run downloads it again.
        currentStage = CreateStage.UnpackAssets;

        String zipFileSourcePath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        String zipFileDestPath = FileManager.getAssetAbsolutePath();
        File zipFile = new File(zipFileSourcePath);
        String unzippedAssetsPath = null;
        if (zipFile.exists()) {
            unzippedAssetsPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(
                    zipFileSourcePath, zipFileDestPath,
                    true /* overwrite */, this);
        }

        if (unzippedAssetsPath != null) {
            // Move theme.json to the event path.
            if (!moveThemeJsonToEventPath()) {
                CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
            }
        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack assets archive " +
                    "for %s.", eventOid));
        }

        // Delete archive.
        File archiveFile = new File(zipFileSourcePath);
        if (archiveFile.exists()) {
            archiveFile.delete();
        }
    }

    // Copy theme json from asset path to the event assets path.
    private boolean moveThemeJsonToEventPath() {
        final File srcThemeFile = new File(FileManager.getAssetAbsolutePath(),
                "theme.json");
        final File destThemeFile = new File(FileManager.getEventAssetAbsolutePath(eventOid),
                "theme.json");

        boolean success = false;
        try {
            // Success requires copy to report more than zero; an empty theme.json or an
            // IOException both yield false, which the caller only logs.
            success = FileManager.copy(srcThemeFile, destThemeFile) > 0;
        } catch (IOException io) {
            // a failed copy is reported through the return value
        }

        return success;
    }

    private void unpackEventThemesGraphics() {
        // Unzips into the themes path derived from eventJSON, logs a failure, and deletes the
        // archive when present whatever the outcome.
        currentStage = CreateStage.UnpackEventThemes;
        final String zipFileSourcePath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        final String zipFileDestPath = EventRelatedPathHelper.getAllEventThemesAbsolutePath(eventJSON);
        final File zipFile = new File(zipFileSourcePath);
        String unzippedPath = null;
        if (zipFile.exists()) {
            unzippedPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(
                    zipFileSourcePath, zipFileDestPath,
                    true /* overwrite */, this);
        }

        if (unzippedPath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack event themes archive " +
                    "for %s.", eventOid));
        }

        // Delete archive.
        final File archiveFile = new File(zipFileSourcePath);
        if (archiveFile.exists()) {
            archiveFile.delete();
        }
    }

    private void unpackIconPacksGraphics() {
        // Same as the themes step, for icon packs.
        currentStage = CreateStage.UnpackIconPacks;

        final String zipFileSourcePath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        final String zipFileDestPath = EventRelatedPathHelper.getAllIconPacksAbsolutePath(eventJSON);
        final File zipFile = new File(zipFileSourcePath);

        String unzippedPath = null;
        if (zipFile.exists()) {
            unzippedPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(
                    zipFileSourcePath, zipFileDestPath,
                    true /* overwrite */, this);
        }

        if (unzippedPath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack icon packs archive " +
                    "for %s.", eventOid));
        }

        // Delete archive.
        File archiveFile = new File(zipFileSourcePath);
        if (archiveFile.exists()) {
            archiveFile.delete();
        }
    }

    private boolean unpackDatabase() {
        // Unzips the database archive into the event's destination folder under a fixed filename,
        // overwriting. There is no existence check first, so a missing archive gives a null path
        // and false. The archive is deleted on both paths.
        currentStage = CreateStage.UnpackDatabase;
        boolean success = false;

        final String zipFileSourcePath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        final String unzippedPath = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                zipFileSourcePath,
                EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid),
                EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid),
                true /* overwrite */,
                this);

        if (unzippedPath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack database " +
                    "for %s.", eventOid));
            File archiveFile = new File(zipFileSourcePath);
            if (archiveFile.exists()) {
                archiveFile.delete();
            }
        } else {
            success = true;
            new File(zipFileSourcePath).delete();
        }

        return success;
    }

    /**
     * When startup work is pending, registers the receiver before enqueuing the startup service so
     * a quick finish signal is not missed, then blocks on the latch. Returns true if the signal
     * arrives within three minutes and false on timeout or interrupt; the receiver is unregistered
     * in every case.
     */
    boolean executeAppStartupTask() {
        if (StartupService.startupTaskNeeded()) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            registerLocalBroadcastReceiver(countDownLatch);

            StartupService.enqueueWork(ApplicationDelegate.getContext(),
                    new Intent(ApplicationDelegate.getContext(), StartupService.class));

            // Wait up to 3 minutes for the startup work to finish
            try {
                return countDownLatch.await(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                return false;
            } finally {
                unregisterLocalBroadcastReceiver();
            }
        }

        return true;
    }

    private void registerLocalBroadcastReceiver(final CountDownLatch countDownLatch) {
        // The receiver counts the latch down on any intent with the splash-finished action; the
        // field keeps it for unregistering.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                countDownLatch.countDown();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(receiver, intentFilter);
    }

    private void unregisterLocalBroadcastReceiver() {
        // Tolerates a null receiver and clears the field, so a second call does nothing.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(receiver);
        }

        receiver = null;
    }

    /**
     * Synchronize the event from server, to initialize database and other db dependencies.
     *
     * @param fromUrl directory url of the event; when empty, the v3 event fetch url is used
     */
    protected Event syncEvent(String eventOid, boolean isPreview, int retries, String fromUrl) {
        // Builds the request URL, issues a blocking GET and turns the response's event object into
        // an Event marked as updated by the server. With fromUrl, every query parameter except
        // event_secret is copied, e.g. ...?id=7&event_secret=x is sent as ...?id=7 and x is set on
        // the event. Otherwise the V3 fetch URL gets the oid and an optional preview flag.
        String sendUrl, event_secret = null;

        // If event url provides an event_secret, strip it out of the request url.
        // Keep it in a local variable and add it back to the output event object at the end.
        if (!TextUtils.isEmpty(fromUrl)) {
            Uri uri = Uri.parse(fromUrl);
            Uri.Builder newUri = Uri.parse(fromUrl).buildUpon().clearQuery();

            // copy each query param -- except event_secret
            for ( String paramName : uri.getQueryParameterNames() ) {
                String paramValue = uri.getQueryParameter(paramName);
                if ( !"event_secret".equals(paramName) ) {
                    newUri.appendQueryParameter(paramName, paramValue);
                } else {
                    event_secret = paramValue;
                }
            }
            sendUrl = newUri.toString();

        } else {
            // create URL for version 3 endpoint
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            uri.appendPath(eventOid);

            if (isPreview) {
                uri.appendQueryParameter("preview", "preview");
            }

            sendUrl = uri.toString();
        }

        // run synchronously
        HttpResult result = CompassHttpClient.getInstance().get(sendUrl, null, null).waitForResponse();

        // handle success if we got the event JSON
        if (result instanceof JsonHttpResult) {
            // The event is read from the event key of the response body; a body without it ends in
            // the null return below.
            JSONObject eventJSON = ((JsonHttpResult) result).json;

            if (eventJSON != null) {
                Event event = Event.fromJSON(eventJSON.optJSONObject("event"));
                if (event != null) {
                    // An empty or absent secret in the URL leaves the event's own secret in place.
                    if (!TextUtils.isEmpty(event_secret)) {
                        event.setEventSecret(event_secret);
                    }

                    // Set the updated version to be 'S'erver
                    event.setUpdatedBy("S");

                    return event;
                }
            }
        }
        // request failed; retry on timeout
        else if (result instanceof ErrorHttpResult) {
            // Only a timeout with retries left recurses, with one fewer retry; prepareEvent passes
            // 1, so at most two requests go out. Any other error falls through to null.
            ErrorHttpResult errorResult = (ErrorHttpResult) result;
            if (errorResult.error != null) {
                if (errorResult.error.getStatusCode() == HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT && retries > 0) {
                    CCLogger.warn(TAG, "syncEvent", "Sync failed due to TimeoutException, retrying");
                    return syncEvent(eventOid, isPreview, retries - 1, fromUrl);
                }
            }
        }

        CCLogger.error(TAG, "syncEvent", "Sync failed - no event object returned");
        return null;
    }

    /**
     * Returns null for an empty URL or local path, which callers treat as a skipped download;
     * otherwise the downloader shares this task's cancel flag.
     */
    LargeFileDownloader generateDownloader(String remoteUrlString, String localPath) {
        // no downloader without a remote URL.
        if (TextUtils.isEmpty(remoteUrlString)) { return null; }

        // localPath must be non-empty.
        if (TextUtils.isEmpty(localPath)) { return null; }

        LargeFileDownloader downloader = new LargeFileDownloader(remoteUrlString, localPath, cancel);

        return downloader;
    }

    /**
     * Maps a finished downloader's while-downloading path back to one of the four completed
     * archive paths for this oid and renames the file there, deleting an older completed file
     * first. A path matching none of the four, or a file that is gone, is left alone.
     */
    private void moveDownloadFileToCompleted(LargeFileDownloader downloader) {
        if (downloader == null) { return; }

        String downloadedPath = downloader.getPathLocal();
        if (downloadedPath == null) { return; }

        // Map the while-downloading filename to the completed filename
        String newPath = null;
        if (downloadedPath.equals(
                EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid))) {
            newPath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        } else if (downloadedPath.equals(
                EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid))) {
            newPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        } else if (downloadedPath.equals(
                EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid))) {
            newPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        } else if (downloadedPath.equals(
                EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid))) {
            newPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        }

        if (newPath == null) { return; }

        File downloadedFile = new File(downloadedPath);
        File newFile = new File(newPath);

        // If downloaded file does not exist, bail.
        if (!downloadedFile.exists()) { return; }

        // If the completed file already exists, remove it.
        if (newFile.exists()) {
            newFile.delete();
        }

        // Move to the completed filename
        downloadedFile.renameTo(newFile);
    }

    private void removeDownload() {
        // Deletes the event folder, its database folder and the temp directory, reporting through
        // RemoveStage ranges: 0 maps to 0 and is broadcast only if the last value was not 0, and
        // Finished maps 100 to 100. currentStage stays a remove stage afterwards.
        processDidBeginTask(this);
        currentStage = RemoveStage.Initialize;
        processDidUpdateToPercentComplete(0);

        // this should remove all data contained in an event (except those left in shared resources
        // directory).
        final String eventFolderPath = EventRelatedPathHelper.getEventFolder(eventOid);
        final File eventFolder = new File(eventFolderPath);

        currentStage = RemoveStage.RemoveAssets;
        // remove entire folder structure
        FileManager.getInstance().deleteDirectory(eventFolder);

        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            final File databaseFolder = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(databaseFolder);
        }

        cleanupTempDirectory();

        currentStage = RemoveStage.Finished;
        processDidUpdateToPercentComplete(100);
    }

    /**
     * Form without an exception extra.
     */
    protected void broadcast(String intentName, int progress, JSONObject eventJSON) {
        broadcast(intentName, progress, eventJSON, null);
    }
    /**
     * Progress -1 means no progress extra and a warning; the oid is always attached, the JSON as a
     * string and the exception only when present. The intent is sent only while the app is in the
     * foreground, so updates sent in the background are dropped, not queued.
     */
    protected void broadcast(String intentName, int progress, JSONObject eventJSON, Exception exception) {
        Intent intent = new Intent(intentName);

        if (progress != -1) {
            intent.putExtra("progress", progress);
        } else {
            CCLogger.warn(TAG, "broadcast", "progress not specified for action=" + intentName);
        }
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        if (eventJSON != null) {
            String serializedEventJSON = !(eventJSON instanceof JSONObject) ? eventJSON.toString() : JSONObjectInstrumentation.toString(eventJSON);
            intent.putExtra("downloadJSONObject", serializedEventJSON);
        }
        if (exception != null) {
            intent.putExtra("exception", exception);
        }

        // Only send the local broadcast if the app is in the foreground
        if (ApplicationDelegate.isForegrounded()) {
            LocalBroadcastManager.getInstance(
                    ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    // Methods from LongRunningProcessDelegate.

    private void processDidBeginTask(Object task) {
        // Start broadcast without progress; both callers pass this task, so the type check passes.
        if (task instanceof EventDownloadTask) {
            broadcast(DownloadReceiver.getStartAction("event"), -1, eventJSON);
        }
    }

    /**
     * Only an error during DownloadDatabase is kept for onTaskFailed and downloadEvent; errors in
     * other stages are logged and lead to removeDownload.
     */
    @Override
    public void processDidError(String message, Exception exception) {
        if (currentStage != null && currentStage == CreateStage.DownloadDatabase) {
            this.exception = exception;
        }

        // A download stopped message while the flag is set is taken as the result of pause or
        // cancel, so files are kept; the exception is still recorded above.
        if ("download stopped".equals(message) && cancel.get()){
            // The error is generated as a result of a user pause/cancel action; ignore it here.
            CCLogger.warn(TAG, "processDidError", "task was canceled/paused.");
            return;
        }

        CCLogger.error(TAG, "processDidError", String.format("Error at stage = %s. %s. Removing event files", currentStage, message));

        // error occurred at some stage of our processing.
        // remove any download information for this event.
        removeDownload();
    }

    /**
     * Maps stage-local progress to the overall figure and broadcasts only on change, e.g. 50 in
     * DownloadDatabase (40 to 60) gives 40 + round(50 × 0.2) = 50, and a second 50 sends nothing.
     * Updates are dropped while currentStage is null.
     */
    @Override
    public void processDidUpdateToPercentComplete(int percentComplete) {
        int newPercentOfTotal;
        if (currentStage != null) {
            newPercentOfTotal = currentStage.percentOfTotal(percentComplete);

            if (newPercentOfTotal != previousPercentOfTotal) {
                previousPercentOfTotal = newPercentOfTotal;
                broadcast(DownloadReceiver.getUpdateAction("event"), newPercentOfTotal, eventJSON);
            }
        }
    }

    /**
     * Only downloader completions rename a file; any other task object is ignored.
     */
    @Override
    public void processDidComplete(Object task) {
        if (task instanceof LargeFileDownloader) {
            moveDownloadFileToCompleted((LargeFileDownloader) task);
        }
    }

    /**
     * Implemented by both stage enums, so currentStage can hold either a create or a remove stage.
     */
    public interface IModuleStage {
        //  return current work done given percent complete [0-100] for current stage.
        int percentOfTotal(int percentCompleteStage);
    }

    /**
     * Substages of processing.
     * <p>
     *     value returned from percentOfTotal is the 0-100 percentage value where the
     *     [0-100] values of a stage range from startPercent to endPercent.
     * </p>
     * startPercent, endPercent in the range [0, 100]
     */
    public enum CreateStage implements IModuleStage {
        // initialization, before downloading.
        Initialize(0,0),

        // stages for downloading.
        DownloadAssets(0, 20),

        DownloadEventThemes(20, 30),

        DownloadIconPacks(30, 40),

        /**
         * The database download owns 20 points of the total, 40 to 60.
         */
        DownloadDatabase(40, 60),

        // stages for unpacking.
        UnpackAssets(60, 75),

        UnpackEventThemes(75, 80),

        UnpackIconPacks(80, 85),

        UnpackDatabase(85, 95),

        // Persist the event additions/updates to the database.
        WriteEventRecord(95, 100),

        /**
         * Finished, like Initialize, has a zero-width range, so any input maps to its single
         * value.
         */
        Finished(100, 100);

        private final int startPercent;
        private final int endPercent;

        CreateStage(int startPercent, int endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int percentCompleteStage) {
            // Scales 0–100 into the stage's width, e.g. UnpackAssets (60 to 75) at 33 gives 60 +
            // round(33 × 0.15) = 60 + round(4.95) = 65. Inputs outside 0–100 are not clamped.
            float stageRange = (endPercent - startPercent) / 100.0f;
            return startPercent + Math.round(percentCompleteStage * stageRange);
        }
    }

    //  for removing an event's downloaded data
    public enum RemoveStage implements IModuleStage {
        Initialize(0, 0),
        /**
         * Spans the whole range, so its input passes through unchanged.
         */
        RemoveAssets(0, 100),
        Finished(100, 100);

        private final int startPercent;
        private final int endPercent;

        RemoveStage(int startPercent, int endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int percentCompleteStage) {
            // Same mapping as CreateStage, e.g. 40 in RemoveAssets gives 0 + round(40 × 1.0) = 40.
            float stageRange = (endPercent - startPercent) / 100.0f;
            return startPercent + Math.round(percentCompleteStage * stageRange);
        }
    }
}
