/*
 * Starts event downloads and relays their outcomes from a single shared instance. A prepare
 * request is recorded as "queued" in EventCache, stored in mDownloaderMap by oid, and run on a
 * single-thread executor, so prepare tasks run one after another. A big-sync request runs on its
 * own new thread. The manager is the callback for every task it creates: it removes finished oids
 * from the map and forwards each progress, completion and failure report to its registered
 * callbacks. Pause and cancel take the task out of the map, then either flag the cached record
 * "pausedDownload" or delete it.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadManager implements EventDownloadCallback {
    private static EventDownloadManager instance;

    /**
     * A plain list; addCallback keeps a callback from being added twice.
     */
    ArrayList<EventDownloadCallback> callbacks = new ArrayList<EventDownloadCallback>();
    // A map of download tasks
    protected Map<String, EventDownloadTask> mDownloaderMap = Collections.synchronizedMap(new LinkedHashMap<String, EventDownloadTask>());

    /**
     * One worker thread, so queued prepare tasks run in submission order, never side by side.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private EventDownloadManager() {
    }

    public static EventDownloadManager getInstance() {
        if (instance == null) {
            // The second null check, taken under the class lock, stops two callers that both saw
            // null from each creating an instance.
            synchronized (EventDownloadManager.class) {
                if (instance == null) {
                    instance = new EventDownloadManager();
                }
            }
        }
        return instance;
    }

    public void executeTask(EventDownloadRequest request) {
        // Only the prepare and big sync types are handled; any other request type is silently dropped.
        switch (request.getTaskType()) {
            case EventDownloadService.MSG_PREPARE_EVENT_TASK:
                executePrepareEvent(request);
                break;
            case EventDownloadService.MSG_BIG_SYNC_TASK:
                executeBigSyncTask(request.getEventOid(), request.getDatabaseUrl(), request.isUserInitiated());
                break;
        }
    }

    public void executePrepareEvent(EventDownloadRequest request) {
        // Logged for every prepare request, even when the oid is already downloading and nothing
        // else happens.
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, request.getEventOid());
        // One task per oid: while an oid is in the map, a repeat request is ignored.
        if (!mDownloaderMap.containsKey(request.getEventOid())) {
            JSONObject eventJSON = request.getEventJSON();
            // With no JSON supplied, a minimal record holding only the oid is built.
            // addEventToCache sets the flag to "queued" in either case.
            if (eventJSON == null) {
                eventJSON = new JSONObject();
                try {
                    eventJSON.put("oid", request.getEventOid());
                    eventJSON.put("flag", "queued");
                } catch (JSONException e) {
                }
            }

            EventCache.getInstance().addEventToCache(eventJSON, "queued");

            EventDownloadTask task = new EventDownloadTask(request, this);
            // Stored before it reaches the executor, so the task's own completion or failure
            // callback finds the entry and removes it.
            mDownloaderMap.put(request.getEventOid(), task);
            executeEventDownloadTask(task);
        }
    }

    protected void executeEventDownloadTask(EventDownloadTask task) {
        mExecutorService.execute(task);
    }

    public void executeBigSyncTask(String eventOid, String databaseUrl, boolean isUserInitiated) {
        // Big sync bypasses the map and the executor. Pause and cancel here cannot reach it, and
        // several can run at once.
        new Thread(new EventBigsyncTask(eventOid, databaseUrl, this, isUserInitiated)).start();
    }


    public void addCallback(EventDownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(EventDownloadCallback callback) {
        callbacks.remove(callback);
    }

    public void pauseDownload(String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask task = mDownloaderMap.get(eventOid);
            if (task != null) {
                task.pause();
            }
            mDownloaderMap.remove(eventOid);
        }
        // The record is flagged "pausedDownload" whenever one exists, even if no task was running
        // for the oid.
        JSONObject obj = EventCache.getInstance().getCachedEvent(eventOid);
        if (obj != null) {
            EventCache.getInstance().addEventToCache(obj, "pausedDownload");
        }
    }

    public void cancelDownload(String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask task = mDownloaderMap.get(eventOid);
            if (task != null) {
                task.cancel();
            }
            mDownloaderMap.remove(eventOid);
        }
        // The cached record is deleted even when no task was running.
        EventCache.getInstance().removeEventFromCache(eventOid);
    }

    public void pauseAllDownloads() {
        // iterate through all existing downloads and pause them
        synchronized (mDownloaderMap) {
            // Iterating inside the map's monitor keeps concurrent put or remove calls through the
            // synchronized map from changing it mid-loop.
            for (EventDownloadTask task : mDownloaderMap.values()) {
                if (task != null) {
                    task.pause();
                }
                if (!TextUtils.isEmpty(task.eventOid)) {
                    String eventOid = task.eventOid;
                    JSONObject obj = EventCache.getInstance().getCachedEvent(eventOid);
                    if (obj != null) {
                        EventCache.getInstance().addEventToCache(obj, "pausedDownload");
                    }
                }
            }
            // Cleared after the loop, so later callbacks from the paused tasks find nothing left
            // to remove.
            mDownloaderMap.clear();
        }
    }

    //****** EventDownloadCallback Methods ******//


    @Override
    public void onDownloadProgressUpdate(int taskType, int progress, String eventOid) {
        for (int i = 0; i < callbacks.size(); i++) {
            // Runs on whichever thread the task reports from, which is the executor thread or a
            // big-sync thread.
            callbacks.get(i).onDownloadProgressUpdate(taskType, progress, eventOid);
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int result, String eventOid, ArrayList<String> activities, boolean isUserInitiated) {
        mDownloaderMap.remove(eventOid);
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadCompleted(taskType, result, eventOid, activities, isUserInitiated);
        }
    }

    @Override
    public void onDownloadFailed(int taskType, int error, String eventOid, Exception exception, boolean isUserInitiated) {
        mDownloaderMap.remove(eventOid);
        // A DownloadException from one task pauses every tracked download and flags their cached
        // records before the callbacks hear of the failure.
        if (exception instanceof DownloadException) {
            pauseAllDownloads();
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadFailed(taskType, error, eventOid, exception, isUserInitiated);
        }
    }
}
