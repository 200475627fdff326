package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a "cached" opened Event, kept in shared preferences.
 */
public class OpenedEvent {
    /**
     * One opened event per application is kept in a single preferences file, and save() overwrites
     * its keys.
     */
    protected JSONObject eventJSON;
	
	/**
	 * Intialize a new instance of this class based on a JSONObject representing a full Event
	 * 
	 * @param eventJson - JSONObject representing an Event
	 */
	public OpenedEvent(JSONObject eventJson) {
		this.eventJSON = eventJson;
	}
	
	public OpenedEvent(final Event theEvent) {
        this.eventJSON = theEvent.toJSON();
	}
	
	public OpenedEvent() {}
	
	/**
	 * Saves relevant Event data to be used later
	 */
	public void save() {
        if (this.eventJSON == null) {
            return;
        }

        // The JSON is parsed into an Event first. If parsing fails, nothing is written and the
        // previously saved values stay.
        final Event event = Event.fromJSON(this.eventJSON);

        if (event == null) {
            return;
        }

		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("oid", event.getOid());
		editor.putString("short_name", event.getShortName());
		editor.putString("name", event.getName());
		final List<String> features = event.getFeatures();
		editor.putStringSet("features", new HashSet<String>(features));
		editor.putString("json", this.eventJSON instanceof JSONObject ? JSONObjectInstrumentation.toString(this.eventJSON) : this.eventJSON.toString());
		editor.putString("game_settings_url", event.getGameSettingsUrl());
		editor.putString("sync_url", event.getSyncUrl());
		editor.putString("default_home", event.getDefaultHome());
		editor.putString("content_mode", event.getContentMode());
		// apply() writes to disk in the background, but getters in this process see the new values
		// at once.
		editor.apply();
	}
	
	/**
	 * Returns the OID for the OpenedEvent or null if it's not set
	 * @return OID for the OpenedEvent or null if it's not set
	 */
	public String getOid() {
		return getPreferences().getString("oid", null);
	}
	
	/**
	 * Returns the Short Name for the OpenedEvent or null if it's not set
	 * @return Short Name for the OpenedEvent or null if it's not set
	 */
	public String getShortName() {
		return getPreferences().getString("short_name", null);
	}
	
	/**
	 * Returns the Name for the OpenedEvent or null if it's not set
	 * @return Name for the OpenedEvent or null if it's not set
	 */
	public String getName() {
		return getPreferences().getString("name", null);
	}

	/**
	 * Returns whether or not the given feature is enabled for the OpenedEvent
	 * @param feature the feature to check for
	 * @return boolean representing feature availability
	 */
	public boolean isFeatureEnabled(Event.Feature feature) {
		// When no features are stored, every feature reads as disabled.
		Set<String> features = getPreferences().getStringSet("features", null);
		return features != null && features.contains(feature.value());
	}
	
	/**
	 * Returns the full Event JSON that was initially passed in or null is it wasn't set
	 * @return the full Event JSON that was initially passed in or null is it wasn't set
	 */
	public JSONObject getJSON() {
		String json = getPreferences().getString("json", null);
        JSONObject jsonObject = null;
        try {
            // Missing, empty or unparsable JSON all yield null.
            if (!TextUtils.isEmpty(json)) {
                jsonObject = JSONObjectInstrumentation.init(json);
            }
        } catch (JSONException e) { /*do nothing*/ }

        return jsonObject;
	}
	
	/**
	 * Returns the game settings URL for the Event or null if it's not set
	 * @return the game settings URL for the Event or null if it's not set
	 */
	public String getGameSettingsUrl() {
		return getPreferences().getString("game_settings_url", null);
	}
	
	/**
	 * Returns the sync URL for the Event or null if it's not set
	 * @return the sync URL for the Event or null if it's not set
	 */
	public String getSyncUrl() {
		return getPreferences().getString("sync_url", null);
	}
	
	/**
	 * Returns the default home for the Event or null if it's not set
	 * @return the default home for the Event or null if it's not set 
	 */
	public String getDefaultHome() {
		return getPreferences().getString("default_home", null);
	}

    public String getContentMode() {
        // "standard" is returned when no content mode was saved.
        return getPreferences().getString("content_mode", "standard");
    }

	public boolean isLite() {
        // An event counts as lite only when the application-wide flag is on and the content mode
        // is "limited".
        if (!ApplicationSettings.isFeatureEnabled("limited_content_client_apps")) {
            return false;
        }
        String contentMode = getContentMode();
        return "limited".equals(contentMode);
    }

    /**
     * Login, My Stuff, badges and social features are all off exactly when the event is lite.
     */
    public boolean isLoginEnabled() {
        return !isLite();
    }

    public boolean isMyStuffEnabled() {
        return !isLite();
    }

    public boolean isBadgesEnabled() {
        return !isLite();
    }

    public boolean isAllSocialEnabled() {
        return !isLite();
    }

	/**
	 * Clears all data for the OpenedEvent
	 */
	public void clear() {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Removes every key, including the stored JSON and features.
		editor.clear();
		editor.apply();
	}

	/**
	 * Listen for changed event data that happen async
	 */
	public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// SharedPreferences holds listeners weakly, so callers must keep their own reference for
		// the listener to keep firing.
		getPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Stop listening for changed event data that happen async
	 */
	public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	protected SharedPreferences getPreferences() {
		String applicationID = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
		// The file name includes the application oid, so apps with different oids keep separate
		// opened-event data.
		String prefsName = String.format("pelnenix_app_%s_openedevent_preferences", applicationID);
		return ApplicationDelegate.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
