package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.res.Resources;
import android.os.Messenger;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.cvent.pollingsdk.PollingSDK;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that enables syncing via Cvent's Polling SDK. This class adheres
 * to the {@link ISyncTask} protocol in order to allow it to be composed alongside
 * other sync objects.
 */
public class PollingSync implements ISyncTask {
    /**
     * Static, so the five-minute throttle is shared by every instance. Each constructor call
     * resets it, which allows an immediate sync.
     */
    protected static long lastSyncTime;

    //--------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //--------------------------------------------------------------------------

    private final AtomicBoolean interrupt;

    //--------------------------------------------------------------------------
    // INITIALIZERS
    //--------------------------------------------------------------------------

    public PollingSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        lastSyncTime = 0;
    }

    //--------------------------------------------------------------------------
    // ISYNCTASK INTERFACE
    //--------------------------------------------------------------------------

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(final Messenger callback) throws InterruptedException {
        // The done message is sent whether or not a sync was requested, so callers waiting on the
        // callback are never left blocked.
        if (PollingSDK.initialized() && hasSyncIntervalPassed()) {
            PollingSDK.requestSync();
            lastSyncTime = System.currentTimeMillis();
        }

        SyncTaskHelper.sendDoneMessage(this, callback);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    public static void resetLastSyncTime() {
        lastSyncTime = 0;
    }

    /**
     * The interval comes from the polling_sdk_sync_interval_in_minutes resource.
     * The comparison is strict: with an interval of 5, exactly 300000 ms since the last sync is
     * not enough.
     */
    protected boolean hasSyncIntervalPassed() {
        Resources resources = ApplicationDelegate.getContext().getResources();
        int intervalMinutes = resources.getInteger(R.integer.polling_sdk_sync_interval_in_minutes);
        long interval = System.currentTimeMillis() - lastSyncTime;
        return interval > TimeUnit.MINUTES.toMillis(intervalMinutes);
    }
}
