/*
 * Drives push registration and incoming pushes through a PushProvider and keeps event
 * subscriptions in step with the stored push token. Enabling push either starts listening at once
 * or registers with this object as the callback. That callback, onTokenReady, saves the token,
 * resubscribes when needed and then starts listening. An incoming push is handled only when push
 * is enabled and its event is subscribed, and it is saved as that event's last push before it is
 * shown.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.Date;

public class PushNotificationManager implements PushTokenCallback {
    private static final String TAG = "PushNotificationManager";

    private PushProvider pushProvider;
    private EventPushSubscription eventPushSubscription;

    public PushNotificationManager(PushProvider pushProvider, EventPushSubscription eventPushSubscription) {
        this.pushProvider = pushProvider;
        this.eventPushSubscription = eventPushSubscription;
    }

    public void enablePushNotifications() {
        if (pushProvider.isRegistered()) {
            pushProvider.startListening();
        } else {
            // Registration reports back through onTokenReady below, which starts listening once
            // push is enabled.
            pushProvider.register(this);
        }
    }

    public void disablePushNotifications() {
        pushProvider.stopListening();
    }

    public void onPushReceived(Bundle data) {
        // A missing event_oid becomes the empty string, which is still checked against the
        // subscriptions.
        String eventOid = data.getString("event_oid", "");

        if (pushProvider.isPushEnabled() && eventPushSubscription.hasEventSubscription(eventOid)) {

            String message = data.getString("message", "");
            Date createdAt = new Date();

            // The push is saved before it is shown so a later missing-push check can compare
            // against this message; the stored time is the arrival time on the device.
            saveLastPush(eventOid, message, createdAt);

            ShowPushNotificationAsync showPushNotificationAsync = new ShowPushNotificationAsync();
            showPushNotificationAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
    }

    private void saveLastPush(String eventOid, String message, Date createdAt) {
        PushNotification lastPush = new PushNotification(message, createdAt);
        PreferencesHelper.setLastPushNotification(eventOid, lastPush);
    }

    public void onTokenRefreshed() {
        if (pushProvider.isPushEnabled()) {
            // For a refreshed token, every subscription is dropped and recreated so it uses the
            // new token; unlike onTokenReady, this callback does not start listening.
            pushProvider.register(new PushTokenCallback() {
                @Override
                public void onTokenReady(String token) {
                    PreferencesHelper.setPushToken(token);
                    eventPushSubscription.unsubscribeAll();
                    eventPushSubscription.subscribeAll();
                }
            });
        }
    }

    @Override
    public void onTokenReady(String token) {
        String currentToken = PreferencesHelper.getPushToken();
        // An empty stored token counts as a change, so the first registration always subscribes
        // all events.
        boolean tokenHasChanged = TextUtils.isEmpty(currentToken) || (!currentToken.equals(token));
        PreferencesHelper.setPushToken(token);

        if (eventPushSubscription.isFirstOpen() || tokenHasChanged) {
            eventPushSubscription.subscribeAll();
        }

        if (pushProvider.isPushEnabled()) {
            pushProvider.startListening();
        }
    }
}
