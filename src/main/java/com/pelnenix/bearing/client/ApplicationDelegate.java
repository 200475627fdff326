package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.bearing.client.util.resource.ThemeContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CrashReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application. It hands its context to the code that has none of its own, follows which
 * activity is in front (and so whether the app is foregrounded), keeps the activities' running
 * CustomAsyncTasks across their recreation, and answers what kind of build and device this is.
 */
public class ApplicationDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    /** Locale used for text exchanged with the server (upper-casing names, keys). */
    public static final Locale SERVER_LOCALE = Locale.US;

    private static final String TAG = ApplicationDelegate.class.getSimpleName();

    private static ApplicationDelegate instance;

    /** Number of activities between onStart and onStop: above zero means foregrounded. */
    private int startedActivities;

    /** What the resource proxies have resolved of the selected event's theme, shared by them. */
    private final EventThemeContext eventThemeContext = new EventThemeContext();

    /**
     * Weak, so an activity that went away can be collected even while it is still referenced here.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    /** Runs the event's sync while an event screen is started (made on the main thread). */
    private SyncCounter syncCounter;

    /** Running CustomAsyncTasks by the class name of the activity that started them. */
    private final Map<String, List<CustomAsyncTask<?, ?, ?>>> activityTasks = new HashMap<String, List<CustomAsyncTask<?, ?, ?>>>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set as soon as the base context exists, so classes that read resources when they load
        // find a context before onCreate runs.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReporter.getInstance().install();
        // Made before the lifecycle callbacks are registered, because they call it from the first
        // activity start on.
        syncCounter = new SyncCounter();
        registerActivityLifecycleCallbacks(this);
    }

    /** The application itself, as the context for code that has none of its own. */
    public static Context getContext() {
        return instance;
    }

    /** True while one of the app's activities is started (visible). */
    public static boolean isForegrounded() {
        // Before attachBaseContext, instance is null and this reports background instead of
        // failing.
        return instance != null && instance.startedActivities > 0;
    }

    /** Tablets are devices whose smallest width is at least 600dp. */
    public static boolean isTablet() {
        // A device with a smallest width of 600dp is a tablet, and one with 599dp is not; before
        // the app exists, false.
        return instance != null
                && instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A custom app is branded for one customer and lists only that customer's events. */
    public static boolean isCustomApp() {
        // Reads instance with no null check, so it must not run before attachBaseContext.
        return instance.getResources().getBoolean(R.bool.cc_is_custom_app);
    }

    /** The attendee hub app is the generic app that lists every event; any build not custom. */
    public static boolean isAttendeeHubApp() {
        return !isCustomApp();
    }

    /** The oid of this application, baked into the build. */
    public static String getAppOid() {
        // Same precondition as isCustomApp: instance must already be set.
        return instance.getString(R.string.cc_application_oid);
    }

    /** The app is unsupported once the version check saved an UNSUPPORTED answer. */
    public static boolean isAppUnsupported() {
        // Any saved response counts as unsupported, whatever it holds; an empty or null one does
        // not.
        return !TextUtils.isEmpty(PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson());
    }

    /** Whether the user may switch between the data centers (regions). */
    public static boolean isDataCenterSwitchEnabled() {
        return HostProviderManager.isEnabled();
    }

    /** The selected event's theme as resolved so far, shared by every resource proxy. */
    public static ThemeContext getEventThemeContext(Context context) {
        // Casts the application context, so the context must belong to this application.
        return ((ApplicationDelegate) context.getApplicationContext()).eventThemeContext;
    }

    /** An event was removed: its theme is read again on next use. */
    public static void clearEventThemeContext(String eventOid, Context context) {
        // The whole shared theme is cleared, not only this event's; the oid goes only to the log.
        CCLogger.log(TAG, "clearEventThemeContext", "theme of " + eventOid);
        ((ApplicationDelegate) context.getApplicationContext()).eventThemeContext.clear();
    }

    /** The activity in front, or null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Shows the dialog over the activity in front. Without one, or once its state is saved (the
     * app is in the background), the dialog is dropped.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Activity activity = getCurrentActivity();
        // isStateSaved is checked because showing a fragment after the state was saved makes the
        // fragment manager throw IllegalStateException.
        if (activity instanceof FragmentActivity && !activity.isFinishing()
                && !((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
        } else {
            CCLogger.warn(TAG, "showDialog", "no activity in front to show " + tag);
        }
    }

    /**
     * The activity (re)attached after its recreation: the tasks its class started report to it
     * again.
     */
    public void attach(Activity activity) {
        // Tasks are found by activity class name, so the recreated instance takes over its
        // predecessor's tasks; tasksOf returns a copy, so tasks may remove themselves during the
        // loop.
        for (CustomAsyncTask<?, ?, ?> task : tasksOf(activity)) {
            task.setActivity(activity);
        }
    }

    /** The activity is going away (to be recreated): its tasks hold no activity until attach. */
    public void detach(Activity activity) {
        for (CustomAsyncTask<?, ?, ?> task : tasksOf(activity)) {
            task.setActivity(null);
        }
    }

    private List<CustomAsyncTask<?, ?, ?>> tasksOf(Activity activity) {
        // Copied under the lock, so callers iterate without holding it while other threads add or
        // remove tasks.
        synchronized (activityTasks) {
            List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(activity.getClass().getName());
            return tasks == null ? new ArrayList<CustomAsyncTask<?, ?, ?>>() : new ArrayList<CustomAsyncTask<?, ?, ?>>(tasks);
        }
    }

    void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task) {
        synchronized (activityTasks) {
            // Keyed by class name, not by instance: two live activities of one class share a
            // single list.
            String key = activity.getClass().getName();
            List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(key);
            if (tasks == null) {
                tasks = new ArrayList<CustomAsyncTask<?, ?, ?>>();
                activityTasks.put(key, tasks);
            }
            tasks.add(task);
        }
    }

    void removeTask(CustomAsyncTask<?, ?, ?> task) {
        synchronized (activityTasks) {
            Iterator<List<CustomAsyncTask<?, ?, ?>>> lists = activityTasks.values().iterator();
            while (lists.hasNext()) {
                List<CustomAsyncTask<?, ?, ?>> tasks = lists.next();
                // The task's activity class is not known here, so every list is searched; emptied
                // lists are dropped, so only classes with running tasks stay in the map.
                tasks.remove(task);
                if (tasks.isEmpty()) {
                    lists.remove();
                }
            }
        }
    }

    // Activity lifecycle: tracks the front activity and the foreground state, and has the event's
    // sync run while an event screen is started.

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counts starts, not activities: when B starts before A stops, the count goes 1, 2, 1 and
        // never shows background in between.
        startedActivities++;
        syncCounter.increment(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only resume sets the front activity; a paused activity still counts as current until
        // another resumes or it is destroyed.
        currentActivity = new WeakReference<Activity>(activity);
        syncCounter.ensure(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Never below zero, even after a stop with no matching start.
        if (startedActivities > 0) {
            startedActivities--;
        }
        syncCounter.decrement(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is the one in front, so a newer front activity is
        // kept.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }
}
