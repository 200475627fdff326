package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

import org.json.JSONObject;

/**
 * Asks the hub to register the user for a session with limited capacity, or to drop the
 * registration; the answer (possibly pending, then polled) goes to {@link SessionReservationCallback}.
 * Subclasses say where the request goes and what it carries.
 */
public abstract class SessionReservationTask extends AsyncTask<Void, Void, Void> {

    protected final SessionSchedulingRequest request;

    public SessionReservationTask(SessionSchedulingRequest request) {
        this.request = request;
    }

    protected abstract JSONObject buildSessionRequestJSONBody(Session activity, ScheduleItem scheduleItem);

    protected abstract String getRequestUrl(Session activity, ScheduleItem scheduleItem);

    /**
     * Sends the request; context travels with it to the callback and to any poll.
     */
    protected abstract void dispatch(String url, JSONObject context, JSONObject body);

    @Override
    protected Void doInBackground(Void... params) {
        Session activity = request.getSession();
        // Without a session nothing is sent, so no completion handler runs for this request.
        if (activity == null) {
            return null;
        }
        // Null when the session is not on the schedule yet. The schedule item oid in the context
        // is then null.
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(activity);
        // The completion handlers read the session and schedule item oids from this context when
        // the response lacks them.
        SessionReservationRequestContextWrapper context = new SessionReservationRequestContextWrapper(
                request.getMetricContext(),
                activity.getOid(),
                scheduleItem != null ? scheduleItem.getOid() : null,
                request.getEventOid(),
                request.getReservationOperation(),
                activity.getCapacityType());
        // dispatch is called on the background thread of doInBackground.
        dispatch(getRequestUrl(activity, scheduleItem), context.getJsonObject(), buildSessionRequestJSONBody(activity, scheduleItem));
        return null;
    }
}
