/*
 * Fills the inherited placeholder-to-host map from a JSON settings object, so that
 * HostProvider.substituteHost can replace a placeholder such as "<hub>" in a url with the
 * configured host. Each JSON key is the placeholder with its angle brackets removed by getJsonKey,
 * so "<hub>" is read from the key "hub".
 */
package com.pelnenix.bearing.client.global.service;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The regular implementation of a {@link HostProvider} using values from a JSON settings object.
 *
 */
public class DynamicHostProvider extends HostProvider {
    private static final String TAG = DynamicHostProvider.class.getSimpleName();

    public DynamicHostProvider(final JSONObject hostSettings) {
        super();
        // JSONObject.getString throws JSONException when a key is absent, and one catch covers
        // every put. The first missing key therefore stops the filling: entries put before it stay
        // in urlMap, later ones are never added, and substituteHost returns urls with those
        // placeholders unchanged.
        try {
            urlMap.put(HUB_VALUE, hostSettings.getString(getJsonKey(HUB_VALUE)));
            urlMap.put(V3_VALUE, hostSettings.getString(getJsonKey(V3_VALUE)));
            urlMap.put(ACCOUNTS_VALUE, hostSettings.getString(getJsonKey(ACCOUNTS_VALUE)));
            urlMap.put(DIRECTORY_VALUE, hostSettings.getString(getJsonKey(DIRECTORY_VALUE)));

            urlMap.put(CHAT_VALUE, hostSettings.getString(getJsonKey(CHAT_VALUE)));
            urlMap.put(SVC_VALUE, hostSettings.getString(getJsonKey(SVC_VALUE)));
            urlMap.put(OEG_VALUE, hostSettings.getString(getJsonKey(OEG_VALUE)));
            urlMap.put(ATTENDEE_DIR_VALUE, hostSettings.getString(getJsonKey(ATTENDEE_DIR_VALUE)));
            urlMap.put(PROFILE_VALUE, hostSettings.getString(getJsonKey(PROFILE_VALUE)));

            urlMap.put(LOGIN_VALUE, hostSettings.getString(getJsonKey(LOGIN_VALUE)));
            urlMap.put(QUESTIONS_VALUE, hostSettings.getString(getJsonKey(QUESTIONS_VALUE)));
            urlMap.put(POLLING_VALUE, hostSettings.getString(getJsonKey(POLLING_VALUE)));
            urlMap.put(CLICK_VALUE, hostSettings.getString(getJsonKey(CLICK_VALUE)));
            urlMap.put(VERSION_VALUE, hostSettings.getString(getJsonKey(VERSION_VALUE)));
            urlMap.put(ANALYTICS_VALUE, hostSettings.getString(getJsonKey(ANALYTICS_VALUE)));
            urlMap.put(GAME_VALUE, hostSettings.getString(getJsonKey(GAME_VALUE)));

        } catch (JSONException e) {
            CCLogger.error(TAG, "DynamicHostProvider", "Error parsing Json", e);
        }
    }

}
