/*
 * Counts live activities that implement ActiveEventHelper.IActiveEventContext, starts the
 * SynchronizationClient when that count becomes positive, and stops it five seconds after the
 * count reaches zero. Callers pass each activity to increment, ensure and decrement; any other
 * activity passed to increment or ensure stops sync at once. A pending stop is cancelled if
 * another event activity arrives within the delay.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;

/* 
 * This class counts the active event activities that are running so that
 * synchronization only runs while at least one of them is present.
 */
public class SyncCounter {

    private static final String TAG = "SyncCounter";

    protected int  syncableActivityCount =   0;
    protected boolean syncIsEnabled      = false;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the delayed stop runs on
     * that thread, which must have a Looper.
     */
    private Handler  handler     = new Handler();
    private Runnable delayedStop = null;

    public void increment(Activity activity) {
        if (!(activity instanceof ActiveEventHelper.IActiveEventContext)) {
            /*
             * Non ActiveEventContext should not trigger the sync at all.
             */
            if (syncIsEnabled) {
                stopSync();
            }
            return;
        }
        syncableActivityCount++;
        if (syncShouldRun()) {
            if (!syncIsEnabled) {
                CCLogger.verbose(TAG, "increment: ", "will start sync");
                SynchronizationClient.getInstance().startSync(0L);
                syncIsEnabled = true;
            } else {
                // Sync is already on, so this only cancels a stop posted by decrement, e.g. count
                // 1 drops to 0, then an event activity brings it back to 1 within five seconds.
                handler.removeCallbacks(delayedStop);
            }
        }
    }

    /**
     * Ensure sync is started if criteria for it happens to be switched to true, but it hasn't been started yet.
     */
    public void ensure(Activity activity) {
        // Restarts sync when the count is positive but sync is off, e.g. count is 1 and a
        // non-event activity's increment stopped sync without changing the count.
        boolean isActiveEventContext = activity instanceof ActiveEventHelper.IActiveEventContext;
        if (!isActiveEventContext) {
            /*
             * Non ActiveEventContext should not trigger the sync at all.
             */
            if (syncIsEnabled) {
                stopSync();
            }
        } else {
            if (isActiveEventContext) {
                if (syncShouldRun()) {
                    if (!syncIsEnabled) {
                        CCLogger.verbose(TAG, "ensure: ", "resume/start sync due to sync was stopped unintentionally.");
                        SynchronizationClient.getInstance().startSync(0L);
                        syncIsEnabled = true;
                    }
                }
            }
        }
    }

    public void decrement(Activity activity) {
        if (!(activity instanceof ActiveEventHelper.IActiveEventContext)) {
            return;
        }
        syncableActivityCount--;
        if (syncShouldRun() == false) {
            if (syncIsEnabled) {
                CCLogger.verbose(TAG, "decrement: ", "will stop sync");
                delayedStop = new Runnable() {
                    @Override
                    public void run() {
                        CCLogger.verbose(TAG, "run:", "stopping sync");
                        stopSync();
                    }
                };
                handler.postDelayed(
                        delayedStop,
                        TimeUnit.SECONDS.toMillis(5)
                        );

            }
        }
    }

    /**
     * Also cancels any pending delayed stop, halts map inflation and records the current time as
     * the selected event's inactivity timestamp.
     */
    private void stopSync() {
        SynchronizationClient.getInstance().stopSync();
        syncIsEnabled = false;
        handler.removeCallbacks(delayedStop);
        MapInflateManager.getInstance().stop();
        PreferencesHelper.setInactivityTimestampForEvent(Event.getSelectedEventOid(), System.currentTimeMillis());
    }

    public synchronized boolean syncShouldRun() {
        return syncableActivityCount > 0;
    }
}
