/*
 * Keeps one survey respondent record per event, holding survey_token, user_oid and respondent_id,
 * inside a single JSON object keyed by event oid and stored as the app setting
 * "respondent_access_tokens". The request methods first skip the work when a record for the
 * event's current user is already stored. Otherwise they send the user oid and any stored
 * respondent id and token to the event's respondent URL, using PUT when both a user oid and a
 * stored token exist and POST otherwise, and then pass a non-empty returned token to
 * saveRespondentForEvent. The request methods come in a blocking form and a callback form, and
 * callers choose the callback form on the main looper. Saving restarts the polling SDK when the
 * token changed for the selected event. Resetting clears the event's record and stops polling
 * before requesting an anonymous record.
 */
package com.pelnenix.bearing.client.model;

import android.os.Looper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* Cache RespondentId/AccessToken.
 * RespondentToken/RespondentId will be stored in app_settings table
 *
 * We use {event oid} as a key to distinguish between different AccessToken for an event  
 */
public class SurveyRespondentAccessToken {
	
    private static final String TAG = "SurveyRespondentAccessToken";
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    // Obtain access token for all downloaded events.
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        List<Event> downloadedEvents = Event.getDownloadedEvents();
        // The synchronous request is made only off the main thread; on the main thread each event
        // is requested through the callback version instead.
        boolean isOnUIThread = Looper.myLooper() == Looper.getMainLooper();
        for (Event downloadedEvent : downloadedEvents) {
            if (isOnUIThread)
                SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(downloadedEvent.getOid());
            else
                SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(downloadedEvent.getOid());
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    //Obtain access token for specific event
    //This method should only used in sync thread
    public static void requestNewRepondentAccessTokenForEvent(String eventOid) {
    	// Does not force a new registration, so an event that already has a record for its current
    	// user is skipped.
    	SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(eventOid, false);
    }
    public static void requestNewRepondentAccessTokenForEvent(String eventOid, boolean forceRegistrationForUser) {
    	String userOid = SurveyRespondentAccessToken.getUserOidForEvent(eventOid);
    	// The stored-record check is skipped only when forcing with a non-empty user oid. For
    	// example, force=true with user "u1" sends a request even if a record for "u1" exists,
    	// while force=true with no user oid still returns early when an anonymous record is
    	// present.
    	if (!forceRegistrationForUser || StringUtility.isNullOrEmpty(userOid)) {
			if (SurveyRespondentAccessToken.isAccessTokenPresent(userOid, eventOid)) {
				return;
			}
		}
        String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);

        // An empty URL for the event means no request is sent and nothing is stored.
        if (TextUtils.isEmpty(url)) {
        	CCLogger.warn(TAG, "url of get survey access token is empty");
            return;
        }

        // Only non-empty values go into the body, so an anonymous first request sends an empty
        // JSON object.
        JSONObject body = new JSONObject();
        String existingToken = SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(eventOid);
        String existingRespondentId = SurveyRespondentAccessToken.getRespondentIdForEvent(eventOid);
        try {
        	if (!TextUtils.isEmpty(userOid)) {
        		body.put("user_oid", userOid);
			}
        	if(!TextUtils.isEmpty(existingRespondentId)) {
        		body.put("respondent_id", existingRespondentId);        		        	
        	}
        	if(!TextUtils.isEmpty(existingToken)) {
        		body.put("survey_token", existingToken);        		        	
        	}        	
		}
        catch (JSONException e) {
        	// A failure while filling the body is logged, and the request is still sent with
        	// whatever fields were added.
        	CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
		}

        CompassHttpResult httpResult = null;
        // A PUT is sent only when both a user oid and a stored token exist; any other case sends a
        // POST.
        if (!TextUtils.isEmpty(userOid) && !TextUtils.isEmpty(existingToken)) {
			//submit user_oid if existing_respondent_token is accuired from an non-anonymous user.
			httpResult = CompassHttpClient.getInstance().synchronousPut(url, body);
		}
		else {
			httpResult = CompassHttpClient.getInstance().synchronousPost(url, body);
		}
        
        // if error occurred, log it as error. This time, do not retry.
        HubError hubError = httpResult.getError();
        // On an error the method returns without storing anything and without retrying.
        if (hubError != null) {
        	CCLogger.error(TAG, "updateSurveys for event", hubError.getHubErrorMessage());
           return;
        }

        Result responseResult = httpResult.getResult();
        Object resultObject = responseResult != null ? responseResult.getObject() : null;
        // Only a JSONObject result is read; any other result leaves the stored record unchanged.
        if (resultObject != null && resultObject instanceof JSONObject) {
            JSONObject returnObject = (JSONObject) resultObject;
            String surveyToken = SurveyRespondentAccessToken.parseAccessTokenFromJSON(returnObject);
            String respondentId = parseRespondentIdFromJSON(returnObject);
            if (!TextUtils.isEmpty(surveyToken)) { // respondent_token cannot be empty
                // A null user oid is stored as "", which is the value isAccessTokenPresent
                // compares against for anonymous users.
                SurveyRespondentAccessToken.saveRespondentForEvent(eventOid, (userOid == null) ? "" : userOid , respondentId, surveyToken);
            }
        }
    }         
    // ---------------------------------------------------------------------------------------------------------------------------------------
    // Verify if the accessToken has been stored for specified user regarding a specific event"
    public static boolean isAccessTokenPresent(String userOid, String eventOid) {
    	//convert to empty string to align with the content saving
    	String userOidTemp = (userOid == null) ? "" : userOid;
    	
    	// When no setting is stored, or the event has no record, the result is false. Because
    	// optString gives "" for a missing user_oid, a record without that field counts as present
    	// for an anonymous (null or empty) user.
    	JSONObject allAccessToken = getAllRespondents();
    	if (allAccessToken != null) {
    		JSONObject accessToken = allAccessToken.optJSONObject(eventOid);
    		if (accessToken != null && userOidTemp.equals(accessToken.optString("user_oid"))) {
    			return true;
    		}
    	}
    	
    	return false;
    }    
    
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    //Obtain access token for specific event, asynchronously
    public static void asyncRequestNewRespondentAccessTokenForEvent(String eventOid) {
    	SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(eventOid, false);
    }
    /**
     * Applies the same skip check, body and PUT/POST choice as the synchronous version, but
     * handles the response in a callback.
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(final String eventOid, boolean forceRegistrationForUser) {
    	// Declared final so the callback below can store the record under the same user oid that
    	// was used to build the request.
    	final String userOid = SurveyRespondentAccessToken.getUserOidForEvent(eventOid);
    	if (!forceRegistrationForUser || StringUtility.isNullOrEmpty(userOid)) {
			if (SurveyRespondentAccessToken.isAccessTokenPresent(userOid, eventOid)) {
				return;
			}
		}
        String respondentUrl = CompassUriBuilder.getSurveyRespondentUrl(eventOid);
        if (TextUtils.isEmpty(respondentUrl)) {
        	CCLogger.warn(TAG, "url of get survey access token is empty");
            return;
        }

        JSONObject body = new JSONObject();
        String existingToken = SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(eventOid);
        String existingRespondentId = SurveyRespondentAccessToken.getRespondentIdForEvent(eventOid);
        try {
        	if (!TextUtils.isEmpty(userOid)) {
        		body.put("user_oid", userOid); 
			}
        	if(!TextUtils.isEmpty(existingRespondentId)) {
        		body.put("respondent_id", existingRespondentId);        		        	
        	}
        	if(!TextUtils.isEmpty(existingToken)) {
        		body.put("survey_token", existingToken);        		        	
        	}        	
		}
        catch (JSONException e) {
        	CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
		}

        // Errors are only logged, so a failed request leaves the stored record unchanged.
        HttpClientResultCallback cb = new HttpClientResultCallback() {
			@Override
			public void didFinishWithError(HubError error) {
				// if error occurred, log it as error. This time, do not retry.
				if (error != null) {
					CCLogger.error(SurveyRespondentAccessToken.TAG, "updateSurveys for event", error.getHubErrorMessage());
				}
			}

			@Override
			public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
		        // Only String results are parsed as JSON here; results of any other type are
		        // ignored.
		        if (result instanceof String) {
		            try {
		                // Extract the access token from the response.
		                JSONObject extractedObject = JSONObjectInstrumentation.init(result.toString());
		                String surveyToken = SurveyRespondentAccessToken.parseAccessTokenFromJSON(extractedObject);
		                String respondentId = parseRespondentIdFromJSON(extractedObject);
		                // An empty or missing survey_token leaves the stored record unchanged.
		                if (!TextUtils.isEmpty(surveyToken)) { // survey_token cannot be empty
		                    SurveyRespondentAccessToken.saveRespondentForEvent(eventOid, (userOid == null) ? "" : userOid, respondentId, surveyToken);
		                }
		            }
		            catch (JSONException e) {
		            	CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
		            }
		        }				
			}

			@Override
			public void didStartRequest() {
				// Do Nothing here...
			}
		};
        
		if (!TextUtils.isEmpty(userOid) && !TextUtils.isEmpty(existingToken)) {
			// submit user_oid if existing_respondent_token is accuired from an
			// non-anonymous user.
			CompassHttpClient.getInstance().put(respondentUrl, body, cb);
		}
		else {
			CompassHttpClient.getInstance().post(respondentUrl, body, cb);
		}    
    }     
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    public static String getUserOidForEvent(String eventOid) {
    	String userOid = null;    
    	// A user signed in as the app user is identified by their own oid. Otherwise the event's
    	// user profile supplies it, and the result is null when there is neither.
    	if (User.getInstance().isAuthenticatedAsAppUser()) {
			userOid = User.getInstance().getOid();
		}
    	else {
    		UserProfile userProfile = UserProfile.getEventProfile(eventOid);
    		if (userProfile != null) {
    			userOid = userProfile.getUserOid();
    		}
    	}
    	return userOid;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    //Takes the value for access_token field and saves it locally. 
    public static void saveRespondentForEvent(String eventOid, String userOid, String respondentId, String surveyToken) {
    	// Rewrites the whole stored object with this event's record replaced, then decides whether
    	// polling must be restarted.
    	JSONObject allAccessTokens = SurveyRespondentAccessToken.getAllRespondents();
        // Starts as true, so a first record for the event counts as a new token.
        boolean accessTokenChanged = true;
        try {
        	JSONObject newAccessToken = new JSONObject().put("survey_token", surveyToken)
        									.put("user_oid", userOid)
        									.put("respondent_id", respondentId);
        	if (allAccessTokens == null) {
				allAccessTokens = new JSONObject();
			}
        	else {
        		JSONObject accessToken = allAccessTokens.optJSONObject(eventOid);
        		
        		// An identical stored record ends the method early: nothing is written and polling
        		// is not restarted.
        		if (accessToken != null && JSONHelper.jsonEquals(accessToken, newAccessToken)) {
					return;
				}

        		// The same token with a different user oid or respondent id is still saved, but it
        		// does not count as a token change.
        		if (accessToken != null
        				&& accessToken.optString("survey_token", "").equals(surveyToken)) {
        			accessTokenChanged = false;
        		}
        	}
			// Replaces any earlier record for the event; records for other events are kept.
			allAccessTokens.put(eventOid, newAccessToken);
			
			// save all access tokens to database
			String allAccessTokenString = allAccessTokens instanceof JSONObject ?
					JSONObjectInstrumentation.toString(allAccessTokens) : allAccessTokens.toString();
		    // The serialized object is written back under the same setting name that
		    // getAllRespondents reads.
		    SettingsHelper.saveAppSettingValueForName(allAccessTokenString, "respondent_access_tokens");								
		} catch (JSONException jsonException) {
			// A save failure is only logged; the polling restart check below still runs.
			CCLogger.error(TAG, "fail to save access token for event with (eventOid, accessToken) = " + String.format("(%s, %s)", eventOid, surveyToken));
		}
        
        // Start polling sdk in case of having a new access token got from server
        String currentEventOid = Event.getSelectedEventOid();
        // Polling is restarted only when the token changed and the event is the currently selected
        // one.
        if (accessTokenChanged && currentEventOid != null && currentEventOid.equals(eventOid)) {
			SurveyPollingInitializer.getInstance().forceInitializePollingSDK(eventOid);
		}
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    public static String parseAccessTokenFromJSON(JSONObject rspTokenObject) {
        // Returns "" both for a null object and for a missing key, so callers only need
        // TextUtils.isEmpty to detect the absence of a token.
        return (rspTokenObject != null) ? rspTokenObject.optString("survey_token") : "";
    }
    public static String parseRespondentIdFromJSON(JSONObject rspTokenObject) {
    	return (rspTokenObject != null) ? rspTokenObject.optString("respondent_id") : "";
    }
    /**
     * Returns null when no record exists for the event, and "" when the record has no
     * survey_token.
     */
    public static String getRespondentAccessTokenForEvent(String eventOid) {
    	
    	String result = null;
    	JSONObject allRespondents = SurveyRespondentAccessToken.getAllRespondents();
		if (allRespondents != null) {
			JSONObject respondent = allRespondents.optJSONObject(eventOid);
			if (respondent != null) {
				result = respondent.optString("survey_token");
			}
		}
		return result;
	}
    /**
     * Returns null when no record exists for the event, and "" when the record has no
     * respondent_id.
     */
    public static String getRespondentIdForEvent(String eventOid) {
    	
    	String respondentId = null;
    	JSONObject allRespondents = SurveyRespondentAccessToken.getAllRespondents();
		if (allRespondents != null) {
			JSONObject respondent = allRespondents.optJSONObject(eventOid);
			if (respondent != null) {
				respondentId = respondent.optString("respondent_id");
			}
		}
		return respondentId;
	}
    public static JSONObject getAllRespondents() {
    	
    	JSONObject allRespondents = null;
    	Object accessTokensObject = SettingsHelper.settingJSONForName("respondent_access_tokens",
				DBContext.DBContextType.APP);
    	// A setting that is missing or is not a JSON object yields null, which callers treat as no
    	// stored records.
    	if (accessTokensObject != null && accessTokensObject instanceof JSONObject) {
			allRespondents = (JSONObject) accessTokensObject;
		}
    	return allRespondents;
	}
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    //Clear access token for event
    public static void clearRespondentForEvent(String eventOid) {
		JSONObject allAccessTokens = SurveyRespondentAccessToken.getAllRespondents();
		if (allAccessTokens == null) {
			return;
		}
		
		// Both a missing store and an empty event oid return without writing anything.
		if (TextUtils.isEmpty(eventOid)) {
			return;
		}
		
		try {
			// Putting null under a key removes that key from an org.json JSONObject, so the
			// event's record is dropped before saving.
			allAccessTokens.put(eventOid, null);
			
			// save all access tokens to database
			String allAccessTokenString = allAccessTokens instanceof JSONObject ?
					JSONObjectInstrumentation.toString(allAccessTokens) : allAccessTokens.toString();
			SettingsHelper.saveAppSettingValueForName(allAccessTokenString, "respondent_access_tokens");
		} catch (JSONException jsonException) {
			CCLogger.error(TAG, "fail to clear access token for event with eventOid = " + eventOid);
		}
    }    
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
    // Reset to anonymous user and request a new access token from the server
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        // An event that already has an anonymous record is left untouched: it is not cleared,
        // polling keeps running, and no request is sent.
        if(SurveyRespondentAccessToken.isAccessTokenPresent("", eventOid)) {
            return;
        }

    	SurveyRespondentAccessToken.clearRespondentForEvent(eventOid);
		// Polling is stopped before the new anonymous request, because the cleared record no
		// longer applies.
		SurveyPollingInitializer.getInstance().stopPollingSDK();
		
    	//Request a respondent_access_token for an anonymous user
    	boolean isOnUIThread = Looper.myLooper() == Looper.getMainLooper();
    	// The anonymous request runs through the callback version on the main looper and through
    	// the blocking version elsewhere.
    	if (isOnUIThread)
    		SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(eventOid);
    	else
    		SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(eventOid);
    }
}
