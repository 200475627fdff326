package com.pelnenix.bearing.client.notifications;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSyncHelper {

	public static final String TAG = "NotificationSyncHelper";

	//events for which you need to unsubscribe for push notifications
	private static final Set<String> unsubscribeQueue = new LinkedHashSet<String>();
	/**
	 * Guards unsubscribeQueue, which several threads may use.
	 */
	private static final Object lock = new Object();

	public enum NotificationPlatform {
		ANDROID, GENERIC
	};

	public static String getDeviceToken(NotificationPlatform platform)
	{
        // Push-enabled devices use the push token, and others use the device UDID as a generic
        // identifier.
        switch (platform) {
            case ANDROID:
                return PreferencesHelper.getPushToken();
			case GENERIC:
				return WebServiceClientHelper.getInstance().getDeviceUdid();
            default:
                return null;
		}
	}

	/**
	 * Returns true if the device is attempting or has previously attempted
	 * push registration, regardless of the result.
	 */
	public static boolean hasRegisteredForPush()
	{
		// The setting exists once a choice was saved, whether it was "1" or "0".
		return AppSetting.settingForName("enablePushNotifs") != null;
	}

	/**
	 * Returns true if the device is turned on for push notifications.
	 */
	public static boolean isPushEnabled() {
		return AppSetting.settingEnabledForKey("enablePushNotifs");
	}

	private static void subscribeToNotificationsAsPlatform(final NotificationPlatform platform, final String eventOid, final String deviceToken, String ident)
	{
		//When we subscribe we need to make sure this eventOid is not in the unsubscribe queue.
		synchronized (lock) {
			// Otherwise a later queue flush could undo this subscription.
			if (unsubscribeQueue.contains(eventOid)) {
				unsubscribeQueue.remove(eventOid);
			}
		}
		final JSONObject json = new JSONObject();
		try {
			json.put("format", "js");
			json.put("platform", platform.name().toLowerCase(Locale.US));
			json.put("app_oid", CompassUriBuilder.getAppOid());
			json.put("resource_type", "Event");
			json.put("resource_oid", eventOid);
			json.put("device_token", deviceToken);

			if (!TextUtils.isEmpty(ident)) {
				json.put("ident", ident);
			}

			CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

			NetworkQueue.CCJsonObjectRequest jsonRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.POST,
					builder.build().toString(), json, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					// The apid is updated only when it differs from the subscribed token, ignoring
					// case. It then becomes the token that unsubscribe and sync use.
					String appToken = AppSetting.settingValueForName("apid");
					if (TextUtils.isEmpty(appToken) || !appToken.equalsIgnoreCase(deviceToken)) {
						AppSetting.saveSettingValueForName(deviceToken, "apid");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error.networkResponse != null) {
						CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s", platform, json, error.networkResponse.statusCode, error.getMessage()));
					} else {
						CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s", platform, json, error.getMessage()));
					}
				}
			});

			NetworkQueue.getInstance().addToRequestQueue(jsonRequest);
		} catch (JSONException e) {
			CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s", platform, json, e.getMessage()), e);
		}
	}

	/**
	 * Loops through all downloaded events and tries to subscribe each one to its
	 * least-common-denominator notifications (typically ANDROID, or GENERIC for
	 * non-push users).
	 */
	public static void registerForEventNotifications() {
		List<Event> downloadedEvents = Event.getDownloadedEvents();
        if (downloadedEvents.isEmpty()) {
            return;
        }

        for (Event event : downloadedEvents) {
            registerForEventNotifications(event.getOid());
        }
	}

	public static boolean isAllowedPushRegistration(String eventOid){
		return PreferencesHelper.hasEventOpenedBefore(eventOid);
	}


	/**
	 * Subscribes to the least-common-denominator notifications (typically GENERIC, or
	 * ANDROID for users with push enabled) for the given event. This method <em>will</em>
	 * try to register for an event with only the GENERIC identifier available - it is
	 * up to the caller to determine if the user has not opted out.
	 */
	public static void registerForEventNotifications(String eventOid) {

		// Events never opened on this device are never subscribed.
		if (!isAllowedPushRegistration(eventOid)) {
			return;
		}

		boolean isPushEnabled = isPushEnabled();

		// The platform here decides which token is used, and a null token stops registration with
		// no request.
		String deviceToken = getDeviceToken(isPushEnabled ? NotificationSyncHelper.NotificationPlatform.ANDROID : NotificationSyncHelper.NotificationPlatform.GENERIC);

		String ident = fetchIdent(eventOid);

		if (deviceToken == null) {
			return;
		}

		// Must match the platform used to choose the token, or the server would get a token for
		// the wrong platform.
		NotificationPlatform platform = isPushEnabled ? NotificationSyncHelper.NotificationPlatform.ANDROID : NotificationSyncHelper.NotificationPlatform.GENERIC;

		subscribeToNotificationsAsPlatform(platform, eventOid, deviceToken, ident);
	}

	/**
	 * Returns the proper ident to use when subscribing to push notifications for this event.
	 * Returns the current authenticated user id if there is one; or, if not, then retrieves the
	 * profile for this event and returns that profile's identifier. Returns null if there is no
	 * ident.
	 */
	static String fetchIdent(final String eventOid) {
		// An app user's ident comes first; a profile's ident is used only when there is no
		// authenticated app user.
		if(User.getInstance().isAuthenticatedAsAppUser())
		{
			return User.getInstance().getIdent();
		}
		if (UserProfile.hasProfileForEvent(eventOid))
		{
			return UserProfile.getEventProfile(eventOid).getIdent();
		}

		return null;
	}

	/**
	 * Method to set if push notifications are enabled or disabled.
	 * Saves the setting and enables/disables push notifications accordingly.
	 */
	public static void enablePushNotifications(boolean subscribe) {

		// The setting is saved before the provider call, so hasRegisteredForPush and isPushEnabled
		// already show the new choice.
		AppSetting.saveSettingValueForName(subscribe ? "1" : "0",
                "enablePushNotifs", true);

		PushNotificationManager pushNotificationManager = new PushNotificationManager(new SnsPushProvider(ApplicationDelegate.getContext())
                , new EventPushSubscription());
		if(subscribe) {
			pushNotificationManager.enablePushNotifications();
		} else {
			pushNotificationManager.disablePushNotifications();
		}
	}
		
	/**
	 * If you invoke this function, that means for the specified eventOid you wish to UNSUBSCRIBE 
	 * from notifications for that resource.
	 * 
	 * return true if the unsubscribe request was sent, false otherwise
	 */
	public static boolean unsubscribeFromNotifications(final String eventOid) {

		if (!isAllowedPushRegistration(eventOid)) {
			return false;
		}
		final String apid = AppSetting.settingValueForName("apid");

		// Without a stored apid there is no device path to delete, so nothing is sent or queued.
		if (StringUtility.isNullOrEmpty(apid)
		 || StringUtility.isNullOrEmpty(eventOid))			{
			return false;
		}

		// If we do not have network, add the eventOid to the unsubscribe queue and wait for the network to come up
		if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
			// When offline the event is queued and the method returns false, because nothing was
			// sent yet.
			synchronized (lock) {
				unsubscribeQueue.add(eventOid);
			}
		} else {
			unsubscribeFromNotificationsWithoutQueueing(eventOid);
			return true;
		}

		return false;
	}

	/*
	 * When the caller needs to "unsubscribe" the current android registration
	 * away from the given eventOid, this method does so. It uses the stored
	 * APID setting as the device token.
	*/
	public static void unsubscribeFromNotificationsWithoutQueueing(final String eventOid) {
		if (!isAllowedPushRegistration(eventOid)) {
			return;
		}

		final String apid = AppSetting.settingValueForName("apid");
		// The platform is read at call time, so it may differ from the one used when subscribing
		// if the push setting changed in between.
		String platform = isPushEnabled() ? "android" : "generic";

		CompassUriBuilder builder = buildUnsubscribeNotificationUri(apid, eventOid, "Event");
		builder.appendQueryParameter("platform", platform.toUpperCase(Locale.US));
		builder.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());
		//add user id in the unsubscribe call as well
		String ident = User.getInstance().getIdent();
		if (!TextUtils.isEmpty(ident)) {
			builder.appendQueryParameter("ident", ident);
		}

		Response.Listener responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				//nothing need to be done here.
			}
		};

		Response.ErrorListener errorListener= new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				//if there is an error then add the event to the queue to be unsubscribed the next time the user gets the network
				CCLogger.error(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishWithError: Error error = %s", error));
				// This adds to the queue without holding lock, unlike the other uses of the queue.
				unsubscribeQueue.add(eventOid);
			}
		};

		// A DELETE to the apid path removes this device's subscription for the event.
		NetworkQueue.CCStringRequest request = new NetworkQueue.CCStringRequest(Request.Method.DELETE, builder.build().toString(), responseListener, errorListener);

		NetworkQueue.getInstance().addToRequestQueue(request);
	}

	
	/**
	 * Calls buildNotificationUri with the boolean set to true, so the given id is
	 * sent as the device_token query parameter.
	 */
	protected static CompassUriBuilder buildSubscribeNotificationUri(String compassId, String resourceOid, String resourceType) {
		return buildNotificationUri(compassId, resourceOid, resourceType, true);
	}

	/**
	 * Calls buildNotificationUri with the boolean set to false, so the device token (apid)
	 * is appended to the path.
	 */
	protected static CompassUriBuilder buildUnsubscribeNotificationUri(String deviceToken, String resourceOid, String resourceType) {
		return buildNotificationUri(deviceToken, resourceOid, resourceType, false);
	}
	
	/*
	 * Depending upon boolean calledToSubscribe, determine if this device's request is to be called for subscription or  
	 * unsubscription.
	 */
	private static CompassUriBuilder buildNotificationUri(String deviceToken, String resourceOid, String resourceType, boolean calledToSubscribe) {		
		// Subscribe sends the token as a query parameter. Unsubscribe puts it in the path
		// unencoded, so it must already be safe to use as a path segment.
		CompassUriBuilder notificationsUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

		if(calledToSubscribe){
			notificationsUriBuilder.appendQueryParameter("device_token", deviceToken);
		}
		else {
			//IF unsubcribing then the apid needs to be in the path string
			notificationsUriBuilder.appendEncodedPath(deviceToken);
		}
		notificationsUriBuilder.appendQueryParameter("resource_oid", resourceOid);
		notificationsUriBuilder.appendQueryParameter("resource_type", resourceType);
		notificationsUriBuilder.appendQueryParameter("format", "js");
				
		return notificationsUriBuilder;
	}
}
