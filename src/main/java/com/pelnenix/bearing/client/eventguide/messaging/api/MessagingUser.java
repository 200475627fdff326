/*
 * Holds one channel member's oid and status, read from a JSON object with "oid" and "status"
 * strings. The status text is mapped to the nested Status enum, and MessagingChannel uses these
 * values to find a member by oid and to check whether that member is blocking.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingUser {
    private static final String TAG = MessagingUser.class.getSimpleName();

    public enum Status {
        BLOCKING("blocking"),
        DISABLED("disabled"),
        ENABLED("enabled"),
        UNKNOWN("unknown");

        String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive: "enabled" gives ENABLED, but "Enabled", null or
         * any other text gives UNKNOWN. So setStatus never stores null.
         */
        public static Status fromValue(String val) {
            if (val == null) {
                return UNKNOWN;
            }

            if (val.equals(ENABLED.getValue())) {
                return ENABLED;
            } else if(val.equals(BLOCKING.getValue())){
                return BLOCKING;
            } else if(val.equals(DISABLED.getValue())){
                return DISABLED;
            } else {
                return UNKNOWN;
            }
        }
    }

    private String oid;
    private Status status;

    public MessagingUser(JSONObject result) {
        buildUserFromResult(result);
    }

    /**
     * The oid is read first. If it is missing, the exception skips the status read, and status
     * stays null rather than UNKNOWN.
     */
    private void buildUserFromResult(JSONObject result) {
        try {
            setOid(result.getString("oid"));
            setStatus(result.getString("status"));
        } catch (JSONException e) {
            CCLogger.log(TAG, "buildUserFromResult", "Unable to build user from result = " + result);
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = Status.fromValue(status);
    }
}
