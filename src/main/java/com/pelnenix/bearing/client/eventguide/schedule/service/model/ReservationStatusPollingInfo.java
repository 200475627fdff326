package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How to follow a pending reservation ("status_data" of a reservation response): the url to poll,
 * the delays before each poll (milliseconds), and when the request expires (epoch milliseconds).
 */
public class ReservationStatusPollingInfo {

    private final String statusUrl;
    private final long[] statusPollSchedule;
    private final long expiresAt;

    public ReservationStatusPollingInfo(JSONObject statusData) {
        // A missing or JSON-null "status_url" gives null rather than a "null" string.
        statusUrl = statusData.isNull("status_url") ? null : statusData.optString("status_url");
        JSONArray schedule = statusData.optJSONArray("status_poll_schedule");
        // A missing array gives an empty schedule. A non-numeric entry becomes 0.
        statusPollSchedule = new long[schedule != null ? schedule.length() : 0];
        for (int i = 0; i < statusPollSchedule.length; i++) {
            statusPollSchedule[i] = schedule.optLong(i, 0L);
        }
        // A missing "expires_at" gives 0.
        expiresAt = statusData.optLong("expires_at", 0L);
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public long[] getStatusPollSchedule() {
        // Returns the array itself, so a caller's changes to it are seen here.
        return statusPollSchedule;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
