package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask tied to the activity that started it. While the activity is being recreated
 * (ApplicationDelegate.detach / attach, e.g. on rotation) the task holds no activity, and it is
 * handed the new one when that attaches, so results reach a live screen.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final ApplicationDelegate application;
    private Activity activity;

    public CustomAsyncTask(Activity activity) {
        this.activity = activity;
        this.application = (ApplicationDelegate) activity.getApplication();
        // Registered as soon as it is made, under the activity's class, so detach and attach reach
        // it even before it runs.
        application.addTask(activity, this);
    }

    /** The activity the task reports to, or null while it is detached. */
    public Activity getActivity() {
        return activity;
    }

    void setActivity(Activity activity) {
        // Set before the hook, so onActivityAttached and onActivityDetached already see the new
        // value through getActivity.
        this.activity = activity;
        if (activity == null) {
            onActivityDetached();
        } else {
            onActivityAttached();
        }
    }

    /** The activity went away (its new instance, if any, comes later). */
    protected void onActivityDetached() {
    }

    /** A (new) activity took the task over. */
    protected void onActivityAttached() {
    }

    @Override
    protected void onPostExecute(Result result) {
        // A subclass that overrides this or onCancelled must call super, or the task stays
        // registered with the application.
        application.removeTask(this);
    }

    @Override
    protected void onCancelled() {
        application.removeTask(this);
    }
}
