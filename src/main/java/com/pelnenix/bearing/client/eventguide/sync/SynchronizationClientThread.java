package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelnenix.util.CCLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A sync thread: it runs {@link #doSyncTask()} once after the start delay and then again every
 * {@link #getSyncInterval()} until it is killed. The thread runs a looper, so sync tasks that
 * create handlers on it get their callbacks delivered here.
 */
public abstract class SynchronizationClientThread extends HandlerThread {
    private static final String TAG = "SynchronizationClientThread";

    /** Message asking for the next sync pass. */
    private static final int MSG_SYNC_PASS = 1000;

    /**
     * 30 seconds.
     */
    private static final long DEFAULT_SYNC_INTERVAL = 30000L;

    /** Set by a subclass while a pass does its work, so passes do not overlap. */
    private final AtomicBoolean isSyncing = new AtomicBoolean();

    /** Set once when the thread is stopped; the sync helpers share it as their interrupt flag. */
    private final AtomicBoolean threadKilled = new AtomicBoolean();

    private volatile Handler passHandler;

    protected SynchronizationClientThread(String name) {
        super(name);
    }

    /** One sync pass; runs on this thread. */
    protected abstract void doSyncTask() throws InterruptedException;

    /** Time between the end of one pass and the start of the next. */
    protected long getSyncInterval() {
        return DEFAULT_SYNC_INTERVAL;
    }

    public AtomicBoolean getIsSyncing() {
        return isSyncing;
    }

    public AtomicBoolean getThreadKilled() {
        return threadKilled;
    }

    /** Starts the thread; the first pass runs after the delay (milliseconds). */
    public void startSync(long delay) {
        // start() must come before getLooper(), which gives null for a thread that is not alive.
        start();
        // Until this is set, runOnSyncThread runs work on the caller's thread.
        passHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SYNC_PASS) {
                    runPass();
                }
            }
        };
        // A negative delay is taken as 0.
        passHandler.sendEmptyMessageDelayed(MSG_SYNC_PASS, Math.max(0L, delay));
    }

    /**
     * Stops the thread for good: the kill flag stops the helpers between items, the looper quits
     * and a blocking request is interrupted.
     */
    public void kill() {
        // Set first so a helper checking the flag stops even if the interrupt lands outside a
        // blocking call.
        threadKilled.set(true);
        quit();
        synchronized (this) {
            interrupt();
        }
    }

    /**
     * Runs the work on this thread, after anything already queued on it; before the thread
     * starts or once it is stopped, runs it on the calling thread.
     */
    public void runOnSyncThread(Runnable work) {
        Handler handler = passHandler;
        // post() returns false once the looper has quit; the work then runs on the caller's thread
        // instead of being lost.
        if (handler == null || threadKilled.get() || !handler.post(work)) {
            work.run();
        }
    }

    private void runPass() {
        if (threadKilled.get()) {
            return;
        }
        try {
            doSyncTask();
        } catch (InterruptedException e) {
            CCLogger.verbose(TAG, "runPass", getName() + " interrupted, stopping");
            // Quits the looper, so no further pass is scheduled.
            kill();
            return;
        } catch (RuntimeException e) {
            // One failed pass must not end the thread; the next pass tries again.
            CCLogger.error(TAG, "runPass", getName() + " sync pass failed", e);
        }
        // The next pass is timed from the end of this one; a pass whose tasks reply later ends its
        // doSyncTask early, so the interval then counts from when its tasks were started.
        if (!threadKilled.get()) {
            passHandler.sendEmptyMessageDelayed(MSG_SYNC_PASS, getSyncInterval());
        }
    }
}
