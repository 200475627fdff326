/*
 * Handles the broadcast sent when a push notification is opened. The bundle under
 * extraPushNotification is parsed into a Notification on a background task. Back on the main
 * thread, the event is looked up locally, the open is logged to analytics and the event becomes
 * selected. If a login prompt is due, the app home opens carrying a PushNotificationPostAction to
 * run later; otherwise the action runs at once. Broadcasts without the bundle, bundles that fail
 * to parse and notifications without an event oid are dropped.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

import java.util.Date;

public class PushNotificationSelectedReceiver extends BroadcastReceiver {

    private static final String TAG = "PushNotificationSelectedReceiver";

    // Enables verbose logging of opened notifications
    private boolean DEBUG = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle pushData = intent.getBundleExtra("extraPushNotification");

        if (pushData != null) {
            // This is a final copy so the anonymous task can capture it.
            final Bundle pushNotification = pushData;
            AsyncTask<Void, Void, Notification> task = new NamedAsyncTask<Void, Void, Notification>() {

                @Override
                protected Notification doNamedInBackground() {
                    Notification notification = null;
                    try {
                        // Any exception from parsing is logged together with the raw message and
                        // leaves null, which onPostExecute treats as unusable.
                        notification = Notification.fromBundle(pushNotification);
                    } catch (Exception e) {
                        CCLogger.error(TAG, "openNotification",
                                String.format("Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s",
                                PushNotificationSelectedReceiver.this,
                                pushNotification.get("message"),
                                e.getLocalizedMessage()), e);
                        // Not a usable notification so don't do anything
                    }
                    return notification;
                }

                @Override
                protected void onPostExecute(Notification notification) {
                    if (notification == null) {
                        CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
                        return;
                    }

                    String eventOid = notification.getEventOid();
                    // Ignore notifications that carry no event oid
                    if (TextUtils.isEmpty(eventOid)) {
                        CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
                        return;
                    }

                    Date publishedAt = notification.getPublishedAt();

                    String nxUrl = notification.getNxUrl();

                    // The event may not be stored locally; in that case it is null, analytics gets
                    // an empty short name, and the action carries a null event.
                    Event event = SyncObject.findFirstByOid(Event.class, eventOid);
                    AnalyticsEngine.logPushEvent(nxUrl, eventOid,  event != null ? event.getShortName() : "");

                    if (DEBUG) {
                        CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s",
                                notification, publishedAt, new Date()));
                    }

                    if (DEBUG) {
                        CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);
                    }

                    PushNotificationPostAction action = new PushNotificationPostAction(event, eventOid, nxUrl);
                    // The event is selected before the login branch, so both paths open with it
                    // already selected.
                    Event.setSelectedEvent(eventOid);

                    // While a login prompt is pending, the action travels as an extra under
                    // pushNotificationPostAction instead of running now. NEW_TASK is required
                    // because the receiver's context is not an Activity.
                    if (AuthenticationHelper.shouldShowLoginPrompt(eventOid)) {
                        new OpenedEvent(event).save();
                        Intent intent = new IntentBuilder()
                                .buildBaseActivityIntentFromNxUrl(context, "nx://home");
                        intent.putExtra("eventOid", eventOid);
                        intent.putExtra("com.pelnenix.activeEvent", event);
                        intent.putExtra("pushNotificationPostAction", action);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    } else {
                        action.openURLContent(context);
                    }
                }
            };

            // onReceive returns right away, so parsing and navigation happen after the broadcast
            // has been handled.
            task.execute();
        }
    }

}
