/*
 * Turns one push bundle into a notification for its event. It reads the event oid and the message,
 * using empty strings when either is missing, and looks up the event. It then builds the
 * notification through NotificationHelper with an expanded style. One hash serves as both the
 * request code of the tap intent and the notification id, so a repeated push replaces its earlier
 * notification.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * Shows a received push as a notification of its event; tapping it goes to
 * {@link PushNotificationSelectedReceiver} with the push's data.
 */
public class ShowPushNotificationAsync extends AsyncTask<Bundle, Void, Void> {

    @Override
    protected Void doInBackground(Bundle... pushes) {
        Context context = ApplicationDelegate.getContext();
        // Only the first bundle passed to execute is used.
        Bundle data = pushes[0];
        String eventOid = data.getString("event_oid", "");
        Event event = Event.findFirstByOid(Event.class, eventOid);
        String message = data.getString("message", "");

        Intent selected = new Intent(context, PushNotificationSelectedReceiver.class);
        selected.putExtra("extraPushNotification", data);
        // Built from the concatenation, so oid "ab" with message "c" and oid "a" with message "bc"
        // get the same id.
        int id = (eventOid + message).hashCode();
        // FLAG_UPDATE_CURRENT swaps in this push's data when an earlier tap intent has the same
        // id.
        PendingIntent tap = PendingIntent.getBroadcast(context, id, selected, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(tap);
        NotificationHelper.buildBigNotification(event, builder, message, null);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
        return null;
    }
}
