/*
 * Sends a DELETE for the user's registration to the v3 unregistration url, with the schedule
 * item's oid as the last path segment. It sends no body. The answer goes to
 * SessionReservationCallback, with the request context attached.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

import org.json.JSONObject;

/**
 * Do Session Unregistration Network Actions: deletes the user's registration (the scheduled
 * activity) of the session.
 */
public class SessionUnregistrationTask extends SessionReservationTask {

    public SessionUnregistrationTask(SessionSchedulingRequest request) {
        super(request);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session activity, ScheduleItem scheduleItem) {
        // A DELETE carries no JSON body here; dispatch passes this null on to the client.
        return null;
    }

    @Override
    protected String getRequestUrl(Session activity, ScheduleItem scheduleItem) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_UNREGISTRATION_URL);
        // When the session has no local schedule item, no oid is appended and the base
        // unregistration url is used as it is.
        if (scheduleItem != null) {
            builder.appendEncodedPath(scheduleItem.getOid());
        }
        return builder.toString();
    }

    @Override
    protected void dispatch(String url, JSONObject context, JSONObject body) {
        // The context goes with the request so the complete handlers can recover the session and
        // schedule item oids from details.context().
        CompassHttpClient.getInstance().delete(url, body, context).dispatch(SessionReservationCallback.class);
    }
}
