package com.pelnenix.bearing.client.account;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.model.User;

/**
 * Logs the user out in the background (of the app, and of the event when one is given), then
 * tells everyone the user changed and calls the delegate on the main thread.
 */
public class CleanupLogoutTask extends AsyncTask<Void, Void, Void> {

    private final FragmentActivity activity;
    private final CleanupLogoutTaskDelegate delegate;
    private final String eventOid;

    public CleanupLogoutTask(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {
        this(activity, null, delegate);
    }

    public CleanupLogoutTask(FragmentActivity activity, String eventOid, CleanupLogoutTaskDelegate delegate) {
        this.activity = activity;
        this.eventOid = eventOid;
        this.delegate = delegate;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AuthenticationHelper.cleanupLogout();
        // With the two-argument constructor, eventOid is null and is passed on as it is.
        new AuthenticationHelper().logOutOfEvent(eventOid);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The user-changed broadcast always goes out; only the delegate call is skipped, and only
        // while the given activity is finishing.
        User.broadcastUserChanged();
        if (delegate != null && (activity == null || !activity.isFinishing())) {
            delegate.onLogoutCleanupFinished();
        }
    }
}
