/*
 * Sends a session registration. The body carries only the activity oid, and the URL is the fixed
 * V3 registration endpoint whatever arguments arrive. The request is POSTed with its context JSON
 * and answered by SessionReservationCallback.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Do Session Registration Network Actions.
 */
public class SessionRegistrationTask extends SessionReservationTask {
    private static final String TAG = "SessionRegistrationTask";

    public SessionRegistrationTask(SessionSchedulingRequest request) {
        super(request);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session activity, ScheduleItem scheduleItem) {
        JSONObject body = new JSONObject();

        // If the put fails, the error is only logged, and an empty body is still returned and
        // sent.
        try {
            body.put("activity_oid", activity.getOid());
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildSessionRequestJSONBody", "Error adding activity oid to request body", e);
        }

        return body;
    }

    @Override
    protected String getRequestUrl(Session activity, ScheduleItem scheduleItem) {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_REGISTRATION_URL).toString();
    }

    @Override
    protected void dispatch(String url, JSONObject context, JSONObject body) {
        // The callback here is the base SessionReservationCallback, not the polling subclass. An
        // error on this first POST therefore gets no timed retry and goes straight to failure
        // handling.
        CompassHttpClient.getInstance().post(url, body, context).dispatch(SessionReservationCallback.class);
    }
}
