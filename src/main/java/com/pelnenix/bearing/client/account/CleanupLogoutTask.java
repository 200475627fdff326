package com.pelnenix.bearing.client.account;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.model.User;

/**
 * Logs the user out in the background, then tells everyone the user changed and calls the
 * delegate on the main thread.
 */
public class CleanupLogoutTask extends AsyncTask<Void, Void, Void> {

    private final FragmentActivity activity;
    private final CleanupLogoutTaskDelegate delegate;

    public CleanupLogoutTask(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AuthenticationHelper.cleanupLogout();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        User.broadcastUserChanged();
        if (delegate != null && (activity == null || !activity.isFinishing())) {
            delegate.onLogoutCleanupFinished();
        }
    }
}
