package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncClientThread;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

/**
 * Runs the event's synchronization while an event screen is open (SyncCounter starts and stops
 * it): one thread downloads the server's changes, one sends the queued local changes.
 */
public class SynchronizationClient {
    private static final String TAG = "SynchronizationClient";

    private static SynchronizationClient instance;

    private final SyncHandler syncHandler = new SyncHandler();

    private DownSyncClientThread downSyncThread;
    private UpSyncClientThread upSyncThread;

    private SynchronizationClient() {
    }

    /**
     * Synchronized so two threads cannot each make an instance.
     */
    public static synchronized SynchronizationClient getInstance() {
        if (instance == null) {
            instance = new SynchronizationClient();
        }
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    public boolean isBigSyncing() {
        return syncHandler.isBigSyncing();
    }

    /**
     * Starts both sync threads; their first pass runs after the delay (milliseconds). Threads
     * already running are left as they are.
     */
    public synchronized void startSync(long delay) {
        CCLogger.verbose(TAG, "startSync", "delay " + delay);
        // stopSync nulls the field, so a restart makes a new thread; a thread cannot be started
        // twice.
        if (downSyncThread == null) {
            downSyncThread = new DownSyncClientThread(syncHandler);
            downSyncThread.startSync(delay);
        }
        UpSyncClientThread upSync = getUpSyncThread();
        // The upsync thread may already exist unstarted (made by enqueueUpsyncItem); only a NEW
        // thread is started, since start() on a started thread throws IllegalThreadStateException.
        if (upSync.getState() == Thread.State.NEW) {
            upSync.startSync(delay);
        }
    }

    /** Stops both threads; the work they were doing stops at its next interrupt check. */
    public synchronized void stopSync() {
        CCLogger.verbose(TAG, "stopSync", "stopping sync threads");
        if (downSyncThread != null) {
            downSyncThread.kill();
            // Nulled so the next startSync makes fresh threads.
            downSyncThread = null;
        }
        if (upSyncThread != null) {
            upSyncThread.kill();
            upSyncThread = null;
        }
        // Posted, not set, because stopSync may run off the main thread and the observable changes
        // only there.
        syncHandler.postSyncState(SyncObservable.STATE_IDLE);
    }

    /**
     * Queues a change that could not be sent now (offline, signed out, blocked); the upsync
     * thread sends it on a later pass. The queue is saved, so it outlives the app.
     */
    public synchronized void enqueueUpsyncItem(final QueuedShareItem item) {
        final UpSyncClientThread upSync = getUpSyncThread();
        // The queue is only touched on the upsync thread while it runs.
        upSync.runOnSyncThread(new Runnable() {
            @Override
            public void run() {
                upSync.getUpSyncCache().enqueue(item);
            }
        });
    }

    /** The current upsync thread, made (not started) when there is none. */
    private UpSyncClientThread getUpSyncThread() {
        if (upSyncThread == null) {
            // The queue is shared by all caches and each new cache restores the saved queue of
            // the selected event into it: empty it first so no item is queued twice.
            UpsyncCache.clearUpsyncQueue();
            upSyncThread = new UpSyncClientThread();
        }
        return upSyncThread;
    }
}
