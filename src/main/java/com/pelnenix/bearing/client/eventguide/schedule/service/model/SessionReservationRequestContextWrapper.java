/*
 * Holds the request context that travels with a session reservation or status poll as a single
 * JSONObject, read and written through typed accessors. The six-argument constructor builds a
 * fresh context, and the polling manager passes its getJsonObject() result to schedulePoll. The
 * JSONObject constructor wraps an existing context without copying it, so setters write into the
 * caller's object and later readers of that object see the updated counters.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionReservationRequestContextWrapper {
    private static final String TAG = SessionReservationRequestContextWrapper.class.getSimpleName();

    private static final String EVENT_OID_KEY = "eventOid";
    private static final String SCHEDULE_ITEM_OID_KEY = "scheduleItemOid";
    private static final String SESSION_OID_KEY = "sessionOid";
    private static final String RESERVATION_OPERATION = "operation";
    private static final String SESSION_CAPACITY = "sessionCapacityType";
    private static final String NTH_POLLING = "nthPolling";
    private static final String NTH_RETRY_ERROR = "nthErrorRetrying";

    public static final String FIELD_METRICS = "metrics";

    private final JSONObject jsonObject;

    public SessionReservationRequestContextWrapper(String metrics, String sessionOid, String scheduleItemOid,
                                                   String eventOid, String reservationOperation, String sessionCapacityType) {

        // org.json drops a key when put is given null, so a null argument, such as the null
        // metrics the polling manager passes, leaves that key absent and its string getter returns
        // an empty string.
        this.jsonObject = new JSONObject();
        try {
            jsonObject.put(FIELD_METRICS, metrics);
            jsonObject.put(EVENT_OID_KEY, eventOid);
            jsonObject.put(SESSION_OID_KEY, sessionOid);
            jsonObject.put(SCHEDULE_ITEM_OID_KEY, scheduleItemOid);
            jsonObject.put(RESERVATION_OPERATION, reservationOperation);
            jsonObject.put(SESSION_CAPACITY, sessionCapacityType);
        } catch (JSONException e) {
            CCLogger.error(TAG, "constructor", "Error initializing session reservation request context", e);
        }
    }

    public SessionReservationRequestContextWrapper(JSONObject context) {
        // A null context is replaced by an empty object, so every getter falls back to its default
        // instead of failing.
        this.jsonObject = context != null ? context : new JSONObject();
    }

    public String getScheduleItemOid() {
        return jsonObject.optString(SCHEDULE_ITEM_OID_KEY);
    }

    public String getSessionOid() {
        return jsonObject.optString(SESSION_OID_KEY);
    }

    public String getEventOid() {
        return jsonObject.optString(EVENT_OID_KEY);
    }

    public String getReservationOperation() {
        return jsonObject.optString(RESERVATION_OPERATION);
    }

    public String getSessionCapacityType() {
        return jsonObject.optString(SESSION_CAPACITY);
    }

    /**
     * Counters absent from the context read as 0, so a freshly built context starts counting from
     * zero.
     */
    public int getNthPolling() {
        return jsonObject.optInt(NTH_POLLING, 0);
    }

    public void setNthPolling(int number) {
        try {
            jsonObject.putOpt(NTH_POLLING, number);
        } catch (JSONException e) {
            // ignored
        }
    }

    /**
     * This counter is stored under its own literal key, separate from the general error-retry
     * counter kept under NTH_RETRY_ERROR.
     */
    public int getNthExternalDependencyRetry() {
        return jsonObject.optInt("nthExDependencyErrorRetrying", 0);
    }

    public void setNthExternalDependencyRetry(int number) {
        try {
            jsonObject.putOpt("nthExDependencyErrorRetrying", number);
        } catch (JSONException e) {
            // ignored
        }
    }

    public int getNthErrorRetry() {
        return jsonObject.optInt(NTH_RETRY_ERROR, 0);
    }

    public void setNthErrorRetry(int number) {
        try {
            jsonObject.putOpt(NTH_RETRY_ERROR, number);
        } catch (JSONException e) {
            // ignored
        }
    }

    /**
     * Sets both error counters back to 0 but leaves the polling count untouched.
     */
    public void resetDependencyErrorRetries() {
        try {
            jsonObject.putOpt(NTH_RETRY_ERROR, 0);
            jsonObject.putOpt("nthExDependencyErrorRetrying", 0);
        } catch (JSONException e) {
            // ignored
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
