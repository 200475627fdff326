package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClientThread;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.LinkedList;

/**
 * Downloads the server's changes for the selected event. Each pass runs the sync tasks one after
 * another, each after the previous one's done message: the event, its theme, the event database,
 * the user's data, attendees, contacts, notifications and polls; the user's travel data is
 * fetched beside them (AttendeeAttachmentService). The tasks' replies and network
 * callbacks come in on this thread's looper.
 */
public class DownSyncClientThread extends SynchronizationClientThread {
    public static final String TAG = "DownSyncClientThread";

    /**
     * 60 seconds; an attempt while the previous pass still waits for its tasks returns at once,
     * and the next try comes one more interval later.
     */
    private static final long SYNC_INTERVAL = 60000L;

    /** A task that sends no done message (e.g. ThemeSync without a theme URL) is given up after this. */
    private static final long TASK_TIMEOUT = 120000L;

    /** Replies from SyncTaskHelper: 0 = task done, 1 = big sync requested. */
    private static final int MSG_TASK_DONE = 0;
    private static final int MSG_BIG_SYNC = 1;
    /**
     * Kept on replyHandler and removed before each task, so only the current task's timer runs.
     */
    private static final int MSG_TASK_TIMEOUT = 2;

    private final SyncHandler syncHandler;

    // Made once per thread: PollingSync's throttle restarts with each new instance, and a new
    // AttendeeSync takes over the handler of a running one. They all share the kill flag, so
    // stopping the thread stops them.
    private final EventSync eventSync;
    private final ThemeSync themeSync;
    private final DatabaseSync databaseSync;
    private final UserAggregateSync userAggregateSync;
    private final AttendeeSync attendeeSync;
    private final NotificationSync notificationSync;
    private final PollingSync pollingSync;

    /**
     * pending and current are only touched on this thread: the pass and all replies come in on its
     * looper.
     */
    private final LinkedList<ISyncTask> pending = new LinkedList<>();
    private ISyncTask current;

    private Handler replyHandler;
    private Messenger replyTo;

    public DownSyncClientThread(SyncHandler syncHandler) {
        super(TAG);
        this.syncHandler = syncHandler;
        eventSync = new EventSync(getThreadKilled());
        themeSync = new ThemeSync(getThreadKilled());
        databaseSync = new DatabaseSync(null, getThreadKilled());
        userAggregateSync = new UserAggregateSync(getThreadKilled());
        attendeeSync = new AttendeeSync(getThreadKilled());
        notificationSync = new NotificationSync(null, getThreadKilled());
        pollingSync = new PollingSync(getThreadKilled());
    }

    @Override
    protected long getSyncInterval() {
        return SYNC_INTERVAL;
    }

    @Override
    protected void doSyncTask() throws InterruptedException {
        // No pass while offline, without an event, while the event database is being replaced,
        // or while the previous pass still waits for its tasks.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()
                || Event.getSelectedEventOid() == null
                || SynchronizationClient.getInstance().isBigSyncing()
                || !getIsSyncing().compareAndSet(false, true)) {
            return;
        }

        // Made in the first pass because it must be bound to this thread's looper, which exists
        // only once the thread runs.
        if (replyHandler == null) {
            replyHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    onTaskMessage(msg);
                }
            };
            replyTo = new Messenger(replyHandler);
        }

        // Drops whatever an earlier pass left.
        pending.clear();
        pending.add(eventSync);
        pending.add(themeSync);
        pending.add(databaseSync);
        pending.add(userAggregateSync);
        // The user's travel data comes with the user's other data (the travel screen asks for it too).
        AttendeeAttachmentService.fetchAttendeeAttachments(ApplicationDelegate.getContext(), Event.getSelectedEventOid());
        pending.add(attendeeSync);
        // A new one each pass: a ContactSync keeps its first error and then skips the shared list.
        pending.add(new ContactSync(null, getThreadKilled()));
        pending.add(notificationSync);
        pending.add(pollingSync);

        syncHandler.postSyncState(SyncObservable.STATE_SYNCING);
        runNextTask();
    }

    private void runNextTask() {
        replyHandler.removeMessages(MSG_TASK_TIMEOUT);
        // Once killed no task is run; the pass ends and isSyncing is cleared. An empty queue gives
        // null and ends the pass too.
        current = getThreadKilled().get() ? null : pending.poll();
        // An attendee sync still loading its pages from an earlier pass is not asked again: it
        // would send no done message.
        if (current instanceof AttendeeSync && AttendeeSync.isSyncRunning()) {
            // Recursion depth is bounded by the tasks left in pending.
            runNextTask();
            return;
        }
        if (current == null) {
            finishPass();
            return;
        }

        // Armed before the call: a done message comes through this thread's looper, so it is
        // handled only after sync() returns.
        replyHandler.sendEmptyMessageDelayed(MSG_TASK_TIMEOUT, TASK_TIMEOUT);
        try {
            current.sync(replyTo);
        } catch (InterruptedException e) {
            CCLogger.verbose(TAG, "runNextTask", "interrupted in " + current.getClass().getSimpleName());
            // With pending emptied, the next call ends the pass.
            pending.clear();
            runNextTask();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "runNextTask", current.getClass().getSimpleName() + " failed", e);
            // A failing task is skipped; the rest of the pass still runs.
            runNextTask();
        }
    }

    private void onTaskMessage(Message msg) {
        switch (msg.what) {
            case MSG_TASK_DONE:
                // A task may report done twice (DatabaseSync can): only the running task's first
                // done message moves on.
                if (current != null && current.getClass().getSimpleName().equals(msg.obj)) {
                    runNextTask();
                }
                break;
            case MSG_BIG_SYNC:
                // The event database is going to be replaced: the main thread downloads it, and
                // the rest of this pass would write into the old one.
                syncHandler.sendMessage(Message.obtain(msg));
                // The running task's own done message then finds pending empty and ends the pass.
                pending.clear();
                break;
            case MSG_TASK_TIMEOUT:
                if (current != null) {
                    CCLogger.warn(TAG, "onTaskMessage", "no done message from " + current.getClass().getSimpleName() + ", going on");
                }
                runNextTask();
                break;
            default:
                break;
        }
    }

    private void finishPass() {
        current = null;
        replyHandler.removeMessages(MSG_TASK_TIMEOUT);
        // Cleared so the next pass can run.
        getIsSyncing().set(false);
        syncHandler.postSyncState(SyncObservable.STATE_IDLE);
    }
}
