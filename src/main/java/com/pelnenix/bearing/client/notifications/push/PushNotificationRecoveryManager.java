/*
 * Detects a push that should have arrived but did not, and then forces a fresh push registration.
 * A notification counts as missed when push is enabled, when its message differs from the last
 * push saved for the selected event, and when it is older than a threshold read from resources.
 * Recovery deletes the Firebase instance id off the main thread, clears the registrationComplete
 * preference and re-enables push. The notification is then saved as the last push, so the same one
 * does not trigger recovery again.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushNotificationRecoveryManager {

    private static final String TAG = "PushNotificationRecoveryManager";



    public boolean checkForMissingPushNotifications(EventNotification pushNotification) {
        if (NotificationSyncHelper.isPushEnabled() && pushNotification != null) {
            logCheck(pushNotification);

            Context context = ApplicationDelegate.getContext();
            int missingPushNotificationThresholdInMinutes =
                    context.getResources().getInteger(R.integer.missing_push_notification_threshold_in_minutes);

            boolean receivedPushNotification = pushNotificationReceived(pushNotification);
            boolean isOverThresholdTime =
                    pushNotification.getElapsedTimeInMinutesSinceCreation() > missingPushNotificationThresholdInMinutes;

            // For example, with a threshold of 30, a notification 31 minutes old whose message was
            // never saved triggers recovery; at exactly 30 minutes it does not, because the test
            // is strictly greater.
            if (!receivedPushNotification && isOverThresholdTime) {
                resetPushRegistration(context);
                saveLastPushNotification(pushNotification);
                return true;
            }
        }
        return false;
    }

    public void resetPushRegistration(Context context) {
        if (context == null) {
            CCLogger.error("Error resetting push registration. Null context");
            return;
        }
        // deleteInstanceId does blocking network I/O, so it is handed to a background task when
        // called from the main thread.
        deleteInstanceIdNotOnMainThread();
        resetRegisteredFlag(context);
        NotificationSyncHelper.enablePushNotifications(true);
        logRecovery();
    }

    private void resetRegisteredFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes the false value asynchronously to the default shared preferences.
        prefs.edit().putBoolean("registrationComplete", false).apply();
    }

    public void deleteInstanceIdNotOnMainThread() {
        if (ThreadUtil.isOnMainThread()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    deleteInstanceId();
                }
            });
        } else {
            deleteInstanceId();
        }
    }
    private void deleteInstanceId() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            CCLogger.error("Error trying to deleteInstanceId");
        }
    }

    private void saveLastPushNotification(EventNotification pushNotification) {
        PushNotification lastPush = new PushNotification(pushNotification);
        PreferencesHelper.setLastPushNotification(Event.getSelectedEventOid(), lastPush);
    }

    private boolean pushNotificationReceived(EventNotification pushNotification) {
        PushNotification lastPush = PreferencesHelper.getLastPushNotification(Event.getSelectedEventOid());
        // Matching is by message text only, against the last push stored for the currently
        // selected event; a null message or no stored push counts as not received.
        return (lastPush != null && pushNotification != null && pushNotification.getEventMessage() != null)
                && pushNotification.getEventMessage().equals(lastPush.getMessage());
    }

    private void logCheck(EventNotification pushNotification) {
    }

    private void logRecovery() {
        // Logged at error level with a new exception so the caller's stack trace is recorded with
        // each recovery.
        CCLogger.error(TAG, "logRecovery", "Reset push pegistration requested", new Exception(TAG));
    }

}
