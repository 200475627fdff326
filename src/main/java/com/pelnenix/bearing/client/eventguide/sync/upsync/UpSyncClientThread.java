/*
 * Runs one upsync pass on a background synchronization thread: when the network is up and the
 * upsync queue has an item, it checks that an event is selected and then hands the queue to a
 * lazily built UpSyncHelper. The isSyncing flag from the superclass is set in sendChangesToServer
 * and cleared in doSyncTask's finally block, so a pass started through doSyncTask releases it
 * again even when the helper throws.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClientThread;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

public class UpSyncClientThread extends SynchronizationClientThread {
    public static final String TAG = "UpSyncClientThread";

    private final UpsyncCache cache = new UpsyncCache();
    private UpSyncHelper _userUpsync;

    public UpSyncClientThread() {
        super("UpSyncClientThread");
    }

    @Override
    protected void doSyncTask() throws InterruptedException {
        // This return comes before the try block, so the syncing flag and the start and end log
        // hooks are untouched when the device is offline or the queue is empty.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()
                || cache.peek() == null) {
            return;
        }

        try {
            logStart();

            final Event event = Event.getSelectedEvent();
            if (event == null) {
                CCLogger.warn(TAG, "doSyncTask", "No event selected skipping upsync");
            } else {
                sendChangesToServer();
            }
        } catch (final InterruptedException e) {
            // interrupt ends the upsync; queued items stay in the cache for the next run
            CCLogger.warn(getClass(), "run", "interrupted" + e.getMessage());
            throw e;
        } finally {
            // always clear the syncing flag so we can sync again eventually
            getIsSyncing().set(false);
            logEnd();
        }
    }

    /**
     * Empty hooks called around each pass; a subclass can override them.
     */
    public void logStart() {
    };

    public void logEnd() {
    };

    public void sendChangesToServer() throws InterruptedException {
        // only one at a time!
        if (!getIsSyncing().compareAndSet(false, true)) {
            return;
        }
        synchronized (this) {
            if (isInterrupted()) {
                throw new InterruptedException("UpSyncThread interrupted");
            }
        }
        getUserUpsync().sync();
    }

    public UpsyncCache getUpSyncCache() {
        return cache;
    }

    public UpSyncHelper getUserUpsync() {
        if (_userUpsync == null) {
            // The helper shares the thread-killed flag, so setting that flag makes the helper's
            // checkInterrupt throw between queue items. The helper also reads the same cache that
            // doSyncTask peeks.
            _userUpsync = new UpSyncHelper(getThreadKilled(), cache);
        }
        return _userUpsync;
    }
}
