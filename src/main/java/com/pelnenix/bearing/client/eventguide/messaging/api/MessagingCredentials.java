/*
 * Parses a JSON response holding a "credentials" object into publish, subscribe and auth keys,
 * which are then only read through getters. All parsing happens once, in the constructor, and
 * there are no setters, so the keys do not change after construction.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingCredentials {
    private static final String TAG = MessagingCredentials.class.getSimpleName();

    private String publishKey;
    private String subscribeKey;
    private String authKey;

    public MessagingCredentials(JSONObject result) {
        buildCredentialsFromResult(result);
    }

    /**
     * If "credentials" or any of the three keys is missing, the JSONException is only logged. Keys
     * read before the failure keep their values and the rest stay null, so callers can get null
     * from any getter.
     */
    private void buildCredentialsFromResult(JSONObject result) {
        try {
            JSONObject credentialsObj = result.getJSONObject("credentials");
            publishKey = credentialsObj.getString("publish_key");
            subscribeKey = credentialsObj.getString("subscribe_key");
            authKey = credentialsObj.getString("auth_key");
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildCredentialsFromJson", "Unable to build credentials, result = " + result);
        }
    }

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    @Override
    public String toString() {
        return super.toString() +
                "{ publishKey = " + publishKey + ", subscribeKey = " + subscribeKey + ", authKey = " + authKey + " }";
    }
}
