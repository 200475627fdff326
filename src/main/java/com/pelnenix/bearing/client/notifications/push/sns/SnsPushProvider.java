/*
 * Adapts Firebase instance ID token fetching and two Android services to the PushProvider
 * interface. register delivers a token after a background fetch. startListening and stopListening
 * start and stop services through the held Context. isRegistered reads a flag from the default
 * shared preferences.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.PushProvider;
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback;
import com.google.firebase.iid.FirebaseInstanceId;

public class SnsPushProvider implements PushProvider {

    /**
     * May be null; then both listening methods do nothing and isRegistered returns false.
     */
    final Context context;

    public SnsPushProvider(Context context) {
        this.context = context;
    }

    @Override
    public void register(final PushTokenCallback callback) {
        // getToken runs on the shared thread pool, and onPostExecute hands whatever it returned,
        // null included, to the callback on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return FirebaseInstanceId.getInstance().getToken();
            }

            @Override
            protected void onPostExecute(String token) {
                callback.onTokenReady(token);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void startListening() {
        if (context != null) {
            context.startService(new Intent(context, SnsInstanceIDListenerService.class));
        }
    }

    @Override
    public void stopListening() {
        if (context != null) {
            context.stopService(new Intent(context, SnsListenerService.class));
            context.stopService(new Intent(context, SnsInstanceIDListenerService.class));
        }
    }

    @Override
    public boolean isRegistered() {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag reads as false when it was never written.
            return sharedPreferences.getBoolean("registrationComplete", false);
        }

        return false;
    }

    @Override
    public boolean isPushEnabled() {
        return NotificationSyncHelper.isPushEnabled();
    }

}
