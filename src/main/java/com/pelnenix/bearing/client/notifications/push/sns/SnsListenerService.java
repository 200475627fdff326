/*
 * Each start builds a new PushNotificationManager over an SNS provider and the event
 * subscriptions, and hands it the intent's extras.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;

/**
 * Receives pushes: each intent's extras are one push's data, handed to the
 * {@link PushNotificationManager}.
 */
public class SnsListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            new PushNotificationManager(new SnsPushProvider(this), new EventPushSubscription()).onPushReceived(intent.getExtras());
        }
        // If the process is killed, the system does not restart the service to deliver the push
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
