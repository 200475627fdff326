package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadCallback;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Main-thread end of the sync threads: it keeps the sync state the screens observe, and runs
 * the big sync (full event database download) that a down sync asks for.
 */
public class SyncHandler extends Handler implements EventDownloadCallback {
    private static final String TAG = "SyncHandler";

    /** From DatabaseSync through SyncTaskHelper.sendBigSyncMessage: data holds the url and the basis date. */
    static final int MSG_BIG_SYNC_REQUESTED = 1;
    /** arg1 is the new state of a down sync pass. */
    static final int MSG_SYNC_STATE = 10;

    /** EventBigsyncTask reports itself as task type 2. */
    private static final int BIG_SYNC_TASK_TYPE = 2;

    private final SyncObservable observable = new SyncObservable();

    /**
     * Volatile: read on the download thread in isOwnBigSync, written on the main thread.
     */
    private volatile boolean bigSyncing;
    private volatile String bigSyncEventOid;
    private volatile long bigSyncBasisDate;

    SyncHandler() {
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    /** True from a big sync's request until its download has completed or failed. */
    boolean isBigSyncing() {
        return bigSyncing;
    }

    /** May be called from any thread; the state changes on the main thread. */
    public void postSyncState(int state) {
        obtainMessage(MSG_SYNC_STATE, state, 0).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_BIG_SYNC_REQUESTED:
                Bundle data = msg.getData();
                // The keys must match the bundle SyncTaskHelper.sendBigSyncMessage fills.
                startBigSync(data.getString("big_sync_url"), data.getLong("lastDownSyncUTC"));
                break;
            case MSG_SYNC_STATE:
                // While a big sync runs its steps are what the screens show.
                if (!bigSyncing) {
                    observable.setSyncState(msg.arg1);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    private void startBigSync(String url, long basisDate) {
        String eventOid = Event.getSelectedEventOid();
        // A request while a big sync runs is dropped, as is one without a selected event or url.
        if (bigSyncing || eventOid == null || url == null) {
            return;
        }
        CCLogger.verbose(TAG, "startBigSync", "big sync of event " + eventOid);
        // The fields are set before the callback is added, so the download thread's first callback
        // already passes isOwnBigSync.
        bigSyncing = true;
        bigSyncEventOid = eventOid;
        bigSyncBasisDate = basisDate;
        observable.setSyncState(SyncObservable.STATE_BIG_SYNC_DOWNLOADING);

        // Registered for good (this handler lives as long as the app): removing it while the
        // manager walks its callbacks on the download thread would skip another listener.
        EventDownloadManager manager = EventDownloadManager.getInstance();
        manager.addCallback(this);
        manager.executeBigSyncTask(eventOid, url, false);
    }

    private boolean isOwnBigSync(int taskType, String eventOid) {
        // Callbacks of other downloads (other task types or events) are ignored.
        return bigSyncing && taskType == BIG_SYNC_TASK_TYPE && eventOid != null && eventOid.equals(bigSyncEventOid);
    }

    // EventDownloadCallback: called on the big sync's download thread.

    @Override
    public void onDownloadProgressUpdate(int taskType, final int progress, String eventOid) {
        // The progress value is used as the sync state, so it must be one of the STATE_BIG_SYNC_*
        // values.
        if (!isOwnBigSync(taskType, eventOid)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                observable.setSyncState(progress);
            }
        });
    }

    @Override
    public void onDownloadCompleted(int taskType, int result, String eventOid, ArrayList<String> activities, boolean isUserInitiated) {
        if (!isOwnBigSync(taskType, eventOid)) {
            return;
        }
        // The new database holds the server's data as of the basis date: the next down sync
        // asks for the changes since then.
        AbstractSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date(bigSyncBasisDate));
        post(new Runnable() {
            @Override
            public void run() {
                bigSyncing = false;
                observable.setSyncState(SyncObservable.STATE_IDLE);
            }
        });
    }

    @Override
    public void onDownloadFailed(int taskType, int error, String eventOid, Exception exception, boolean isUserInitiated) {
        if (!isOwnBigSync(taskType, eventOid)) {
            return;
        }
        CCLogger.error(TAG, "onDownloadFailed", "big sync of event " + eventOid + " failed, error " + error, exception);
        post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the main thread, so a MSG_SYNC_STATE queued before this runnable is
                // still held back.
                bigSyncing = false;
                observable.setSyncState(SyncObservable.STATE_BIG_SYNC_FAILED);
                // notifyObservers is synchronous, so observers see FAILED before IDLE, in that
                // order.
                observable.setSyncState(SyncObservable.STATE_IDLE);
            }
        });
    }
}
