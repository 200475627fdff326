package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationStatusPollingInfo;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONArray;

/**
 * Handles reservation responses and status polls. Results for an event that is no longer selected
 * are dropped; pending responses schedule further polls from the server's schedule.
 */
public class SessionReservationCallback extends AsyncDispatchCallback {
    private static final String TAG = "SessionReservationCallback";

    public interface SessionReservationCompleteHandler {
        /**
         * Code that will be executed on success.
         *
         * @param details        Contains the same HttpRequestDetails object that was sent down via
         *                       the dispatch method.
         * @param reservationResponse struct that represents a poll response with success state.
         */
        void handleSuccess(HttpRequestDetails details, ReservationResponse reservationResponse);

        /**
         * Code that will be executed on failure.
         *
         * @param details        Contains the same HttpRequestDetails object that was sent down via
         *                       the dispatch method.
         * @param reservationResponse struct that represents a poll response with failure state.
         */
        void handleFailure(HttpRequestDetails details, ReservationResponse reservationResponse);

        /**
         * Code that will be executed when the session reservation request has expired.
         *
         * @param details        Contains the same HttpRequestDetails object that was sent down via
         *                       the dispatch method.
         */
        void handleExpired(HttpRequestDetails details);
    }

    @Override
    public void onBackgroundComplete(HttpRequestDetails details, JsonHttpResult result) {
        //if this was started while a different event was active then skip processing
        if(!shouldProceed(details)){
            return;
        }
        ReservationResponse response = new ReservationResponse(result.json);
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());
        // Null for an empty or unrecognized operation; the success and failure branches then throw
        // on the call.
        SessionReservationCompleteHandler completeHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());

        switch(response.getRequestStatus()) {
            case "success":
                completeHandler.handleSuccess(details, response);
                break;
            case "pending":
                handlePendingRequest(details, response);
                break;
            case "expired":
                handleExpiredRequest(details);
                break;
            case "failed":
            // Any unknown status is treated as a failure.
            default:
                completeHandler.handleFailure(details, response);
                logRequestFailedWithSpecificReasonMetric(contextWrapper, response);
                break;
        }
    }

    /**
     * Handle when a pending request comes back.
     * Send out another poll to check on status later.
     *
     * @param details contains our request context from the application
     * @param reservationResponse contains fields relevant to a polling response
     */
    private void handlePendingRequest(HttpRequestDetails details, ReservationResponse reservationResponse) {
        ReservationStatusPollingInfo pollInfo = reservationResponse.getPollInfo();
        if (pollInfo == null) {
            CCLogger.error(TAG, "handlePendingRequest", "Error grabbing the polling info. Please check with the server team");
            return;
        }

        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());
        // A pending response shows the dependency has answered, so the 424 retry counter starts
        // again from zero.
        contextWrapper.resetDependencyErrorRetries();

        // record the status url on the schedule item
        ScheduleItem scheduleItem = ScheduleItem.findWithRecordOid(contextWrapper.getSessionOid());
        if (scheduleItem != null) {
            scheduleItem.setRegistrationStatusUrl(pollInfo.getStatusUrl());
            scheduleItem.save();
        }

        int nthPolling = contextWrapper.getNthPolling();
        long[] pollingSchedule = pollInfo.getStatusPollSchedule();
        if (nthPolling < pollingSchedule.length) {
            long retryInMilli = pollingSchedule[nthPolling];
            long nowInMilli = System.currentTimeMillis();

            // past expiry: jump to the end of the schedule so this is the last poll
            if (nowInMilli > pollInfo.getExpiresAt()) {
                nthPolling = pollingSchedule.length;
            } else {
                nthPolling++;
            }
            contextWrapper.setNthPolling(nthPolling);
            SessionSchedulingPollingManager.getInstance().schedulePoll(
                pollInfo.getStatusUrl(),
                null,
                contextWrapper.getJsonObject(),
                retryInMilli
            );
        } else {
            // we reached the end of the polling schedule, check if the end is past expire
            long nowInMilli = System.currentTimeMillis();
            // At the end of the schedule the request is reported as expired only once the expiry
            // time has passed; otherwise polling just stops.
            if (nowInMilli > pollInfo.getExpiresAt()) {
                handleExpiredRequest(details);
            }
        }
    }

    /**
     * Generic method for handling the scenario that a successfully returned response resulted
     * in the registration request expiring.
     *
     * @param details the request details
     */
    private void handleExpiredRequest(HttpRequestDetails details) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());
        SessionReservationCompleteHandler completeHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());
        completeHandler.handleExpired(details);
        AnalyticsEngine.logSessionEnrollmentRequestError(
            TrackedParameterValue.EVENT_SCHEDULE_ITEM_REASON_EXPIRED.toString(),
            contextWrapper.getReservationOperation(),
            contextWrapper.getSessionCapacityType(),
            contextWrapper.getSessionOid());
    }

    private void logRequestFailedWithSpecificReasonMetric(SessionReservationRequestContextWrapper contextWrapper,
                                                          ReservationResponse reservationResponse) {
        JSONArray errors = reservationResponse.getErrors();
        String errorCode = null;
        // grab the first error code from the errors list
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null) {
            // Only the first error code is logged; it stays null when there are no errors.
            errorCode = errors.optJSONObject(0).optString("code", null);
        }
        AnalyticsEngine.logSessionEnrollmentRequestError(errorCode,
                contextWrapper.getReservationOperation(),
                contextWrapper.getSessionCapacityType(),
                contextWrapper.getSessionOid());
    }

    @Override
    public void onBackgroundError(HttpRequestDetails details, ErrorHttpResult errorHttpResult) {
        if(!shouldProceed(details)) return;

        // Without a context there is no operation or oid to report, so nothing is done.
        if (details.context() == null) {
            return;
        }
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());

        boolean wasConnectionError = false;
        if (errorHttpResult.error != null) {
            // These status codes count as connectivity failures and are reported as
            // error_connecting.
            switch (errorHttpResult.error.getStatusCode()) {
                case DEVICE_OFFLINE:
                case CONNECT_EXCEPTION:
                case NETWORK_REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                    wasConnectionError = true;
                    break;
            }
        }

        AnalyticsEngine.logSessionEnrollmentRequestError(
                TrackedParameterValue.EVENT_SCHEDULE_ITEM_REASON_GENERIC.toString(),
                contextWrapper.getReservationOperation(),
                contextWrapper.getSessionCapacityType(),
                contextWrapper.getSessionOid());
        String failureReason = "unknown_failure";
        String sessionOid = null;
        String scheduleItemOid = null;

        // Register failures carry the session oid, while unregister and unknown operations carry
        // the schedule item oid.
        switch(contextWrapper.getReservationOperation()) {
            case "register":
                if(wasConnectionError) {
                    failureReason = "error_connecting";
                }
                sessionOid = contextWrapper.getSessionOid();
                break;
            case "unregister":
            default:
                if(wasConnectionError) {
                    failureReason = "error_connecting";
                }
                scheduleItemOid = contextWrapper.getScheduleItemOid();
                break;
        }

        // Handler is null for unknown operations, so handleFailure would throw in that case.
        SessionReservationCompleteHandler handler = getReservationCompleteHandler(contextWrapper.getReservationOperation());
        ReservationResponse reservationResponse = ReservationResponse.
                buildErrorReservationResponse(
                    contextWrapper.getReservationOperation(), "failed", sessionOid, scheduleItemOid, failureReason);
        handler.handleFailure(details, reservationResponse);
    }

    private boolean shouldProceed(HttpRequestDetails details) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());
        // TextUtils.equals treats two nulls as equal, so a context with no event oid still
        // proceeds when no event is selected.
        return TextUtils.equals(contextWrapper.getEventOid(), Event.getSelectedEventOid());
    }

    SessionReservationCompleteHandler getReservationCompleteHandler(String operation) {
        SessionReservationCompleteHandler completeHandler = null;
        if (!TextUtils.isEmpty(operation)) {
            switch (operation) {
                case "register":
                    completeHandler = new SessionRegistrationCompleteHandler();
                    break;
                case "unregister":
                    completeHandler = new SessionUnregistrationCompleteHandler();
                    break;
                default:
                    CCLogger.warn(TAG, "getReservationCompleteHandler", "unrecognized operation: " + operation);
                    break;
            }
        }
        return completeHandler;
    }
}
