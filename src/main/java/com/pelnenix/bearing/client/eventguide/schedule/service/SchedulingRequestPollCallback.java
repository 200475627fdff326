/*
 * Retries a failed session-scheduling status poll after a delay, or else passes the error to the
 * parent's failure handling. A 424 with a hub message follows that message's
 * "status_poll_schedule" array, using one delay per external-dependency retry. Any other error
 * uses a fixed one-entry delay schedule. Both retry counters live in the request context JSON, and
 * each branch zeroes the other's counter, so switching between error kinds restarts the count.
 * When a schedule runs out or the message can't be parsed, control falls through to
 * super.onBackgroundError.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingRequestPollCallback extends SessionReservationCallback {
    /**
     * The delay is in milliseconds, as passed to schedulePoll. Having one entry means a non-424
     * error gets exactly one retry, 8000 ms later.
     */
    private static final long[] errorRetryingSchedule = {8000L};

    @Override
    public void onBackgroundError(HttpRequestDetails details, ErrorHttpResult errorHttpResult) {
        JSONObject contextJSON = details.context();
        SessionReservationRequestContextWrapper wrapper = new SessionReservationRequestContextWrapper(contextJSON);

        String serverMsg = null;
        if(null != errorHttpResult.error)
            serverMsg = errorHttpResult.error.getHubErrorMessage();

        //this is when we can potentially get a hub message telling us when
        //to try again later
        if(errorHttpResult.statusCode == 424 && !TextUtils.isEmpty(serverMsg)) {
            wrapper.setNthErrorRetry(0);

            try {
                //if we find messaging that tells us when to retry, follow it
                int dependencyRetries = wrapper.getNthExternalDependencyRetry();
                JSONArray serverMsgJSON = JSONObjectInstrumentation.init(serverMsg).optJSONArray("status_poll_schedule");

                // The counter indexes the server's delays. For example, with [5000, 10000] and a
                // counter of 0, a poll is scheduled after 5000 ms and the counter becomes 1. At a
                // counter of 2 the check fails and the error goes to the parent. A missing array
                // also falls through.
                if(serverMsgJSON != null && dependencyRetries < serverMsgJSON.length()) {
                    wrapper.setNthExternalDependencyRetry(dependencyRetries + 1);
                    SessionSchedulingPollingManager.getInstance().schedulePoll(
                            details.url(),
                            null,
                            wrapper.getJsonObject(),
                            serverMsgJSON.optInt(dependencyRetries, 0)
                    );
                    return;
                }
            } catch (JSONException exception) {
                //an unparseable message means no retry is scheduled
            }
        } else { //these are other server errors
            wrapper.setNthExternalDependencyRetry(0);
            int retryNumber = wrapper.getNthErrorRetry();
            // The first such error sees 0, polls again after 8000 ms and stores 1. The next error
            // sees 1, is not below 1, and falls through.
            if(retryNumber < getDefaultErrorRetrySchedule().length) {
                wrapper.setNthErrorRetry(retryNumber + 1);
                SessionSchedulingPollingManager.getInstance().schedulePoll(
                        details.url(),
                        null,
                        wrapper.getJsonObject(),
                        getDefaultErrorRetrySchedule()[retryNumber]
                );
                return;
            }
        }
        super.onBackgroundError(details, errorHttpResult);
    }

    private long[] getDefaultErrorRetrySchedule() {
        return errorRetryingSchedule;
    }
}
