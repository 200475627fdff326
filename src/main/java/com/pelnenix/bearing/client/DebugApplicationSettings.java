/*
 * Keeps in-memory debug overrides for a fixed list of feature names, loads them from a
 * per-application SharedPreferences file when the class is first used, and writes them back on
 * save. ApplicationSettings.isFeatureEnabled checks isOverridable and then
 * isOverriddenFeatureEnabled, so overrides apply only while overrideFlags is true. The setters
 * change memory only until save is called.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {
	private static HashMap<String, Boolean> debugFlags = new HashMap<String, Boolean>();
	public static List<String> debugFeatureNames = new ArrayList<String>();
	static {
		debugFeatureNames.add("updated_schedule_format");
		debugFeatureNames.add("custom_attendee_fields");
		debugFeatureNames.add("login_update");
		debugFeatureNames.add("game");
		debugFeatureNames.add("diagnostic_tool");
		debugFeatureNames.add("login_inactivity_timeout");
		debugFeatureNames.add("live_qa");
		debugFeatureNames.add("version_checker");
		debugFeatureNames.add("schedule_icons");
		debugFeatureNames.add("activity_feed_comments");
		debugFeatureNames.add("activity_feed_flagging");
		debugFeatureNames.add("session_rules");
		debugFeatureNames.add("sponsorship");
		debugFeatureNames.add("limited_content_client_apps");
		debugFeatureNames.add("travel_data");
		debugFeatureNames.add("session_capacity");
		debugFeatureNames.add("attendee_set_up");
		debugFeatureNames.add("appt_integ_accept_decline");
		debugFeatureNames.add("attendee_profile");
		debugFeatureNames.add("ext_appts_option");
		debugFeatureNames.add("new_attendee_experience");
		debugFeatureNames.add("attendee_directory_privacy_client");
		debugFeatureNames.add("core_analytics_integration");
		debugFeatureNames.add("data_center_switch");
		debugFeatureNames.add("access_token_expiration");
		debugFeatureNames.add("custom_terms_and_conditions");
	}
	private static Boolean overrideFlags = false;


	/**
	 * Static initializers run in textual order, so the list above is filled and this file is
	 * opened before the block below reads it; loading the class needs ApplicationDelegate's
	 * context.
	 */
	public static final SharedPreferences SHARED_PREFERENCES = getSharedPrefs();

	static {
		// A name with no stored value defaults to its configured value from enabled_features, so
		// an untouched flag matches the configuration.
		for( String key : debugFeatureNames )
			debugFlags.put(key, SHARED_PREFERENCES.getBoolean(key, ApplicationSettings.isConfiguredFeatureEnabled( key )));
		
		overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
	}

	public static void setOverrideFlags( boolean flag )
	{
		overrideFlags = flag;
	}
	
	public static boolean getOverrideFlags()
	{
		return overrideFlags;
	}

	public static boolean isOverridable( final String featureName )
	{
		return overrideFlags && debugFeatureNames.contains( featureName );
	}

	/**
	 * Names outside debugFeatureNames are stored but never reach isOverridable or save.
	 */
	public static void overrideFeatureFlag( final String featureName, final boolean thisOverride )
	{
		debugFlags.put( featureName, thisOverride );
	}

	public static boolean isOverriddenFeatureEnabled( final String featureName )
	{
		Boolean thisOverride = debugFlags.get( featureName );
		// A name never loaded or overridden reads as false, not as its configured value.
		return thisOverride != null ? thisOverride.booleanValue() : false;
	}

	private static SharedPreferences getSharedPrefs() {
		String applicationOid = ApplicationDelegate.getAppOid();
		// For an app oid of 42 the file is pelnenix_app_preferences_42.
		return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s",applicationOid), Context.MODE_PRIVATE);
	}

	public static void save()
	{
		final SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();

		editor.putBoolean( "overrideFlags", overrideFlags );
		for( String key : debugFeatureNames )
			editor.putBoolean(key, isOverriddenFeatureEnabled(key));
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
}
