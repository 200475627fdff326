package com.pelnenix.bearing.client.debug.fragment;

import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.util.testing.CalabashHelper;

/**
 * Runs the sync the debug sync screen's button chose (DebugSyncFragment$4) in the background, then
 * shows how it ended and the new sync times on that screen, if it is still shown.
 */
class DebugSyncFragment$4$1 extends AsyncTask<Void, Void, Exception> {

    final DebugSyncFragment$4 listener;
    final String syncType;

    DebugSyncFragment$4$1(DebugSyncFragment$4 listener, String syncType) {
        this.listener = listener;
        this.syncType = syncType;
    }

    @Override
    protected void onPreExecute() {
        DebugSyncFragment fragment = listener.fragment;
        if (fragment.isAdded()) {
            fragment.showSyncStatus(fragment.getString(R.string.debug_sync_running, syncType));
        }
    }

    /** The exception that ended the sync, or null when it finished. */
    @Override
    protected Exception doInBackground(Void... params) {
        try {
            CalabashHelper.getSyncTask(syncType).sync();
            return null;
        } catch (InterruptedException | RuntimeException e) {
            // An error answer from the server ends a down sync with a RuntimeException.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception failure) {
        DebugSyncFragment fragment = listener.fragment;
        if (fragment.isAdded()) {
            fragment.showSyncStatus(failure == null
                    ? fragment.getString(R.string.debug_sync_finished, syncType)
                    : fragment.getString(R.string.debug_sync_failed, syncType, String.valueOf(failure.getMessage())));
            fragment.showSyncTimestamps();
        }
    }
}
