package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background thread carries the task's class name while it runs, so thread
 * dumps and logs tell which task is busy. Subclasses write doNamedInBackground.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result doNamedInBackground();

    @Override
    protected final Result doInBackground(Params... params) {
        // The params are not passed on; doNamedInBackground takes none.
        Thread thread = Thread.currentThread();
        String previousName = thread.getName();
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground();
        } finally {
            // The old name is restored because AsyncTask pool threads run later tasks too.
            thread.setName(previousName);
        }
    }
}
