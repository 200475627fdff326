/*
 * Turns a reservation or status-poll response JSON into read-only fields, and can also build an
 * equivalent error response locally. The constructor reads each field once and the getters only
 * return what it stored, so a field missing from the JSON stays null for the object's lifetime.
 * buildErrorReservationResponse assembles a JSON object with the same keys the constructor reads
 * and passes it back through the constructor, so a locally built error and a server error are read
 * the same way.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.model.ScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationResponse {

    private String requestStatus;
    private JSONArray errors;
    private String sessionOid;
    private String scheduleItemOid;
    private ScheduleItem scheduleActivity;
    private ReservationStatusPollingInfo pollInfo;
    private String requestAction;

    public ReservationResponse(JSONObject responseJSON) {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // stores null instead of the string optString would otherwise return.
        this.requestStatus = responseJSON.isNull("status") ? null : responseJSON.optString("status");
        this.errors = responseJSON.optJSONArray("errors");
        this.sessionOid = responseJSON.isNull("activity_oid") ? null : responseJSON.optString("activity_oid");
        this.scheduleItemOid = responseJSON.isNull("scheduled_activity_oid") ? null : responseJSON.optString("scheduled_activity_oid");

        // scheduled_activity and status_data are parsed only when present as JSON objects;
        // otherwise scheduleActivity and pollInfo stay null.
        JSONObject activityJSON = responseJSON.optJSONObject("scheduled_activity");
        if (activityJSON != null) {
            this.scheduleActivity = (ScheduleItem) AggregateDeserializer.fromPropertyJSON(ScheduleItem.class, "schedule_item", activityJSON);
        }
        if (responseJSON.optJSONObject("status_data") != null) {
            this.pollInfo = new ReservationStatusPollingInfo(responseJSON.optJSONObject("status_data"));
        }
        this.requestAction = responseJSON.isNull("operation") ? null : responseJSON.optString("operation");
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public JSONArray getErrors() {
        return errors;
    }

    public String getSessionOid() {
        return sessionOid;
    }

    public String getScheduleItemOid() {
        return scheduleItemOid;
    }

    public ScheduleItem getScheduleActivity() {
        return scheduleActivity;
    }

    public ReservationStatusPollingInfo getPollInfo() {
        return pollInfo;
    }

    /**
     * Builds an error response locally from the given operation, status, oids and error code.
     * Returns null if the response JSON could not be built.
     */
    public static ReservationResponse buildErrorReservationResponse(String operation, String errorType, String sessionOid, String scheduleItemOid, String errorMessageCode) {
        JSONObject rawResponse = new JSONObject();
        ReservationResponse errorResponse = null;
        try {
            rawResponse.put("operation", operation);
            rawResponse.put("status", errorType);

            JSONObject errorMessage = new JSONObject();
            errorMessage.put("code", errorMessageCode);

            JSONArray errors = new JSONArray();
            errors.put(errorMessage);
            rawResponse.put("errors", errors);

            // putOpt skips a null oid, so the constructor sees that key as missing and its getter
            // returns null; for example sessionOid null with scheduleItemOid "s1" gives
            // getSessionOid() null and getScheduleItemOid() "s1".
            rawResponse.putOpt("activity_oid", sessionOid);
            rawResponse.putOpt("scheduled_activity_oid", scheduleItemOid);
        } catch (JSONException jsonException) {
            rawResponse = null;
        }

        if (rawResponse != null) {
            errorResponse = new ReservationResponse(rawResponse);
        }
        return errorResponse;
    }
}
