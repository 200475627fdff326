package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/***
 * Manages polling of pending session scheduling requests on a background thread.
 * Poll results are dispatched to {@link SchedulingRequestPollCallback}.
 */
public class SessionSchedulingPollingManager {
    private static final String TAG = SessionSchedulingPollingManager.class.getSimpleName();

    /**
     * Double-checked locking in getInstance relies on this field being volatile, so a thread never
     * sees a half-built instance.
     */
    private static volatile SessionSchedulingPollingManager instance;
    private Handler pollingHandler;
    private HandlerThread schedulingPollingThread;
    private Set<String> pollingUrls;
    private String eventOid;


    private SessionSchedulingPollingManager() {
        // The thread is started once per process and never quit; every poll and the pending-item
        // scan run on it in posting order.
        schedulingPollingThread = new HandlerThread("Session Registration Status Polling Thread");
        schedulingPollingThread.start();
        pollingHandler = new Handler(schedulingPollingThread.getLooper());
        // Concurrent set because callers on other threads add URLs while the polling thread
        // removes them.
        pollingUrls = Sets.newConcurrentHashSet();
    }

    public static SessionSchedulingPollingManager getInstance() {
        if (null == instance) {
            synchronized (SessionSchedulingPollingManager.class) {
                if (null == instance) {
                    instance = new SessionSchedulingPollingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes polling for pending schedule items of the given event, unless it is already set up for it.
     *
     * @param eventOid The current event oid.
     */
    public void initializePollingPendingScheduledActivitiesForEvent(final String eventOid) {
        // With the session_capacity feature off, nothing is reset or scheduled and any earlier
        // polling keeps running.
        if (!ApplicationSettings.isFeatureEnabled("session_capacity")) return;

        // An empty or null event oid means no current event: all queued polls are dropped and the
        // remembered oid is cleared, so the next non-empty oid always reinitializes.
        if (TextUtils.isEmpty(eventOid)) {
            stopPollingForEvent();
            this.eventOid = null;
            return;
        }

        // Same event as last time: polling already set up is left alone rather than restarted.
        if (TextUtils.equals(this.eventOid, eventOid)) {
            return;
        }
        forceInitializingSchedulingPollingManager(eventOid);
    }

    /**
     * Forces the polling to initialize.
     *
     * @param eventOid The event oid tied to this polling.
     */
    public void forceInitializingSchedulingPollingManager(final String eventOid) {
        if (!ApplicationSettings.isFeatureEnabled("session_capacity")) return;

        // Pending polls are cleared before the new oid is stored so no queued poll survives a
        // switch of event.
        stopPollingForEvent();
        this.eventOid = eventOid;

        // The database lookup runs on the polling thread, not the caller's thread.
        pollingHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ScheduleItem> schedul_items = ScheduleItem.findByCriteria(ScheduleItem.class, "registration_status", Arrays.asList(ScheduleItem.RegistrationStatus.pending_registration.name(), ScheduleItem.RegistrationStatus.pending_unregistration.name()));
                for (ScheduleItem scheduleItem : schedul_items) {
                    // Each item polls with the event oid captured at post time, not the field,
                    // which may change later.
                    schedulePollForPendingScheduleItem(scheduleItem, eventOid);
                }
            }
        });
    }

    /**
     * Stops any polling happening for any event oid.
     */
    private void stopPollingForEvent() {
        // A null token removes every queued runnable and message, including a posted pending-item
        // scan that has not run yet.
        pollingHandler.removeCallbacksAndMessages(null);
        // Clearing the URL set lets the same URLs be scheduled again after a restart.
        pollingUrls.clear();
    }


    /**
     * Schedules polling for a pending schedule item for registration or unregistration.
     *
     * @param item     {@link ScheduleItem} The schedule item pending.
     * @param eventOid The event oid tied to this polling.
     */
    private void schedulePollForPendingScheduleItem(ScheduleItem item, String eventOid) {
        String pollingUrl = item.getRegistrationStatusUrl();
        // Anything other than pending_registration, including null, is treated as an unregister.
        boolean toRegister = ScheduleItem.RegistrationStatus.pending_registration.name().equals(item.getRegistrationStatus());
        String operation = toRegister ? "register"
                                      : "unregister";

        Session session = SyncObject.findFirstByOid(Session.class, item.getEntityRecordOid());
        SessionReservationRequestContextWrapper context = new SessionReservationRequestContextWrapper(
                null,
                item.getEntityRecordOid(),
                item.getOid(),
                eventOid,
                operation,
                session != null ? session.getCapacityType() : "unlimited");

        // No body, no delay: the first poll for each pending item is queued right away.
        schedulePoll(pollingUrl, null, context.getJsonObject(), 0L);
    }

    /**
     * Schedules a request polling in a separated thread.
     *
     * @param pollingUrl  The URL to poll.
     * @param context     The context to be consumed in the broadcast. see {@link SessionReservationRequestContextWrapper}
     * @param delayMillis The delay to wait once called and memorized in the queue.
     * @param body        data to send with the request
     */
    public void schedulePoll(final String pollingUrl, final JSONObject body, final JSONObject context, long delayMillis) {
        if (!TextUtils.isEmpty(pollingUrl)) {
            // At most one queued poll per URL; a second call for a URL still waiting is dropped,
            // whatever its delay or context.
            if (pollingUrls.contains(pollingUrl)) return;

            pollingUrls.add(pollingUrl);
            CCLogger.log(TAG, "schedulePoll", String.format(Locale.US, "url = \"%s\", context = \"%s\", delayMillis = \"%d\"", pollingUrl, context, delayMillis));
            pollingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removed before the request goes out so the callback can schedule the next
                    // poll for the same URL.
                    pollingUrls.remove(pollingUrl);

                    CompassHttpClient hc = CompassHttpClient.getInstance();
                    // The result is delivered to SchedulingRequestPollCallback, which receives the
                    // context JSON.
                    hc.get(pollingUrl, body, context).dispatch(SchedulingRequestPollCallback.class);
                }
            }, delayMillis);
        }
    }
}
