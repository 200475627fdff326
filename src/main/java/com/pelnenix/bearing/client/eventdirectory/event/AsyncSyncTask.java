package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.util.CCLogger;

/**
 * Runs one sync task in the background, outside the sync threads (for instance when a screen
 * asks for fresh data); subclasses report the outcome in onPostExecute.
 */
public class AsyncSyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AsyncSyncTask";

    private final ISyncTask syncTask;

    public AsyncSyncTask(ISyncTask syncTask) {
        this.syncTask = syncTask;
    }

    public ISyncTask getSyncTask() {
        return syncTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // An interruption is only logged and not rethrown. doInBackground always returns null, so
        // subclasses learn the outcome from the task itself.
        try {
            syncTask.sync();
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "doInBackground", "sync interrupted: " + syncTask.getClass().getSimpleName());
        }
        return null;
    }
}
