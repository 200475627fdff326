package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object represents the user profile for the current user for the current event.
 * 
 *
 */
@DatabaseTable(tableName = "users")
@DBContext(DBContext.DBContextType.APP)
public class UserProfile extends SyncObject {

	public final static String TAG = UserProfile.class.getSimpleName();
	
	//column names
	public final static String EVENT_OID = "event_oid";
	public final static String ACCESS_TOKEN = "access_token";
	public final static String USER_JSON = "user_json";
	public final static String LAST_USER_JSON = "last_user_json";
	public final static String ASSOCIATED_EVENTS = "associated_events";
	public final static String IDENTIFIER = "ident";


	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
		map.put(EVENT_OID, String.class);
		map.put(ACCESS_TOKEN, String.class);
		map.put(USER_JSON, String.class);
		map.put(LAST_USER_JSON, String.class);
		map.put(ASSOCIATED_EVENTS, String.class);
		map.put(IDENTIFIER, String.class);
		return map;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String key) {
		return propertyNamesAndTypes().get(key);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// non-resolving getters
	///////////////////////////////////////////////////////////////////////////
	
	public String getEventOid() {
		return getAsString(EVENT_OID);
	}
	
	public void setEventOid(String newVal) {
		put(EVENT_OID, newVal);
	}
	
	public String getAccessToken(){
		return getAsString(ACCESS_TOKEN);
	}
	
	public void setAccessToken(String newVal){
		put(ACCESS_TOKEN, newVal);
	}
	
	public String getUserJson(){
		return getAsString(USER_JSON);
	}
	
	/**
	 * Returns the profile json as a JSONObject, null if the calculated userJSON is unparseable
	 */
	public JSONObject getUserInfoJson() {
		String userJSON = getUserJson();
		if (userJSON != null) {
			try {
				return JSONObjectInstrumentation.init(userJSON);
			} catch (JSONException e) {
				CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJSON, e.getLocalizedMessage()), e);
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a String representation of the calculated User OID, null if there is no one logged in.
	 */
	public String getUserOid() {

		JSONObject userInfoJSON = getUserInfoJson();
		
		if (userInfoJSON != null) {
			try {
				//get the extra attributes for the current user's json
				JSONObject extra = userInfoJSON.getJSONObject("extra");
				//return the oid of this user
				if(extra != null){
                    return extra.getString("oid");
                }
			} catch (JSONException e) {
				CCLogger.error(TAG, "getUserOid", String.format("Error - unable to get oid from user json [userJSON = %s]", userInfoJSON));
			}			
		}
		
		return null;
	}
	
	public void setIdent(String ident){
		put(IDENTIFIER, ident);
	}
	
	public String getIdent(){
		return getAsString(IDENTIFIER);
	}

	/**
	 * Also copies extra.ident from the JSON into the ident column. If that field is missing, only
	 * an error is logged and the previous ident stays.
	 */
	public void setUserJson(String userJson) {
		put(USER_JSON, userJson);
		
		JSONObject userInfoJSON = getUserInfoJson();
		if (userInfoJSON != null) {
			try {
				JSONObject extra = userInfoJSON.getJSONObject("extra");
				if(extra != null){
					setIdent(extra.getString(IDENTIFIER));
				}
				
			} catch (JSONException e) {
				CCLogger.error(TAG, "setUserJson", "Could not set ident from " + userJson, e);
			}
			
		}
	}
	
	public void setLastUserJson(String lastUserJson) {
		put(LAST_USER_JSON, lastUserJson);
    }

	/**
	 * @param value a JSON array as a string representing all events this user is logged into
	 */
	public void setAssociatedEvents(String value) {
		put(ASSOCIATED_EVENTS, value);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// helper static methods
	///////////////////////////////////////////////////////////////////////////
	
	/*
	 * Gets the profile for the currently selected event.
	 */
	public static UserProfile getSelectedEventProfile() {
		return getEventProfile(Event.getSelectedEventOid());
	}

	/**
	 * Returns the first profile found for the event, so at most one profile per event is expected.
	 */
	public static UserProfile getEventProfile(String eventOid) {
		//if eventOid is null, return null
		if (eventOid == null) {
			return null;
		}
		// The event oid is passed as a bound argument, not formatted into the SQL.
		return UserProfile.findFirstByCriteria(UserProfile.class, String.format("%s = ?", EVENT_OID), eventOid);
	}
	
	
	public static boolean hasProfileForEvent(String eventOid) {		
		return getEventProfile(eventOid) != null;
	}
	
	/**
	 * This method is used to delete the UserProfile for the current user. This is 
	 * called when the user is logged out.
	 * @param eventOid
	 */
	public static void deleteEventProfile(String eventOid) {
		UserProfile userProfile = getEventProfile(eventOid);
		
		if (userProfile == null) {
			return;
		}
		
		if(userProfile.delete() != 1){
			CCLogger.warn(TAG, "deleteEventProfile", String.format("Could not delete profile = %s", userProfile));
		}

	}

}
