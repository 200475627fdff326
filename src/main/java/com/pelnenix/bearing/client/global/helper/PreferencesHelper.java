package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.PushNotification;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three preference files are used. The app-wide file is named after the application oid resource.
 * Each event has its own file. A fixed "pelnenix_preferences" file holds the device id and is
 * mirrored to external storage.
 */
public abstract class PreferencesHelper {

	public static String DO_NOT_SHOW_LOGIN_PROMPT_PAGE = "doNotShowLoginPromptPage";
	public static String HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE = "hasShownAttendeeNotYetActive";
	public static String MAPS_READY = "maps_ready";

	private final static String TAG = PreferencesHelper.class.getSimpleName();

	// -- BEGIN common methods -- //
	public static boolean getIsFirstLoad() {
		SharedPreferences settings = getLocalPreferences();
		// Reads true until setIsFirstLoad stores a value.
		return settings.getBoolean("isFirstLoad", true);
	}

	public static void setIsFirstLoad(boolean firstLoad) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putBoolean("isFirstLoad", firstLoad);
		editor.apply();
	}

	public static synchronized void setPushToken(String token) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString("pushToken", token);
		editor.apply();
	}

	public static String getPushToken() {
		SharedPreferences settings = getLocalPreferences();
		return settings.getString("pushToken", "");
	}

	/**
	 * @param eventOid Event oid; an empty value uses the app-wide preferences.
	 * @param pushNotification The {@link PushNotification} to save.
	 */
	public static void setLastPushNotification(String eventOid, PushNotification pushNotification) {
		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		// pushNotification must not be null.
		editor.putString("lastPushNotification", pushNotification.toString());
		editor.apply();
	}

	/**
	 * @param eventOid Event oid; an empty value uses the app-wide preferences.
	 * @return The last {@link PushNotification} saved for the event, or null.
	 */
	public static PushNotification getLastPushNotification(String eventOid) {
		SharedPreferences settings = getLocalEventPreferences(eventOid);
		String jsonAsString = settings.getString("lastPushNotification", "{}");

		// "{}" stands for nothing saved, so a notification whose toString() is "{}" also reads
		// back as null.
		if (jsonAsString.equals("{}")) {
			return null;
		}
		return new PushNotification(jsonAsString);
	}

	public static boolean getIsAppStartupTaskFinished() {
		return getLocalPreferences().getBoolean("isAppStartupTaskFinished", false);
	}

	public static void setIsAppStartupTaskFinished(boolean isFinished) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putBoolean("isAppStartupTaskFinished", isFinished);
		editor.apply();
	}

	public static boolean setDeviceId(String deviceId) {
		if (TextUtils.isEmpty(deviceId)) {
			return false;
		}
		SharedPreferences.Editor editor = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE).edit();
		editor.putString("device_guid", deviceId);
		editor.apply();

		// The result only tells whether the backup file was written. The preference itself has
		// already been applied.
		return savePreferencesToExternalStorage();
	}

	public static String getDeviceId() {
		final SharedPreferences settings = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
		String deviceId = settings.getString("device_guid", null);

		// An empty id is recovered from the external backup first. Failing that, a random UUID is
		// stored, which also rewrites the backup. This lets the id come back after the preference
		// file is lost, as long as the backup remains.
		if (android.text.TextUtils.isEmpty(deviceId)) {
			// restore returns true whenever the backup parsed, even if it holds no device_guid, so
			// the key is checked as well.
			if (restorePreferencesFromExternalStorage() && settings.contains("device_guid")) {
				deviceId = settings.getString("device_guid", null);
			}

			if (TextUtils.isEmpty(deviceId)) {
				deviceId = UUID.randomUUID().toString();
				setDeviceId(deviceId);
			}
		}

		return deviceId;
	}

	/**
	 * Copies every key of the JSON backup back with putString. Returns true only if the file
	 * parsed.
	 */
	protected static boolean restorePreferencesFromExternalStorage() {
		// Don't do anything if we don't have a mounted SD Card
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		final String filePath = Environment.getExternalStorageDirectory() + "/data/pelnenix/shared_prefs/" + "pelnenix_preferences" + ".bak";
		File inFile = new File(filePath);
		if (inFile.exists()) {
			byte[] binaryData = FilesystemUtil.readDataFromFile(filePath);

			if (binaryData != null) {
				try   {
					String dataFromFile = new String(binaryData);
					final JSONObject jsonObject = JSONObjectInstrumentation.init(dataFromFile);
					final JSONArray keys = jsonObject.names();
					SharedPreferences settings = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
					String value;
					SharedPreferences.Editor editor = settings.edit();
					for (int i = 0; i < keys.length(); i++) {
						value = jsonObject.getString((String)keys.get(i));

						if (value != null) {
							editor.putString((String)keys.get(i), value);
						}
					}
					// apply() writes to disk later, but the in-memory values change at once, so
					// getDeviceId can read the restored id straight after.
					editor.apply();
					return true;
				}   catch (JSONException error) {
					CCLogger.error(TAG, "Failed to retrieve data from persisted shared preferences." + error.toString());
				}
			}
			else {
				CCLogger.error(TAG, "Failed to retrieve data from persisted shared preferences. file is empty");
			}
		}
		return false;
	}
	protected static boolean savePreferencesToExternalStorage() {
		boolean fileSaved = false;
		// Don't do anything if we don't have a mounted SD Card
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			SharedPreferences settings = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
			// Takes a snapshot of the whole device-id file and overwrites the backup with it.
			final JSONObject jsonObject = new JSONObject(settings.getAll());
			final String filePath = Environment.getExternalStorageDirectory() + "/data/pelnenix/shared_prefs/" + "pelnenix_preferences" + ".bak";

			if (FilesystemUtil.saveDataToFile((jsonObject.toString()).getBytes(), filePath) != null) {
				fileSaved = true;
			}
		}

		return fileSaved;
	}

	public static int getAppDbVersion() {
		SharedPreferences settings = getLocalPreferences();
		return settings.getInt("app_db_version", 0);
	}

	public static void setAppDbVersion(int version) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putInt("app_db_version", version);
		editor.apply();
	}

	public static int getLastAppVersionRun() {
		return getLocalPreferences().getInt("last_app_version_run", 0);
	}

	public static void setLastAppVersionRun(int version) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putInt("last_app_version_run", version);
		editor.apply();
	}

	/**
	 * @param eventOid Event oid; an empty value uses the app-wide preferences.
	 */
	public static void setLastUser(String email, String eventOid) {
		// Same result as getLocalEventPreferences' own fallback for an empty oid.
		SharedPreferences.Editor editor = (TextUtils.isEmpty(eventOid) ? getLocalPreferences() : getLocalEventPreferences(eventOid)).edit();
		editor.putString("last_user", email);
		editor.apply();
	}

	public static boolean getIsScreenshotMode() {
		return getLocalPreferences().getBoolean("is_screenshot_mode", false);
	}

	public static void setIsScreenshotMode(boolean isScreenshotMode) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putBoolean("is_screenshot_mode", isScreenshotMode);
		editor.apply();
	}
	// -- END common methods -- //

	public static String getAppDbEncryptedPassword() {
		return getLocalPreferences().getString("app-db-encrypted-password", "");
	}

	public static void setAppDbEncryptedPassword(String encryptedPassword) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString("app-db-encrypted-password", encryptedPassword);
		editor.apply();
	}

	public static String getDbEncryptedPassword(String dbId) {
		// One key per database id in the app-wide file. A null dbId is formatted as "null".
		String key = String.format("db-encrypted-password-%s", dbId);
		return getLocalPreferences().getString(key, "");
	}

	public static void setDbEncryptedPassword(String dbId, String encryptedPassword) {
		String key = String.format("db-encrypted-password-%s", dbId);
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString(key, encryptedPassword);
		editor.apply();
	}

	public static String getScreenshotNxUrl() {
		return getLocalPreferences().getString("screenshot_nx_url", "");
	}

	public static void setScreenshotNxUrl(String nxUrl) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString("screenshot_nx_url", nxUrl);
		editor.apply();
	}

	// The oid and id of the event a screenshot run opens.
	public static void setOid(String oid) {
		getLocalPreferences().edit().putString("oid", oid).apply();
	}

	public static void setId(String id) {
		getLocalPreferences().edit().putString("id", id).apply();
	}

	public static String getAppVersionCheckerUnsupportedResponseJson() {
		return getLocalPreferences().getString("app_version_checker_unsupported_response_json", "");
	}

	public static void setAppVersionCheckerUnsupportedResponseJson(String json) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString("app_version_checker_unsupported_response_json", json);
		editor.apply();
	}

	// Whether the app version checker notice dialog has been shown.
	public static boolean getHasShownAppVersionCheckerNoticeDialog() {
		return getLocalPreferences().getBoolean("has_shown_app_version_checker_notice_dialog", false);
	}

	public static void setHasShownAppVersionCheckerNoticeDialog(boolean areNoticesAccepted) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putBoolean("has_shown_app_version_checker_notice_dialog", areNoticesAccepted);
		editor.apply();
	}

	private static SharedPreferences getLocalPreferences() {
		String oid = ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
		// The file name contains the application oid resource, so builds with different oids keep
		// separate preferences.
		return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s", oid), Context.MODE_PRIVATE);
	}

	// Falls back to the app-wide preferences when no event oid is given.
	private static SharedPreferences getLocalEventPreferences(String eventOid) {

		if (TextUtils.isEmpty(eventOid)) {
			return getLocalPreferences();
		}
		String oid = ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
		// Application oid "12" and event oid "34" give a name ending in "_app12_event34".
		return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_app%s_event%s", oid, eventOid), Context.MODE_PRIVATE);
	}

	/**
	 * @param eventOid Unique identifying string for the event.
	 * @return The time (in millis) saved that determined a user's inactivity timeframe.
	 */
	public static long getInactivityTimestampForEvent(String eventOid) {
		SharedPreferences localPreferences = getLocalEventPreferences(eventOid);
		Long inactivityTime = localPreferences.getLong("inactivityTimestamp", 0);
		return inactivityTime;
	}

	/**
	 * Sets the inactivity timestamp for the applicable event, if it is logged into.
	 * @param eventOid Unique identifying string for the event.
	 * @param inactivityTimestamp The timestamp at which the event was determined to have be inactive, by the client.
	 */
	public static void setInactivityTimestampForEvent(String eventOid, long inactivityTimestamp) {
		// Nothing is saved when the feature is off, when there is no event or when no one is
		// logged in. The getter then keeps returning the last saved value, or 0.
		if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout") || TextUtils.isEmpty(eventOid)) {
			return; // this feature is only relevant to events
		}
		if (!AuthenticationHelper.isAuthenticated()) {
			return; // A user cannot be "inactive" if they are not currently logged in.
		}
		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.putLong("inactivityTimestamp", inactivityTimestamp);
		editor.apply();
	}

	/**
	 * Use this to fetch the timestamp of the most recent time this event was opened
	 *
	 * @param eventOid
	 * @return the saved timestamp, or 0 if none
	 */
	public static long getEventOpenedTimestamp(String eventOid) {
		SharedPreferences localPreferences = getLocalEventPreferences(eventOid);
		return localPreferences.getLong("eventOpenedTimestamp", 0);
	}

	/**
	 * Use this to set the timestamp of the most recent time the event was opened.
	 *
	 * @param eventOid
	 * @param timestamp
	 */
	public static void setEventOpenedTimestamp(String eventOid, long timestamp) {
		// Event setters like this one skip an empty oid so the value never lands in the app-wide
		// file. The matching getter still reads the app-wide file, so it returns 0.
		if (TextUtils.isEmpty(eventOid)) {
			return;
		}

		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.putLong("eventOpenedTimestamp", timestamp);
		editor.apply();
	}

	public static boolean havePlayerSettingsBeenUpdated(String eventOid) {
		return getLocalEventPreferences(eventOid).getBoolean("playerSettingsUpdated", false);

	}
	public static void setPlayerSettingsUpdated(String eventOid, boolean updated) {
		// Only writes are gated on the "game" feature. Reads always go through.
		if(!ApplicationSettings.isFeatureEnabled("game")) {
			return;
		}

		if(TextUtils.isEmpty(eventOid)) {
			return;
		}
		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.putBoolean("playerSettingsUpdated", updated);
		editor.apply();
	}

	public static void setBooleanUserOneTimePreferenceForEvent(String eventOid, String pref, boolean value) {
		if(TextUtils.isEmpty(eventOid)) {
			return;
		}

		if(TextUtils.isEmpty(pref)) {
			return;
		}
		// Update the pref key to save a different one for each user
		pref = getUserSpecificSettingName(pref);
		setBooleanPreferenceForEvent(eventOid, pref, value);
	}

	// Defaults the preference value to FALSE
	public static boolean getBooleanUserOneTimePreferenceForEvent(String eventOid, String pref) {
		if(TextUtils.isEmpty(eventOid)) {
			return false;
		}

		if(TextUtils.isEmpty(pref)) {
			return false;
		}
		// Update the pref key to save a different one for each user
		pref = getUserSpecificSettingName(pref);
		return getBooleanPreferenceForEvent(eventOid, pref);
	}

	public static void setBooleanPreferenceForEvent(String eventOid, String pref, boolean value) {
		if(TextUtils.isEmpty(eventOid)) {
			return;
		}

		if(TextUtils.isEmpty(pref)) {
			return;
		}

		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.putBoolean(pref, value);
		editor.apply();
	}

	public static boolean getBooleanPreferenceForEvent(String eventOid, String pref) {
		if(TextUtils.isEmpty(eventOid)) {
			return false;
		}

		if(TextUtils.isEmpty(pref)) {
			return false;
		}

		return getLocalEventPreferences(eventOid).getBoolean(pref, false);
	}
	public static boolean containBooleanPreferenceForEvent(String eventOid, String pref) {
		if(TextUtils.isEmpty(eventOid)) {
			return false;
		}

		if(TextUtils.isEmpty(pref)) {
			return false;
		}

		return getLocalEventPreferences(eventOid).contains(pref);
	}
	/**
	 * Appends the current user's oid to the preference key, if there is a user.
	 */
	private static String getUserSpecificSettingName(String originalPref) {
		// With no user instance nothing is appended.
		return originalPref + (null != User.getInstance() ? User.getInstance().getOid() : "");
	}

	/**
	 * An empty eventOid resolves to the app-wide file, and this would clear all of it.
	 */
	public static void deleteLocalSharedPreferenceForEvent(String eventOid) {
		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Get the current banner index for this specific event.
	 * @param eventOid
	 * @return the saved banner index, or 0 if none
	 */
	public static int getCurrentBannerIndexForEvent(String eventOid) {
		return getLocalEventPreferences(eventOid).getInt("currentBannerIndex", 0);
	}

	/**
	 * Stores the index of the current banner for this specific event.
	 * @param eventOid
	 * @param index
	 */
	public static void setCurrentBannerIndexForEvent(String eventOid, int index) {
		// An empty eventOid stores the index in the app-wide file.
		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.putInt("currentBannerIndex", index);
		editor.apply();
	}

	/**
	 * The user oid itself is the key, so it shares the app-wide namespace with every fixed key in
	 * this file.
	 */
	public static void setPlayerKey(String userOid, byte[] playerKeyBytes) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString(userOid, Base64.encodeToString(playerKeyBytes, Base64.DEFAULT));
		editor.apply();
	}

	public static byte[] getPlayerKey(String userOid) {
		SharedPreferences settings = getLocalPreferences();
		String playerKeyBytesString = settings.getString(userOid, null);
		if (playerKeyBytesString != null) {
			return Base64.decode(playerKeyBytesString, Base64.DEFAULT);
		}
		return null;
	}

	// -- BEGIN event preferences -- //
	public static void enableSyncNotifications(String eventOid, boolean shouldEnable) {
		setBooleanPreferenceForEvent(eventOid, "syncNotifications", shouldEnable);
	}

	public static boolean areSyncNotificationsEnabled(String eventOid) {
		return getBooleanPreferenceForEvent(eventOid, "syncNotifications");
	}

	public static void enableSyncLogging(String eventOid, boolean shouldEnable) {
		setBooleanPreferenceForEvent(eventOid, "syncLogging", shouldEnable);
	}

	public static boolean isSyncLoggingEnabled(String eventOid) {
		return getBooleanPreferenceForEvent(eventOid, "syncLogging");
	}

	public static void enableSyncErrorLogging(String eventOid, boolean shouldEnable) {
		setBooleanPreferenceForEvent(eventOid, "syncErrorLogging", shouldEnable);
	}

	public static boolean isSyncErrorLoggingEnabled(String eventOid) {
		return getBooleanPreferenceForEvent(eventOid, "syncErrorLogging");
	}

	public static boolean hasEventOpenedBefore(String eventOid) {
		return getBooleanPreferenceForEvent(eventOid, "hasEventOpenedBefore");
	}
	public static void setHasEventOpenedBefore(String eventOid, boolean flag) {
		setBooleanPreferenceForEvent(eventOid, "hasEventOpenedBefore", flag);
	}
	// -- END event preferences -- //

	public static String getAppReleaseVersion() {
		// Reads "0.00" until a release version is stored.
		return getLocalPreferences().getString("appReleaseVersion", "0.00");
	}

	public static void setAppReleaseVersion(String appreleaseVersion) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString("appReleaseVersion", appreleaseVersion);
		editor.apply();
	}

	// fetch the selected app datacenter, defaulting to HostProviderManager's default app datacenter
	public static String getSelectedAppDataCenter() {
		return PreferencesHelper.getLocalPreferences().getString("selectedAppDataCenter", HostProviderManager.getDefaultAppDataCenter());
	}

	// save the selected app datacenter and make it the current one
	public static void setSelectedAppDataCenter(String dataCenter) {
		SharedPreferences.Editor editor = getLocalPreferences().edit();
		editor.putString("selectedAppDataCenter", dataCenter);
		editor.apply();

		// The choice is saved before HostProviderManager switches to it.
		HostProviderManager.setCurrentDataCenter(dataCenter);
	}

	/**
	 * Only switches between "us" and "eu". Any other selection is left as it is.
	 */
	public static void toggleDataCenter(){
		String currentDataCenter = getSelectedAppDataCenter();
		String newDataCenter;

		if("us".equals(currentDataCenter)){
			newDataCenter = "eu";
		} else if("eu".equals(currentDataCenter)){
			newDataCenter = "us";
		} else {
			return;
		}

		setSelectedAppDataCenter(newDataCenter);
	}



	// fetch the datacenter for a specific event; an empty event oid returns getSelectedAppDataCenter()
	public static String getEventDataCenter(String eventOid) {
		if(TextUtils.isEmpty(eventOid)){
			return getSelectedAppDataCenter();
		}
		// An event with no saved data center gets the default one, not the user's selected one.
		return PreferencesHelper.getLocalEventPreferences(eventOid).getString("eventDataCenter", HostProviderManager.getDefaultAppDataCenter());
	}

	// save the datacenter of a specific event
	public static void setEventDataCenter(String eventOid, String dataCenter) {
		if(TextUtils.isEmpty(eventOid)){return;}

		SharedPreferences.Editor editor = getLocalEventPreferences(eventOid).edit();
		editor.putString("eventDataCenter", dataCenter);
		editor.apply();
	}
}
