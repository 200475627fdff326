package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;

/**
 * Wrapper object for accessing app and event settings from the DB.
 */
public class SettingsHelper {
	
	/**
	 * Gets the string value for the named setting.  The results in each case may vary,  
	 * so docs listed below should be referenced.
	 * 
	 * For event-specific settings, see {@link EventSetting#settingValueForName(String)}.
	 * For global app settings, see {@link AppSetting#settingValueForName(String)}.
	 */
	public static String settingValueForName(String name) {
	    
	    // If non-null value in app context, return that;
	    // else, if non-null value in event context, return that.
		String settingValue = AppSetting.settingValueForName(name);

		// App settings take precedence; the event setting is read only when the app has no value
		// for the name.
		if (settingValue == null) {
			settingValue = EventSetting.settingValueForName(name);
		}
		
		return settingValue;
	}
	
	/**
	 * Versions of {@link #settingValueForName(String)} for a restricted database context.
	 * 
	 * @see DBContext
	 */
	public static String settingValueForName(String name, DBContext.DBContextType contextType) {
		// APP and EVENT look in only that one store; any other context, null included, falls back
		// to the app-then-event lookup.
		if (contextType == DBContext.DBContextType.APP) {
			return AppSetting.settingValueForName(name);
		} else if (contextType == DBContext.DBContextType.EVENT) {
			return EventSetting.settingValueForName(name);
		}
		return settingValueForName(name);
	}
	
	/**
	 * Gets the settings value associated with the given name, inflated into
	 * a JSON structure, if possible.
	 */
	public static Object settingJSONForName(String name) {
		// A null context gives the combined app-then-event lookup.
		return settingJSONForName(name, null);
	}
	
	/**
	 * Provides the "contextType" overload found for {@link #settingJSONForName(String)}
	 */
	public static Object settingJSONForName(String name, DBContext.DBContextType contextType) {
		Object jsonObject = null;
		String settingValue = settingValueForName(name, contextType);
		
		// If no value is found, return null
		if (settingValue == null) {
			return null;
		}
		
		// Attempt to give them back a JSONObject.
		// If that fails, attempt to give them back a JSONArray.
		// If that fails, return null.
		try {
			// The text is parsed as an object first. A JSON array fails that parse and is then
			// tried as an array.
			jsonObject = JSONObjectInstrumentation.init(settingValue);
		} catch (JSONException e1) {
			try {
				jsonObject = JSONArrayInstrumentation.init(settingValue);
			} catch (JSONException e2) {
				// When both parses fail, the error is logged and null is returned, the same as
				// when no value exists.
				CCLogger.error(String.format("%s: failed to parse JSON result for setting as a JSONObject (%s) or JSONArray (%s)", SettingsHelper.class.getSimpleName(), e1.getMessage(), e2.getMessage()));
			}
		}
		return jsonObject;
	}
	
	/**
	 * Saves the given global system setting; uses {@link AppSetting#saveSettingValueForName(String, String)}
	 * 
	 * @param name - the setting key/name 
	 * @param value - the setting value, as a string
	 * 
	 * @return The persisted setting record
	 */
	public static AppSetting saveAppSettingValueForName(String name, String value) {
		return AppSetting.saveSettingValueForName(name, value);
	}
	
	/**
	 * Saves the given event-specific system setting; uses {@link EventSetting#saveSettingValueForName(String, String, boolean)}
	 * 
	 * @return The persisted setting record
	 */
	public static EventSetting saveEventSettingValueForName(String name, String value, boolean useExistingSetting) {
		return EventSetting.saveSettingValueForName(name, value, useExistingSetting);
	}

}
