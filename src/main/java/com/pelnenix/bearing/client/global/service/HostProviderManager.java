package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static class managing {@link HostProvider} implementations.
 */
public class HostProviderManager {
    private static HashMap<String, HostProvider> providersMap;

    private static String currentDataCenter;
    private static String defaultAppDataCenter;

    /**
     * Initialize the data-center to provider map from the "precedence" setting and the
     * per data-center settings.
     */
    public synchronized static void init() {
        // The map is rebuilt from scratch each time, so removed data centers do not linger after a
        // reinit.
        providersMap = new HashMap<String, HostProvider>();
        final JSONArray precedenceJson = (JSONArray) SettingsHelper.settingJSONForName("precedence");
        if (precedenceJson != null) {
            final int jsonSize = precedenceJson.length();
            if (jsonSize > 0) {
                for (int i = 0; i < jsonSize; i++) {
                    String priority = precedenceJson.optString(i);
                    // The first entry in "precedence" is the default data center.
                    if (i == 0) {
                        defaultAppDataCenter = priority;
                    }

                    JSONObject centerSettings = (JSONObject) SettingsHelper.settingJSONForName(priority);
                    if (centerSettings != null) {
                        providersMap.put(priority, new DynamicHostProvider(centerSettings));
                    } else {
                        providersMap.put(priority, new StaticHostProvider());
                    }
                }
            }
        } else {
            // Precedence was null, use default values
            defaultAppDataCenter = "us";
            providersMap.put("us", new StaticHostProvider());
            providersMap.put("eu", new StaticHostProvider());
        }

        // The current data center comes from the user's selection and may name a center that has
        // no provider, in which case getProvider returns null.
        currentDataCenter = PreferencesHelper.getSelectedAppDataCenter();
    }

    /**
     *
     * @return the current {@link HostProvider} matching the selected data-center.
     */
    public static HostProvider getProvider() {
        if (providersMap == null) {
            init();
        }
        // Only when the feature is enabled does the reset assign a value; otherwise
        // currentDataCenter stays null and the lookup below returns null.
        if (currentDataCenter == null) {
            resetDataCenterToDefault();
        }
        return providersMap.get(currentDataCenter);
    }

    /**
     * @return the default app data center defined by the app, or in dgags
     */
    public static String getDefaultAppDataCenter() {
        // Cached after the first lookup; a later change to the precedence setting is not picked up
        // while the value is non-empty.
        if (!TextUtils.isEmpty(defaultAppDataCenter)) {
            return defaultAppDataCenter;
        } else {
            final JSONArray precedence = (JSONArray) SettingsHelper.settingJSONForName("precedence");
            if (precedence != null && precedence.length() > 0) {
                defaultAppDataCenter =  precedence.optString(0);
            } else {
                defaultAppDataCenter = "us";
            }
            return defaultAppDataCenter;
        }
    }

    /**
     * @return the data center currently being used by HostProviderManager to fetch
     * resource urls
     */
    public static String getCurrentDataCenter() {
        return currentDataCenter;
    }

    /**
     * Use the existing preferences to reset the current data center
     */
    public static synchronized void resetDataCenterToDefault() {
        if (isEnabled()) {
            final Event event = Event.getSelectedEvent();

            // Get the saved event data center, or else fallback to the user one
            if (event != null && !TextUtils.isEmpty(event.getOid())) {
                // An event with an oid uses the data center saved for that event, which takes
                // priority over the user's selection.
                currentDataCenter = PreferencesHelper.getEventDataCenter(event.getOid());
            }
            else {
                currentDataCenter = PreferencesHelper.getSelectedAppDataCenter();
            }
        }
    }

    /**
     * When a migration occurs, clean the existing map of data centers to providers.
     * This will make sure that we repopulate our providers properly with any existing
     * DB changes
     */
    public synchronized static void appDatabaseMigrationOccurred() {
        // Clearing the map forces the next getProvider call to rebuild it from the migrated
        // settings.
        providersMap = null;
    }

    /**
     * Set the currently used Data Center.  This is typically used when the selection in
     * settings is updated.
     * @param center target data center
     */
    public static synchronized void setCurrentDataCenter(String center) {
        currentDataCenter = center;
    }

    /**
     * This method checks for a feature to make sure that this feature can be turned off.
     * @return true if this feature is ON
     */
    public static boolean isEnabled() {
        return ApplicationSettings.isFeatureEnabled("data_center_switch");
    }
}
