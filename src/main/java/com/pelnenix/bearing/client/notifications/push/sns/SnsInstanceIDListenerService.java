package com.pelnenix.bearing.client.notifications.push.sns;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;

/**
 * Listens for the device's push token: when it is started (a new or refreshed token), the
 * events' subscriptions are remade under the current token.
 */
public class SnsInstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new manager on every start; the resubscribing itself happens in onTokenRefreshed.
        new PushNotificationManager(new SnsPushProvider(this), new EventPushSubscription()).onTokenRefreshed();
        // Not sticky: if the process is killed, the service is restarted only by a new start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
