/*
 * Collects app usage analytics inside an Android service and forwards each action to a shared
 * tracker built on the Mixpanel client. Static entry points either call the running instance
 * directly or, when no instance exists, send a start intent whose task code parseIntent
 * dispatches. Every action funnels through onLogAction, which adds event, authentication, layout
 * and release fields before track sends it. Page views are buffered so that each one is logged
 * with its duration when the next page arrives. Counters for the app session and for the active
 * event session are reported and cleared when those sessions end.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.MixpanelSharedTracker;
import com.pelnenix.util.analytics.SharedTracker;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started service. The single published instance holds all session state, while the
 * tracker, metric id and release version are static.
 */
public class AnalyticsEngine extends Service {
    public static final String TAG = "AnalyticsEngine";
    /**
     * Set when the tracker cannot be created or its super properties fail to register. While it is
     * true, track sends nothing and onStopAnalytics skips logging and flushing. No method in this
     * class clears it.
     */
    private static boolean errorOnStartup;

    /**
     * Assigned in onStartCommand before the intent is parsed. Static helpers test it for null to
     * choose between calling the instance and sending an intent, and many of them drop the call
     * when it is null.
     */
    private static AnalyticsEngine instance = null;
    /**
     * Created lazily by getSharedTracker and shared process-wide.
     */
    protected static SharedTracker sharedTracker;

    /**
     * Start of the app session. Each onStartAnalytics call resets it, and the first track call
     * sets it if it is unset. logAppUpTime uses it to compute DURATION in seconds.
     */
    private Date appStartDate = null;
    /**
     * Start of the current event session. Set when a session starts and cleared once its duration
     * is reported.
     */
    private Date eventStartDate = null;
    /**
     * Per-app-session totals keyed by parameter type. Each sent action that getTrackedParam maps
     * adds one, and banner impressions are added in bulk. logAppUpTime reports the totals and
     * setTrackedParameterCounts empties the table.
     */
    private final Map<TrackedParameterType, Integer> trackedParamCount = new Hashtable<TrackedParameterType, Integer>();

    //Used for logging name of page.
    private String currentPageTitle = null;
    /**
     * Action type of the buffered page view. logBufferedPageViewed logs the buffered map under it
     * and uses it to look up the page's start time.
     */
    private TrackedActionType currentPageViewMetricAction = null;
    // start time of each page view, keyed by its action type
    private HashMap<TrackedActionType, Date> eventPageDuration = new HashMap<TrackedActionType, Date>();

    /**
     * Parameters of the page currently shown. Built by onPageViewed and logged only when the next
     * distinct page view arrives or the app session ends.
     */
    private TrackedParameterMap bufferedPageViewParameterMap;
    /**
     * Raw inputs of the buffered page view. Kept so that a repeat call with equal inputs is
     * ignored instead of logging the same page twice.
     */
    private HashMap<String, Object> bufferedPageViewParams = new HashMap<String, Object>();

    /**
     * Local receiver for user updates. Registered once in onStartCommand and unregistered in
     * stopService.
     */
    private BroadcastReceiver receiver;
    /**
     * Event whose session is open. Its oid and short name seed buildBaseTrackedEventParameters.
     */
    private Event activeEvent;
    /**
     * eventStarted marks an open event session. hasStarted marks that APP_SESSION_STARTED was
     * logged and the app session is running.
     */
    private boolean eventStarted, hasStarted;
    /**
     * Notification counters for the current event session. Zeroed when a session starts and
     * reported when it ends.
     */
    private int totalUnreadNotifications, tappedUnreadNotifications;
    /**
     * Banner oids seen on the buffered page, capped at 20 by addBannerOid and created lazily by
     * getBannersForCurrentPage.
     */
    private ArrayList<String> bannersForCurrentPage;

    /**
     * When true, the next onPageViewed call marks its page as reached from the menu and then
     * clears the flag.
     */
    public AtomicBoolean nextPageViewFromMenu = new AtomicBoolean(false);

    /**
     * Down sync statistics for the current event session. The static sync helpers feed them, and
     * onLogEventSessionEnded reports and then resets them.
     */
    private ArrayList<Long> downSyncDurations = new ArrayList<>();
    private int downSyncRowChangesCount = 0;
    private int downSyncFailureCount = 0;
    private int downSyncCount = 0;
    private int bigSyncCount = 0;

    /**
     * Cached release string read from resources. An empty value is reloaded on the next read.
     */
    private static String releaseVersion;
    /**
     * Identifier used for metrics: the user's metric id or, failing that, the device id. Filled
     * lazily by getMetricId and onStartCommand.
     */
    private static String metricId;

    /**
     * Returns null until the service has handled its first start command.
     */
    public static AnalyticsEngine getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null tracker marks startup as failed, which silences track from then on. The service
        // keeps handling intents regardless.
        if(getSharedTracker() == null) {
            CCLogger.error(TAG, "onStartCommand: ", "error initializing metrics");

            errorOnStartup = true;
        }

        // The metric id must exist before onStartAnalytics, which returns early while it is null.
        if(metricId == null) {
            resetMetricId();
        }

        // Publishing the instance before parsing lets the requested action and later static calls
        // reach this object directly instead of sending more intents.
        instance = this;
        if (intent != null) {
            parseIntent(intent);
        }

        // The guard makes repeated start commands register only one receiver. Each user update
        // broadcast recomputes the metric id.
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    resetMetricId();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
        }

        // With START_NOT_STICKY, the system does not recreate a killed service without a new
        // intent, so unfinished commands are not replayed.
        return START_NOT_STICKY;
    }

    /**
     * Dispatches on the task code set by the sendIntent helpers: 1 starts and 2 stops analytics, 3
     * updates orientation, 6 logs an action and 7 starts an event session. A missing code reads as
     * 0 and, like any other unlisted code, does nothing.
     */
    private void parseIntent(Intent intent) {
        int msg = intent.getIntExtra("com.crowdcopmass.analytics.task", 0);
        switch (msg) {
            case 1:
                onStartAnalytics();
                break;
            case 2:
                onStopAnalytics();
                break;
            case 3:
                int orientation = intent.getIntExtra("properties", Configuration.ORIENTATION_PORTRAIT);
                onUpdateOrientation(orientation);
                break;
            // A logging request may arrive before startAnalytics was handled, so the app session
            // is opened first to keep APP_SESSION_STARTED ahead of the action.
            case 6:
                if(!hasStarted){
                    onStartAnalytics();
                }

                TrackedActionType actionType = (TrackedActionType)intent.getSerializableExtra("com.pelnenix.analytics.actionType");
                TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
                // The map travels as a serializable extra and is read back as a plain HashMap,
                // then copied into a fresh TrackedParameterMap. A missing extra yields an empty
                // map.
                HashMap<TrackedParameterType, Object> trackedParameterMapExtra = (HashMap<TrackedParameterType, Object>)intent.getSerializableExtra("com.pelnenix.trackedParameterMap");
                if(trackedParameterMapExtra != null) {
                    trackedParameterMap.putAll(trackedParameterMapExtra);
                }
                onLogAction(actionType, trackedParameterMap);
                break;
            case 7:
                if(!hasStarted){
                    onStartAnalytics();
                }

                // The event is read from the generic message extra written by sendIntent(int,
                // Parcelable).
                Event event = intent.getParcelableExtra("com.crowdcopmass.analytics.msg");
                onLogEventSessionStarted(event);
                break;
        }
    }

    @Override
    public boolean stopService(Intent name) {
        if(hasStarted) {
            onStopAnalytics();
        }

        if(receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }

        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new NotImplementedException("not implemented!");
    }

    /**
     * Each helper starts the service with a task code. Android creates the service on demand, so
     * these calls work even while getInstance returns null.
     */
    protected static void sendIntent(int msg) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", msg);
        ApplicationDelegate.getContext().startService(intent);
    }

    public static void sendIntent(int msg, Parcelable msgBody) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", msg);
        if (msgBody != null) {
            intent.putExtra("com.crowdcopmass.analytics.msg", msgBody);
        }
        ApplicationDelegate.getContext().startService(intent);
    }


        /**
         * Used by logAction when no instance exists. The action type and map travel as extras for
         * parseIntent case 6.
         */
        private static void sendIntent(int msg, TrackedActionType metricsAction, TrackedParameterMap trackedParameterMap) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", msg);
        intent.putExtra("com.pelnenix.analytics.actionType", metricsAction);
        intent.putExtra("com.pelnenix.trackedParameterMap", trackedParameterMap);
        ApplicationDelegate.getContext().startService(intent);
    }

    /**
     * Stamps the event's oid and short name into the map, creating the map when it is null, so
     * onLogAction keeps them instead of filling them from the opened event. Existing values for
     * those two keys are overwritten.
     */
    public static void sendIntent(int msg, TrackedActionType metricsAction, TrackedParameterMap trackedParameterMap, Event event) {
        if(event != null) {
            if(trackedParameterMap == null) {
                trackedParameterMap = new TrackedParameterMap();
            }
            trackedParameterMap.put(TrackedParameterType.EVENT_OID, event.getOid());
            trackedParameterMap.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        }

        sendIntent(msg, metricsAction, trackedParameterMap);
    }

    /**
     * Creates the map lazily so callers never get null, although onPageViewed and
     * clearAllPageViewedVariables replace or drop the reference.
     */
    public TrackedParameterMap getBufferedPageViewParameterMap() {
        if(bufferedPageViewParameterMap == null) {
            bufferedPageViewParameterMap = new TrackedParameterMap();
        }

        return bufferedPageViewParameterMap;
    }

    /**
     * Reads the release version from resources once and caches it for every later action.
     */
    private static String getReleaseVersion() {
        if (TextUtils.isEmpty(releaseVersion)) {
            releaseVersion = ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        }
        return releaseVersion;
    }

    /**
     * Drops the cached value and reloads it immediately from resources.
     */
    public static void resetReleaseVersion(){
        releaseVersion = null;
        getReleaseVersion();
    }

    /**
     * Prefers the user's metric id unless a database recopy is pending. It falls back to the
     * device id, and only in that case identifies the tracker with it. Runs again whenever a
     * "com.pelnenix.userUpdated" local broadcast arrives.
     */
    public static void resetMetricId(){
        metricId = null;

        if(!DataMigrationManager.getInstance().databaseRecopyNeeded()) {
            metricId = User.getInstance().getMetricId();
        }
        if(TextUtils.isEmpty(metricId)) {
            metricId = PreferencesHelper.getDeviceId();

            if (getSharedTracker() != null) {
                getSharedTracker().identify(metricId);
                getSharedTracker().identifyPeople(metricId);
            }
        }
    }

    /**
     * Logs the given action with only FIRST_TIME set; onLogAction adds the common fields.
     */
    protected void logAppSessionStartedFirstTime(TrackedActionType metricAction, boolean firstTime) {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        trackedParameters.put(TrackedParameterType.FIRST_TIME, firstTime);
        logAction(metricAction, trackedParameters);
    }

    /**
     * Shorthand for an auth action with no event and no provider.
     */
    public static void logAuthMetrics(TrackedParameterValue action) {
        logAuthMetrics(null, action, null);
    }

    /**
     * AUTH_SOURCE is the title of the buffered page, read under the instance lock because
     * onPageViewed changes it on a worker thread. Logouts and a missing instance leave AUTH_SOURCE
     * out. AUTH_PROVIDER is added only for sign in. For example, a sign in while the buffered page
     * is titled Agenda records source Agenda plus the given provider.
     */
    public static void logAuthMetrics(Event event, TrackedParameterValue action, String provider) {
        TrackedActionType trackedAction = TrackedActionType.ACCOUNT_AUTH;

        TrackedParameterMap trackedParameterMap = buildBaseTrackedEventParameters(event);
        trackedParameterMap.put(TrackedParameterType.AUTH_ACTION, action);

        if(getInstance() != null && !(action == TrackedParameterValue.AUTH_ACTION_LOGOUT)) {
            synchronized (getInstance()) {
                trackedParameterMap.put(TrackedParameterType.AUTH_SOURCE, getInstance().currentPageTitle);
            }
        }

        if (action == TrackedParameterValue.AUTH_ACTION_SIGN_IN) {
            trackedParameterMap.put(TrackedParameterType.AUTH_PROVIDER, provider);
        }
        logAction(trackedAction, trackedParameterMap);
    }

    /**
     * Both directory overloads do nothing when the service is not running, unlike logAction, which
     * would start it.
     */
    public static void logEventDirectoryMetrics(TrackedParameterContext actionContext, TrackedActionType trackedAction, String oid) {
        if (getInstance() != null) {
            getInstance().onLogEventDirectoryMetrics(actionContext, trackedAction, oid);
        }
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context,
                                                TrackedActionType trackedAction,
                                                LightWeightEvent event,
                                                TrackedParameterValue action) {
        if (getInstance() != null) {
            getInstance().onLogEventDirectoryMetrics(context, trackedAction, event, action);
        }
    }

    /**
     * Looks the event up in local storage by oid; an unknown oid logs nothing.
     */
    protected void onLogEventDirectoryMetrics(TrackedParameterContext actionContext,
                                              TrackedActionType trackedAction,
                                              String oid) {
        Event event = Event.findFirstByOid(Event.class, oid);
        if (event == null) {
            // Cannot log an event by oid if we can't find the event
            return;
        }

        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.EVENT_OID, event.getOid());
        trackedParameterMap.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        if (actionContext != null) {
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        }
        onLogAction(trackedAction, trackedParameterMap);
    }

    /**
     * A null event, context or action simply leaves its keys out. PREVIEW is sent as the TRUE or
     * FALSE parameter value rather than as a boolean.
     */
    protected void onLogEventDirectoryMetrics(TrackedParameterContext actionContext,
                                              TrackedActionType trackedAction,
                                              LightWeightEvent event,
                                              TrackedParameterValue action) {
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        if (event != null) {
            trackedParameterMap.put(TrackedParameterType.EVENT_OID, event.getOid());
            trackedParameterMap.put(TrackedParameterType.PRIVACY_LEVEL, event.getPrivacyLevelForMetric());
            trackedParameterMap.put(TrackedParameterType.PREVIEW, event.getIsPreview() ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
        }
        if (actionContext != null) {
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        }
        if (action != null) {
            trackedParameterMap.put(TrackedParameterType.ACTION, action);
        }

        onLogAction(trackedAction, trackedParameterMap);
    }

    /**
     * Uses this instance's active event, while the static overload below uses the event passed in.
     * With no event the map stays empty, and onLogAction later fills the event fields from the
     * opened event.
     */
    protected TrackedParameterMap buildBaseTrackedEventParameters() {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        if(activeEvent != null) {
            trackedParameters.put(TrackedParameterType.EVENT_OID, activeEvent.getOid());
            trackedParameters.put(TrackedParameterType.EVENT_SHORTNAME, activeEvent.getShortName());
        }
        return trackedParameters;
    }

    private static TrackedParameterMap buildBaseTrackedEventParameters(Event event) {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        if(event != null) {
            trackedParameters.put(TrackedParameterType.EVENT_OID, event.getOid());
            trackedParameters.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        }
        return trackedParameters;
    }

    /**
     * Starts a map holding only ACTION_CONTEXT, which may be null.
     */
    protected static TrackedParameterMap buildBaseTrackedParameters(TrackedParameterContext actionContext) {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        trackedParameters.put(TrackedParameterType.ACTION_CONTEXT, actionContext);

        return trackedParameters;
    }


    /**
     * Runs directly on the instance when one exists. Otherwise it starts the service with task
     * code 7, which also opens the app session first.
     */
    public static void logEventSessionStarted(Event event) {

        if(getInstance() != null) {
            getInstance().onLogEventSessionStarted(event);
        } else {
            sendIntent(7, event);
        }
    }

    /**
     * Switching to a different event closes the old session first, so its totals are reported
     * under the old event. Re-entering the same event keeps the open session and its counters. The
     * start action is sent with an empty map, so onLogAction fills its event fields from the
     * opened event.
     */
    protected void onLogEventSessionStarted(Event event) {
        if (event == null) {
            return;
        }

        if (activeEvent != null && !TextUtils.isEmpty(activeEvent.getOid()) && !activeEvent.getOid().equals(event.getOid())) {
            logEventSessionEnded();
        }

        activeEvent = event;

        // Only the first start of a session resets the clock and the notification counters.
        if(!eventStarted) {
            eventStarted = true;
            TrackedParameterMap trackedParameters = new TrackedParameterMap();

            eventStartDate = new Date();
            totalUnreadNotifications = 0;
            tappedUnreadNotifications = 0;

            onLogAction(TrackedActionType.EVENT_SESSION_STARTED, trackedParameters);
        }
    }

    public static void logEventSessionEnded() {
        if (getInstance() != null) {
            getInstance().onLogEventSessionEnded();
        }
    }

    /**
     * Reports duration, notification counts and down sync statistics for the active event, then
     * clears them. eventStarted is cleared even when no session was open, so the next start always
     * begins a fresh session.
     */
    protected void onLogEventSessionEnded() {
        if (eventStarted) {
            TrackedParameterMap trackedParameters = buildBaseTrackedEventParameters();
            if(eventStartDate != null) {
                long duration = DateUtility.getElapsedTimeInSecondsSinceCreation(eventStartDate, true);
                trackedParameters.put(TrackedParameterType.DURATION, duration);
                eventStartDate = null;
            }

            trackedParameters.put(TrackedParameterType.TOTAL_UNREAD_NOTIFICATIONS, totalUnreadNotifications);
            trackedParameters.put(TrackedParameterType.TAPPED_UNREAD_NOTIFICATIONS, tappedUnreadNotifications);

            // Sorting lets the first and last entries serve as minimum and maximum. For example,
            // durations 30, 10 and 20 sort to 10, 20, 30, giving min 10, max 30 and total 60.
            Collections.sort(downSyncDurations);
            int count = downSyncDurations.size();
            long totalTime = 0;
            for(Long l: downSyncDurations) {
                totalTime += l;
            }
            trackedParameters.put(TrackedParameterType.SYNC_TOTAL_TIME, totalTime);
            trackedParameters.put(TrackedParameterType.SYNC_COUNT, downSyncCount);
            trackedParameters.put(TrackedParameterType.SYNC_TOTAL_RECORDS, downSyncRowChangesCount);
            trackedParameters.put(TrackedParameterType.SYNC_TOTAL_FAILURES, downSyncFailureCount);

            // With no recorded syncs, the min and max keys are omitted while the totals are sent
            // as zero.
            if(count > 0) {
                trackedParameters.put(TrackedParameterType.SYNC_MIN_TIME, downSyncDurations.get(0));
                trackedParameters.put(TrackedParameterType.SYNC_MAX_TIME, downSyncDurations.get(count - 1));
            }
            trackedParameters.put(TrackedParameterType.SYNC_TOTAL_BIG_SYNCS, bigSyncCount);

            // Logged through the static path, which reaches this instance when it is the published
            // one.
            logAction(TrackedActionType.EVENT_SESSION_ENDED, trackedParameters);

            // The reset runs after logging so that the next event session starts from zero.
            // activeEvent is cleared so buildBaseTrackedEventParameters stops stamping it.
            resetDownSyncLogs();
            activeEvent = null;
        }

        eventStarted = false;
    }

    private void resetDownSyncLogs() {
        downSyncDurations.clear();
        downSyncRowChangesCount = 0;
        downSyncFailureCount = 0;
        downSyncCount = 0;
        bigSyncCount = 0;
    }

    /**
     * Logs the buffered page view, if there is one, with the time spent on it. It runs before a
     * new page replaces the buffer and when the app session ends.
     */
    private void logBufferedPageViewed() {

        if(getBufferedPageViewParameterMap().isEmpty()){
            return;
        }

        // Removing the start time means the duration is counted once. A page whose start time was
        // never stored is logged without DURATION.
        Date date = eventPageDuration.remove(currentPageViewMetricAction);
        if (date != null) {
            getBufferedPageViewParameterMap().put(TrackedParameterType.DURATION,
                    DateUtility.getElapsedTimeInSecondsSinceCreation(date, true));
        }

        // A page with no title, or titled event_extras, is not logged, and its banners carry over
        // to the next page. Its start time was already removed above.
        if(currentPageTitle != null && !currentPageTitle.equals("event_extras")) {
            String banners = null;
            if(!getBannersForCurrentPage().isEmpty()) {
                // ArrayList.toString gives "[a, b]"; trimming the brackets sends "a, b". An empty
                // list sends null.
                String eval = getBannersForCurrentPage().toString();
                banners = eval.substring(1, eval.length()-1);
            }
            getBufferedPageViewParameterMap().put(TrackedParameterType.BANNER_OIDS_VIEWED, banners);
            // Every logged page adds its banner count to the app session's impression total.
            incrementTrackedParameterCount(TrackedParameterType.BANNER_IMPRESSION_COUNT, getBannersForCurrentPage().size());
            onLogAction(currentPageViewMetricAction, getBufferedPageViewParameterMap());

            bannersForCurrentPage.clear();
        }
    }

    /**
     * Does nothing when the service is not running.
     */
    public static void pageViewed(final TrackedActionType trackedAction, final TrackedParameterType type, final String tableName, final Bundle arguments, final TrackedParameterMap stringValues) {
        if(getInstance() != null) {
            // onPageViewed runs on an AsyncTask worker thread. The buffered page state is guarded
            // by the instance lock, which the other threads touching it also hold.
            // getInstance() is read again inside doInBackground and could be null by the time the
            // task runs.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    getInstance().onPageViewed(trackedAction, type, tableName, arguments, stringValues);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Synchronized so that page state changes atomically with respect to the other methods holding
     * the instance lock. The order matters: the previous page is flushed before the buffer is
     * replaced. The old title becomes the new page's ACTION_CONTEXT before the new VIEW_TITLE
     * takes its place.
     */
    protected synchronized void onPageViewed(TrackedActionType trackedAction, TrackedParameterType type, String tableName, Bundle arguments, TrackedParameterMap stringValues) {
        final HashMap<String, Object> trackedParams = new HashMap<String, Object>();
        trackedParams.put("actionType", trackedAction);
        trackedParams.put("type", type);
        trackedParams.put("tableName", tableName);
        trackedParams.put("arguments", arguments);
        trackedParams.put("stringValues", stringValues);

        // Equal inputs mean the same page was reported again, so the buffer and its timer are
        // kept.
        if(bufferedPageViewParams != null && !bufferedPageViewParams.isEmpty() && bufferedPageViewParams.equals(trackedParams)) {
            return;
        }
        logBufferedPageViewed();

        bufferedPageViewParameterMap = setTrackedParameterMapForPageViewed(type, tableName, arguments, stringValues);

        // set when the next page view comes from the menu; consumed by this page view
        if (nextPageViewFromMenu.get()) {
            // On tablets the page is flagged FROM_MENU. On phones the previous title is replaced,
            // so the new page's ACTION_CONTEXT becomes event_extras.
            if (ApplicationDelegate.isTablet()) {
                bufferedPageViewParameterMap.put(TrackedParameterType.FROM_MENU, true);
            } else {
                currentPageTitle = "event_extras";
            }
            nextPageViewFromMenu.set(false);
        }

        bufferedPageViewParams = trackedParams;
        // For example, moving from a page titled Agenda to one titled Speakers logs Agenda, then
        // buffers Speakers with ACTION_CONTEXT Agenda.
        if(currentPageTitle != null) {
            bufferedPageViewParameterMap.put(TrackedParameterType.ACTION_CONTEXT, currentPageTitle);
        }

        // Null when stringValues supplied no VIEW_TITLE. In that case the page is not logged when
        // flushed, and the next page gets no ACTION_CONTEXT.
        currentPageTitle = (String)bufferedPageViewParameterMap.get(TrackedParameterType.VIEW_TITLE);

        this.currentPageViewMetricAction = trackedAction;
        // Start times are keyed by action type, so a new page of the same type overwrites the
        // earlier start.
        eventPageDuration.put(currentPageViewMetricAction, new Date());
    }

    /**
     * The table name from buildTableNameValue wins; otherwise the tableName argument is used.
     * stringValues are copied next and can overwrite either entry. TYPE from overriddenViewTitle
     * is applied last, so it cannot be overwritten.
     */
    private TrackedParameterMap setTrackedParameterMapForPageViewed(TrackedParameterType overriddenViewTitle, String overriddenTableName, Bundle arguments, TrackedParameterMap stringValues) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        String tableName = buildTableNameValue(overriddenTableName, arguments);
        if (tableName != null) {
            trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        } else {
            putParam(TrackedParameterType.ENTITY_TABLE_NAME, "tableName", trackedParams, arguments);
        }

        putParam(TrackedParameterType.ENTITY_RECORD_OID, "oid", trackedParams, arguments);

        if (stringValues != null) {
            for (TrackedParameterType key : stringValues.keySet()) {
                trackedParams.put(key, stringValues.get(key));
            }
        }

        if (overriddenViewTitle != null) {
            trackedParams.put(TrackedParameterType.TYPE, overriddenViewTitle);
        }

        return trackedParams;
    }

    /**
     * An explicit table name is mapped to its base table. Otherwise listName and listLevel are
     * joined; for example, speakers and 2 give speakers-2. Returns null when neither source is
     * complete.
     */
    private String buildTableNameValue(String overriddenTableName, Bundle arguments) {
        String toReturn = null;
        if (!TextUtils.isEmpty(overriddenTableName)) {
            toReturn = EntityMetadata.baseTableNameFor(overriddenTableName);
        } else if (arguments != null) {
            String listName = arguments.getString("listName");
            String listLocation = arguments.getString("listLevel");
            if (!TextUtils.isEmpty(listName) && !TextUtils.isEmpty(listLocation)) {
                toReturn = String.format("%s-%s", listName, listLocation);
            }
        }
        return toReturn;
    }

    /**
     * Copies a string argument only when both the bundle and the value are present.
     */
    private void putParam(TrackedParameterType key, String argumentKey, TrackedParameterMap trackedParams, Bundle arguments) {
        if (arguments != null) {
            String val = arguments.getString(argumentKey);
            if (val != null) {
                trackedParams.put(key, val);
            }
        }
    }

    /**
     * Reports which page type the drawer was opened from, using the buffered page's TYPE. Nothing
     * is logged before the first page view. The lock keeps the buffer from being swapped mid-read.
     */
    public static void logEventDrawerOpened() {
        if(getInstance() == null) {
            return;
        }

        synchronized (getInstance()) {
        if (getInstance().bufferedPageViewParameterMap != null) {
            TrackedParameterMap trackedParameters = new TrackedParameterMap();
            trackedParameters.put(
                    TrackedParameterType.ACTION_CONTEXT,
                    getInstance().getBufferedPageViewParameterMap().get(TrackedParameterType.TYPE));

            logAction(TrackedActionType.EVENT_EXTRAS_OPENED, trackedParameters);
        }
        }
    }

    public static void logExternalWebPageMetrics(TrackedParameterContext actionContext, String url) {
        if (getInstance() != null) {
            getInstance().onLogExternalWebPageMetrics(actionContext, url);
        }
    }

    /**
     * The prepared URL is preferred. A deep link is logged only when it is an http or https URL;
     * otherwise nothing is logged.
     */
    public static void logExternalLinkViewed(TrackedParameterContext actionContext, String preparedUrl, String deeplinkUrl) {
        if (!TextUtils.isEmpty(preparedUrl)) {
            logExternalWebPageMetrics(actionContext, preparedUrl);
        } else if (URLUtil.isHttpUrl(deeplinkUrl) || URLUtil.isHttpsUrl(deeplinkUrl)) {
            logExternalWebPageMetrics(actionContext, deeplinkUrl);
        }
    }

    protected void onLogExternalWebPageMetrics(TrackedParameterContext actionContext, String url) {
        TrackedParameterMap trackedParameters = buildBaseTrackedParameters(actionContext);
        trackedParameters.put(TrackedParameterType.LINK_URL, url);

        logAction(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, trackedParameters);
    }

    public static void logContactShare(TrackedActionType contactShareAction, String sharerOid, String otherUserOid) {
        if (getInstance() != null) {
            getInstance().onLogContactShare(contactShareAction, sharerOid, otherUserOid);
        }
    }

    /**
     * Only the three listed share actions fill the map, storing the second oid as contact,
     * accepter or ignorer. Any other action type is logged with an empty map.
     */
    protected void onLogContactShare(TrackedActionType contactShareAction,
                                     String sharerOid,
                                     String otherUserOid) {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        switch (contactShareAction) {
            case EVENT_CONTACT_SHARED: {
                trackedParameters.put(TrackedParameterType.SHARER_OID, sharerOid);
                trackedParameters.put(TrackedParameterType.CONTACT_OID, otherUserOid);
            } break;
            case EVENT_CONTACT_ACCEPTED: {
                trackedParameters.put(TrackedParameterType.SHARER_OID, sharerOid);
                trackedParameters.put(TrackedParameterType.ACCEPTER_OID, otherUserOid);

            } break;
            case EVENT_CONTACT_IGNORED: {
                trackedParameters.put(TrackedParameterType.SHARER_OID, sharerOid);
                trackedParameters.put(TrackedParameterType.IGNORER_OID, otherUserOid);
            } break;
        }

        logAction(contactShareAction, trackedParameters);
    }

    public static void logContactExport(TrackedParameterContext actionContext, int contactsCount) {
        if (getInstance() != null) {
            getInstance().onLogContactExport(actionContext, contactsCount);
        }
    }

    /**
     * The contacts export keeps the caller's context, while the notes and calendar exports below
     * use fixed contexts.
     */
    protected void onLogContactExport(TrackedParameterContext actionContext, int contactsCount) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CONTACTS,
                      actionContext,
                      contactsCount);
    }

    public static void logNoteExport(int noteCount) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES,
                      TrackedParameterContext.ACTION_CONTEXT_MY_NOTES,
                      noteCount);
    }

    public static void logCalendarExport(int scheduleItemCount) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CALENDAR,
                TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE,
                scheduleItemCount);
    }

    private static void logDataExport(
                  TrackedParameterValue exportType,
                  TrackedParameterContext actionContext,
                  int exportCount) {
        if (getInstance() != null) {
            getInstance().onLogDataExport(exportType, actionContext, exportCount);
        }
    }

    /**
     * Unlike most actions, the export also carries the metric id, which getMetricId computes on
     * demand.
     */
    private void onLogDataExport(TrackedParameterValue exportType,
                                 TrackedParameterContext actionContext,
                                 int exportCount) {
        TrackedActionType metricsAction = TrackedActionType.EVENT_DATA_EXPORT;

        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        trackedParameters.put(TrackedParameterType.TYPE, exportType);
        trackedParameters.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        trackedParameters.put(TrackedParameterType.EXPORT_COUNT, exportCount);
        trackedParameters.put(TrackedParameterType.METRIC_ID, getMetricId());

        logAction(metricsAction, trackedParameters);
    }

    /**
     * A null item logs nothing.
     */
    public static void logEventLaunchItemSelectedMetrics(LaunchItem item) {
        TrackedActionType trackedAction = TrackedActionType.EVENT_ITEM_SELECTED;

        if (item == null) {
            return;
        }

        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ENTITY_TITLE, item.getDisplayName());

        logAction(trackedAction, params);
    }

    /**
     * Sets ACTION_CONTEXT to DETAIL together with the table name and record oid, either of which
     * may be null.
     */
    protected static TrackedParameterMap buildBaseTrackedParametersDetailPage(String entityTableName, String entityOid) {
        TrackedParameterMap trackedParameters = buildBaseTrackedParameters(TrackedParameterContext.ACTION_CONTEXT_DETAIL);

        trackedParameters.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        trackedParameters.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid);

        if (!TextUtils.isEmpty(entityTableName)) {
            trackedParameters.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        }

        if (!TextUtils.isEmpty(entityOid)) {
            trackedParameters.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid);
        }

        return trackedParameters;
    }

    public static void logDetailPageMetrics(TrackedActionType trackedAction, String entityTableName, String entityOid) {
        logDetailPageMetrics(trackedAction, entityTableName, entityOid, null);
    }

    /**
     * Rating taps store the value under RATING_VALUE, and every other action stores it under
     * ENTITY_VALUE. The map is returned after logging.
     */
    public static TrackedParameterMap logDetailPageMetrics(TrackedActionType trackedAction, String entityTableName, String entityOid, String entityValue) {
        TrackedParameterMap trackedParameters = buildBaseTrackedParametersDetailPage(entityTableName, entityOid);
        TrackedParameterType trackedParameterType =  null;
        switch (trackedAction) {
            case EVENT_RATING_TAPPED:
                trackedParameterType = TrackedParameterType.RATING_VALUE;
                break;
            default:
                trackedParameterType = TrackedParameterType.ENTITY_VALUE;
                break;
        }
        trackedParameters.put(trackedParameterType, entityValue);

        logAction(trackedAction, trackedParameters);
        return trackedParameters;
    }

    /**
     * A null asset leaves ASSET_OID out.
     */
    public static void logDetailPageAttachmentViewedMetrics(String entityTableName, String entityOid, Asset asset) {
        TrackedParameterMap trackedParameters = buildBaseTrackedParametersDetailPage(entityTableName, entityOid);

        TrackedActionType trackedAction = TrackedActionType.EVENT_ATTACHMENT_VIEWED;
        if (asset != null) {
            trackedParameters.put(TrackedParameterType.ASSET_OID, asset.getOid());
        }

        logAction(trackedAction, trackedParameters);
    }

    /**
     * Stores the word count of the note, not its text.
     */
    public static void logNoteTakingMetrics(TrackedParameterContext actionContext,
                                             String noteTableName,
                                             String noteOid,
                                             String noteText) {
        TrackedParameterMap trackedParameters = buildBaseTrackedParameters(actionContext);
        trackedParameters.put(TrackedParameterType.ENTITY_TABLE_NAME, noteTableName);
        trackedParameters.put(TrackedParameterType.ENTITY_RECORD_OID, noteOid);

        int wordCount = StringUtility.getWordCount(noteText);
        trackedParameters.put(TrackedParameterType.WORD_COUNT, wordCount);

        logAction(TrackedActionType.EVENT_NOTE_TAKEN, trackedParameters);
    }

    /**
     * Active table names are converted to base names before logging. Nothing is logged without a
     * running instance.
     */
    public static void logBookmarkMetrics(TrackedActionType trackedAction, TrackedParameterContext actionContext, String entityTableName, String entityOid) {
        // convert active table name to base table name
        if (entityTableName != null) {
            entityTableName = EntityMetadata.baseTableNameFor(entityTableName);
        }

        if (getInstance() != null) {
            getInstance().onLogBookmarkMetrics(trackedAction, actionContext, entityTableName, entityOid);
        }
    }

    /**
     * Returns the JSON that was sent, or null when tracking is disabled.
     */
    protected JSONObject onLogBookmarkMetrics(TrackedActionType trackedAction,
                                    TrackedParameterContext actionContext,
                                    String entityTableName,
                                    String entityOid) {
        TrackedParameterMap trackedParameters = buildBaseTrackedParameters(actionContext);
        trackedParameters.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        trackedParameters.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid);

        return onLogAction(trackedAction, trackedParameters);
    }

    public static void logBannerTap(TrackedActionType trackedAction, String bannerOid) {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        trackedParameters.put(TrackedParameterType.BANNER_OID, bannerOid);

        logAction(trackedAction, trackedParameters);
    }

    public static void logEventReminderSet(TrackedParameterContext actionContext,
                                           TrackedParameterValue addOrRemove,
                                           String utcOffset,
                                           String entityTableName,
                                           String entityOid) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        trackedParams.put(TrackedParameterType.ACTION, addOrRemove);
        trackedParams.put(TrackedParameterType.REMINDER_TIME_OFFSET, utcOffset);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);

        logAction(TrackedActionType.EVENT_REMINDER_SET, trackedParams);
    }

    /**
     * PUSH_NOTIFICATION_URL is added only when the URL is non-empty, matching the HAS_URL flag.
     */
    public static void logPushEvent(String eventUrl, String eventOid, String eventShortName) {
        boolean notificationHasEventUrl = !TextUtils.isEmpty(eventUrl);
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.PUSH_NOTIFICATION_HAS_URL, notificationHasEventUrl ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
        if(notificationHasEventUrl) {
            params.put(TrackedParameterType.PUSH_NOTIFICATION_URL, eventUrl);
        }
        params.put(TrackedParameterType.EVENT_OID, eventOid);
        params.put(TrackedParameterType.EVENT_SHORTNAME, eventShortName);

        logAction(TrackedActionType.EVENT_PUSH_NOTIFICATION_VIEWED, params);
    }

    public static void logEventLocationNavigated(String mapType, String locationOid, String locationName) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.MAP_TYPE, mapType);
        params.put(TrackedParameterType.LOCATION_OID, locationOid);
        params.put(TrackedParameterType.LOCATION_NAME, locationName);

        logAction(TrackedActionType.EVENT_LOCATION_NAVIGATED, params);
    }

    /**
     * Both overloads log without a callback. The invitee form first loads the schedule item the
     * invitee belongs to.
     */
    public static void logAppointment(final ScheduleItem item, TrackedParameterContext actionContext) {
        logAppointment(item, null, null, actionContext);
    }

    public static void logAppointment(final ScheduleItemInvitee invitee, TrackedParameterContext actionContext) {
        logAppointment(invitee, null, actionContext);
    }

    /**
     * Resolves the invitee's schedule item asynchronously and continues in the private overload.
     * The callback, if given, gets null when there is no invitee or item to log.
     */
    public static void logAppointment(final ScheduleItemInvitee invitee, final LogActionCallback callback, final TrackedParameterContext actionMetricContext) {
        if (invitee == null) {
            if (callback != null) {
                callback.onCallback(null);
            }
        } else {
            invitee.getAssociatedScheduleItem(new ScheduleItemInvitee.AssociatedScheduleItemCallback() {
                @Override
                public void onCallback(ScheduleItem item) {
                    AnalyticsEngine.logAppointment(item, invitee, callback, actionMetricContext);
                }
            });
        }
    }

    /**
     * Classifies the item once its invitee count arrives: no invitees makes it personal, otherwise
     * an appointment. Deleted items log a cancel. With invitees and an invitee, ACCEPTED and
     * DECLINED log that response and other states log nothing. All remaining cases log a create.
     * For example, 3 invitees and an accepted invitee log an accepted appointment.
     */
    private static void logAppointment(final ScheduleItem item, final ScheduleItemInvitee invitee, final LogActionCallback callback, final TrackedParameterContext actionMetricContext) {
        if (item == null) {
            if (callback != null) {
                callback.onCallback(null);
            }
        } else {
            item.getInviteeCount(new ScheduleItem.InviteeCountCallback() {
                @Override
                public void onCallback(int inviteeCount) {
                    TrackedParameterValue type = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT;
                    if (inviteeCount <= 0) {
                        type = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_PERSONAL;
                    }

                    TrackedParameterMap trackedParameters = null;

                    if (ScheduleItem.Status.deleted.name().equals(item.getStatus())) {
                        trackedParameters = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, inviteeCount, item);
                    } else {
                        if (inviteeCount > 0 && invitee != null) {
                            switch (invitee.getState()) {
                                case ACCEPTED:
                                    trackedParameters = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED, inviteeCount, item);
                                    break;
                                case DECLINED:
                                    trackedParameters = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_DECLINED, inviteeCount, item);
                                    break;
                            }
                        } else {
                            trackedParameters = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, inviteeCount, item);
                        }
                    }

                    if (callback != null) {
                        callback.onCallback(trackedParameters);
                    }
                }
            });
        }
    }

    /**
     * Entity table and oid are added only for entity-type items with a table name, so item is read
     * only in that case. The built map is returned after logging.
     */
    public static TrackedParameterMap logEventScheduleItem(TrackedParameterContext actionContext,
                                                            TrackedParameterValue scheduleItemType,
                                                            TrackedParameterValue action,
                                                            int inviteeCount,
                                                           ScheduleItem item) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        trackedParams.put(TrackedParameterType.TYPE, scheduleItemType);
        trackedParams.put(TrackedParameterType.ACTION, action);
        trackedParams.put(TrackedParameterType.INVITEES, inviteeCount);
        if (scheduleItemType == TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY &&
                !TextUtils.isEmpty(item.getEntityTableName())) {
            trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, item.getEntityTableName());
            trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, item.getEntityRecordOid());
        }
        logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, trackedParams);
        return trackedParams;
    }

    /**
     * An actionName of "register" logs a create; any other value, null included, logs a cancel.
     * Invitees are fixed at 0 and the table at activities.
     */
    public static void logSessionEnrollmentAction(
              TrackedParameterContext actionContext,
              String actionName,
              String enrollmentModifier,
              String entityRecordOid) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.TYPE, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY);
        trackedParams.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        trackedParams.put(TrackedParameterType.ACTION, "register".equals(actionName)
                ? TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED
                : TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED);
        trackedParams.put(TrackedParameterType.MODIFIER, enrollmentModifier);
        trackedParams.put(TrackedParameterType.INVITEES, 0);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME,
                "activities");
        logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, trackedParams);
    }

    /**
     * Records a failed enrollment request with the raw action name and the error message as
     * REASON.
     */
    public static void logSessionEnrollmentRequestError(
              String errorMessage,
              String actionName,
              String enrollModifiers,
              String entityRecordOid) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ACTION, actionName);
        trackedParams.put(TrackedParameterType.CAPACITY, enrollModifiers);
        trackedParams.put(TrackedParameterType.REASON, errorMessage);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME,
                "activities");
        logAction(TrackedActionType.SESSION_RESERVATION_ERROR, trackedParams);
    }

    /**
     * Besides the raw counts, APPLIED_FILTERS lists which filters are active. For example,
     * bookmark true, speakers 2, tracks 0 and tags 1 give bookmarked, speaker and tag.
     */
    public static void logEventFilterApplied(String directoryTableName, boolean bookmarkApplied, int speakerCount, int trackCount, int tagCount) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, directoryTableName);
        trackedParams.put(TrackedParameterType.BOOKMARKED, bookmarkApplied);
        trackedParams.put(TrackedParameterType.SPEAKER_COUNT, speakerCount);
        trackedParams.put(TrackedParameterType.TRACK_COUNT, trackCount);
        trackedParams.put(TrackedParameterType.TAG_COUNT, tagCount);

        JSONArray filterTypeList = new JSONArray();
        if (bookmarkApplied) {
            filterTypeList.put(TrackedParameterValue.EVENT_FILTER_APPLIED_BOOKMARKED);
        }
        if(speakerCount > 0) {
            filterTypeList.put(TrackedParameterValue.EVENT_FILTER_APPLIED_SPEAKER);
        }
        if(trackCount > 0) {
            filterTypeList.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TRACK);
        }
        if (tagCount > 0) {
            filterTypeList.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TAG);
        }

        trackedParams.put(TrackedParameterType.APPLIED_FILTERS, filterTypeList);

        logAction(TrackedActionType.EVENT_FILTER_APPLIED, trackedParams);
    }

    public static void logEventPhotoViewed(String entityTableName, String entityRecordOid, String assetOid) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        trackedParams.put(TrackedParameterType.ASSET_OID, assetOid);
        logAction(TrackedActionType.EVENT_PHOTO_VIEWED, trackedParams);
    }

    public static void logEventMessageSent(int messageCount) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.MESSAGES_SENT,  messageCount);
        logAction(TrackedActionType.EVENT_MESSAGE_END, trackedParams);
    }

    /**
     * survey is dereferenced and must not be null. The action is recorded as an open every time.
     */
    public static void logEventSurveyAction(Event activeEvent, Survey survey, String entityRecordOid, String entityTableName) {
        TrackedParameterMap trackedParams = buildBaseTrackedEventParameters(activeEvent);
        trackedParams.put(TrackedParameterType.TYPE, survey.getSurveyType());
        trackedParams.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SURVEY_ACTION_OPEN);
        trackedParams.put(TrackedParameterType.CORE_SURVEY_ID, survey.getCventSurveyId());
        trackedParams.put(TrackedParameterType.SURVEY_OID, survey.getOid());
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        logAction(TrackedActionType.EVENT_SURVEY_ACTION, trackedParams);
    }

    /**
     * Recorded against the organizations table, with the scanned code value stored under USER_OID.
     */
    public static void logEventLeadAction(Event activeEvent,
                                          String entityRecordOid,
                                          String leadId,
                                          String scanCodeType,
                                          String scanCodeValue) {
        TrackedParameterMap trackedParams = buildBaseTrackedEventParameters(activeEvent);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME,
                "organizations");
        trackedParams.put(TrackedParameterType.ACTION,
                TrackedParameterValue.LEAD_ACTION_SCANNED);
        trackedParams.put(TrackedParameterType.LEAD_OID, leadId);
        trackedParams.put(TrackedParameterType.LEAD_SCAN_CODE_TYPE, scanCodeType);
        trackedParams.put(TrackedParameterType.USER_OID, scanCodeValue);

        logAction(TrackedActionType.EVENT_LEAD_ACTION, trackedParams);
    }

    public static void logEventTagTappedAction(TrackedParameterContext actionContext,
                                               String tagName,
                                               String entityTableName,
                                               String entityRecordOid) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        trackedParams.put(TrackedParameterType.TAG_NAME, tagName);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        logAction(TrackedActionType.EVENT_TAG_TAPPED, trackedParams);
    }

    public static void logEventAlertAction(TrackedParameterValue alertType, TrackedParameterValue action, String entityRecordOid, String entityTableName) {
        TrackedParameterMap trackedParams = new TrackedParameterMap();
        trackedParams.put(TrackedParameterType.ALERT_TYPE, alertType);
        trackedParams.put(TrackedParameterType.ACTION, action);
        trackedParams.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        trackedParams.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        logAction(TrackedActionType.EVENT_ALERT_ACTION, trackedParams);
    }

    /**
     * Central static entry point. With a running instance, the action is logged synchronously on
     * the caller's thread. Otherwise the service is started with task code 6, which opens the app
     * session before logging.
     */
    public static void logAction(TrackedActionType action, TrackedParameterMap trackedParameters) {
        if(getInstance() != null) {
            getInstance().onLogAction(action, trackedParameters);

        } else {
            sendIntent(6, action, trackedParameters);
        }
    }

    /**
     * Fills defaults and common fields, then converts the map to JSON for track; it writes into
     * the caller's map. EVENT_OID and EVENT_SHORTNAME come from the opened event only when the key
     * is absent, so a key present with a null value is kept. Returns the sent JSON or null.
     */
    protected JSONObject onLogAction(TrackedActionType action, TrackedParameterMap trackedParameters) {
        if (trackedParameters == null) {
            trackedParameters = new TrackedParameterMap();
        }

        if (!trackedParameters.containsKey(TrackedParameterType.EVENT_OID)) {
            trackedParameters.put(TrackedParameterType.EVENT_OID, new OpenedEvent().getOid());
        }

        if (!trackedParameters.containsKey(TrackedParameterType.EVENT_SHORTNAME)) {
            trackedParameters.put(TrackedParameterType.EVENT_SHORTNAME, new OpenedEvent().getShortName());
        }

        trackedParameters.put(TrackedParameterType.AUTHENTICATION_STATUS, AuthenticationHelper.isAuthenticated());

        trackedParameters.put(TrackedParameterType.LAYOUT, ApplicationDelegate.isTablet() ?
                TrackedParameterValue.LAYOUT_TABLET : TrackedParameterValue.LAYOUT_MOBILE);

        trackedParameters.put(TrackedParameterType.RELEASE_VERSION, getReleaseVersion());
        return track(action, trackedParameters.toJSON());
    }

    /**
     * Sends nothing after a startup failure or without a tracker, and returns null in both cases.
     * The per-session counter is bumped only for actions that are actually sent.
     */
    protected JSONObject track(TrackedActionType action, JSONObject trackedParams) {
        if(!errorOnStartup) {
            // Sets a start time when tracking began before onStartAnalytics ran.
            if (appStartDate == null) {
                setAppStartDate(new Date());
            }

            if (getSharedTracker() != null) {
                incrementTrackedParameterCount(action);
                // The action's string form becomes the event name on the tracker.
                getSharedTracker().track(action.toString(), trackedParams);
                return trackedParams;
            }
        }

        return null;
    }

    public static void startAnalytics() {
        sendIntent(1);
    }

    /**
     * The start time is reset on every call, even when the session is already running or cannot
     * start. Returns early without a metric id or tracker. hasStarted makes APP_SESSION_STARTED
     * fire once per session.
     */
    protected synchronized void onStartAnalytics() {
        setAppStartDate(new Date());

        if(metricId == null || getSharedTracker() == null || hasStarted){
            return;
        }

        hasStarted = true;

        // FIRST_TIME reflects the stored first-load flag, which logAppUpTime clears at the end of
        // the first app session.
        if (PreferencesHelper.getIsFirstLoad()) {
            logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, true);
        } else {
            logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, false);
        }
    }

    public static void stopAnalytics() {
        sendIntent(2);
    }

    /**
     * hasStarted is cleared first so that a later start can reopen the session, even after a
     * startup failure. The app session is reported before the event session, and flush sends any
     * queued events.
     */
    protected synchronized void onStopAnalytics() {
        hasStarted = false;
        if(errorOnStartup) {
            return;
        }

        logAppUpTime();

        if(activeEvent != null) {
            onLogEventSessionEnded();
        }

        if(getSharedTracker() != null) {
            getSharedTracker().flush();
        }
    }

    /**
     * Project token for the tracker, read from resources.
     */
    protected static String tokenForCurrentEnvironment() {
        return ApplicationDelegate.getContext().getString(R.string.metrics_token);
    }

    protected void setAppStartDate(Date appStartDate) {
        this.appStartDate = appStartDate;
    }

    /**
     * Flushes the buffered page and clears all page state, then reports the app session's duration
     * and counters as APP_SESSION_ENDED. Missing counters are reported as 0.
     */
    void logAppUpTime() {
        logBufferedPageViewed();
        clearAllPageViewedVariables();
        Integer pageViewsCount = trackedParamCount.get(TrackedParameterType.PAGE_VIEWS_COUNT);
        Integer contactSharedCount = trackedParamCount.get(TrackedParameterType.CONTACT_SHARED_COUNT);
        Integer notesTakenCount = trackedParamCount.get(TrackedParameterType.NOTES_TAKEN_COUNT);
        Integer scheduledItemCount = trackedParamCount.get(TrackedParameterType.SCHEDULED_ITEM_COUNT);
        Integer bookmarkCount = trackedParamCount.get(TrackedParameterType.BOOKMARK_COUNT);
        Integer reminderCount = trackedParamCount.get(TrackedParameterType.REMINDER_COUNT);
        Integer bannerImpressionCount = trackedParamCount.get(TrackedParameterType.BANNER_IMPRESSION_COUNT);

        TrackedParameterMap trackedParams = new TrackedParameterMap();
        // Read before the flag is cleared below, so only the end of the first session reports
        // true.
        trackedParams.put(TrackedParameterType.FIRST_TIME, PreferencesHelper.getIsFirstLoad());

        if(appStartDate != null) {
            long duration = DateUtility.getElapsedTimeInSecondsSinceCreation(appStartDate, true);
            trackedParams.put(TrackedParameterType.DURATION, duration);
        }

        trackedParams.put(
                TrackedParameterType.PAGE_VIEWS_COUNT,
                (pageViewsCount == null ? 0 : pageViewsCount));
        trackedParams.put(
                TrackedParameterType.CONTACT_SHARED_COUNT,
                (contactSharedCount == null ? 0 : contactSharedCount));
        trackedParams.put(
                TrackedParameterType.NOTES_TAKEN_COUNT,
                (notesTakenCount == null ? 0 : notesTakenCount));
        trackedParams.put(
                TrackedParameterType.SCHEDULED_ITEM_COUNT,
                (scheduledItemCount == null ? 0 : scheduledItemCount));
        trackedParams.put(
                TrackedParameterType.BOOKMARK_COUNT,
                (bookmarkCount == null ? 0 : bookmarkCount));
        trackedParams.put(
                TrackedParameterType.REMINDER_COUNT,
                (reminderCount == null ? 0 : reminderCount));
        trackedParams.put(
                TrackedParameterType.BANNER_IMPRESSION_COUNT,
                (bannerImpressionCount == null ? 0 : bannerImpressionCount));

        PreferencesHelper.setIsFirstLoad(false);
        // Rewrites the counts from the table while removing them, which resets every counter for
        // the next app session.
        setTrackedParameterCounts(trackedParams);

        logAction(TrackedActionType.APP_SESSION_ENDED, trackedParams);
    }

    /**
     * Drops the current page's title, timer and dedupe key so the next app session does not
     * inherit them.
     */
    private void clearAllPageViewedVariables() {
        bufferedPageViewParameterMap = null;
        bufferedPageViewParams.clear();
        currentPageTitle = null;
        currentPageViewMetricAction = null;
        eventPageDuration.clear();
    }

    /**
     * Maps each action to the app session counter it feeds; all four contact actions share one
     * count. Unlisted or null actions map to null and are not counted.
     */
    protected TrackedParameterType getTrackedParam(TrackedActionType metricsAction) {
        TrackedParameterType result = null;
        if (metricsAction == null) {
            return result;
        }

        switch(metricsAction) {
            case EVENT_CONTACT_SHARED:
            case EVENT_CONTACT_ACCEPTED:
            case EVENT_CONTACT_IGNORED:
            case EVENT_CONTACT_REMOVED:
                result = TrackedParameterType.CONTACT_SHARED_COUNT;
                break;
            case EVENT_BOOKMARK_CREATED:
                result = TrackedParameterType.BOOKMARK_COUNT;
                break;
            case EVENT_NOTE_TAKEN:
                result = TrackedParameterType.NOTES_TAKEN_COUNT;
                break;
            case APP_PAGE_VIEWED:
            case EVENT_PAGE_VIEWED:
                result = TrackedParameterType.PAGE_VIEWS_COUNT;
                break;
            case EVENT_REMINDER_SET:
                result = TrackedParameterType.REMINDER_COUNT;
                break;
            case EVENT_SCHEDULE_ITEM:
                result = TrackedParameterType.SCHEDULED_ITEM_COUNT;
                break;
        }
        return result;
    }

    private void incrementTrackedParameterCount(TrackedActionType metricsAction) {
        TrackedParameterType trackedParam = getTrackedParam(metricsAction);
        if(trackedParam != null) {
            incrementTrackedParameterCount(trackedParam, 1);
        }
    }

    /**
     * Adds value to the stored count, or starts from value when none exists; for example, a stored
     * 3 plus 2 becomes 5.
     */
    private void incrementTrackedParameterCount(TrackedParameterType trackedParameterType, int value) {
        Integer count = value;
        if(trackedParamCount.get(trackedParameterType) != null) {
            count += trackedParamCount.get(trackedParameterType);
        }
        trackedParamCount.put(trackedParameterType, count);
    }

    /**
     * Iterates over a copy of the keys because removing entries while walking the table's own key
     * set would break iteration.
     */
    private void setTrackedParameterCounts(TrackedParameterMap metricsProperties) {
        Set<TrackedParameterType> keySet = new HashSet<TrackedParameterType>(trackedParamCount.keySet());
        for (TrackedParameterType key : keySet) {
            metricsProperties.put(key, trackedParamCount.remove(key));
        }
    }

    /**
     * Creates the tracker on first use. The field is assigned before registerSuperProperties
     * because that method calls getSharedTracker again. The static lock is reentrant, so the
     * nested call just returns the new tracker.
     */
    protected static synchronized SharedTracker getSharedTracker() {
        if (sharedTracker == null) {
            String token = tokenForCurrentEnvironment();

            MixpanelAPI api = MixpanelAPI.getInstance(ApplicationDelegate.getContext(), token);

            sharedTracker = new MixpanelSharedTracker(api);
            registerSuperProperties();
        }
        return sharedTracker;
    }

    /**
     * The tracker attaches super properties to every later event, here including screen width and
     * language. A JSON failure marks startup as failed, which stops all tracking.
     */
    protected static void registerSuperProperties() {

        String eventId = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String shortName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("app_oid", eventId);
            eventProperties.put("app_short_name", shortName);
            eventProperties.put("Smallest Screen Width DP", ApplicationDelegate.getContext().getResources().getConfiguration().smallestScreenWidthDp);
            eventProperties.put("Language", getLanguageProperty());
            getSharedTracker().registerSuperProperties(eventProperties);
        } catch (JSONException e) {

            errorOnStartup = true;

            CCLogger.error(TAG, "registerSuperProperties",
                    String.format("Error registering super properties. appOid = %s, appShortName = %s. Error message = %s",
                            eventId, shortName, e.getLocalizedMessage()), e);
        }
    }

    /**
     * Builds a lowercase language tag: en with US gives en-us, fr with no country gives fr, and an
     * empty language gives unknown.
     */
    protected static String getLanguageProperty() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if(TextUtils.isEmpty(language)) {
            language = "unknown";
        } else {
            if(!TextUtils.isEmpty(country)) {
                language += "-" + country;
            }
            language = language.toLowerCase(Locale.US);
        }

        return language;
    }

    /**
     * Sends task code 3 with the new orientation; unlike the other helpers, this one builds the
     * intent itself.
     */
    public static void updateOrientation(Configuration newConfig) {
        int orientation = newConfig.orientation;

        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", 3);
        intent.putExtra("properties", orientation);
        ApplicationDelegate.getContext().startService(intent);
    }

    /**
     * Only landscape and portrait map to text. Any other value leaves the text null, which removes
     * the Orientation property.
     */
    protected void onUpdateOrientation(int orientation) {
        String orientationText = null;
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientationText = "Landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientationText = "Portrait";
                break;
        }

        registerOrientationSuperProperty(orientationText);
    }

    /**
     * Empty text unregisters the property instead of sending an empty value.
     */
    private void registerOrientationSuperProperty(String orientationText) {
        if (getSharedTracker() == null) {
            return;
        }

        if(TextUtils.isEmpty(orientationText)) {
            getSharedTracker().unregisterSuperProperty("Orientation");
            return;
        }

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("Orientation", orientationText);
        } catch (JSONException je) {
            CCLogger.error(TAG, "registerOrientationSuperProperty: ",
                    "failed to register variable properties", je);

        }
        getSharedTracker().registerSuperProperties(eventProperties);
    }

    /**
     * Computes the id on first access.
     */
    public static String getMetricId() {
        if(metricId == null) {
            resetMetricId();
        }
        return metricId;
    }

    public static void logBannerOid(String oid) {
        if (getInstance() != null) {
            getInstance().addBannerOid(oid);
        }
    }

    /**
     * Created lazily so that addBannerOid and logBufferedPageViewed never see null.
     */
    protected ArrayList<String> getBannersForCurrentPage() {
        if(bannersForCurrentPage == null) {
            bannersForCurrentPage = new ArrayList<>();
        }

        return bannersForCurrentPage;
    }

    /**
     * Synchronized with the page view flush so banners join the page being buffered. At most 20
     * oids per page are kept, and later ones are dropped.
     */
    protected synchronized void addBannerOid(String oid) {
        if(getBannersForCurrentPage().size() < 20) {
            getBannersForCurrentPage().add(oid);
        }
    }

    /**
     * The notification and sync counters below are ignored when the service is not running, and
     * they feed the event session summary.
     */
    public static void incrementTotalUnreadNotifications() {
        if (getInstance() != null) {
            getInstance().onIncrementTotalUnreadNotifications();
        }
    }

    protected void onIncrementTotalUnreadNotifications() {
        totalUnreadNotifications++;
    }

    public static void incrementTappedUnreadNotifications() {
        if (getInstance() != null) {
            getInstance().onIncrementTappedUnreadNotifications();
        }
    }

    public void onIncrementTappedUnreadNotifications() {
        tappedUnreadNotifications++;
    }

    /**
     * Counted per event session and reported as SYNC_TOTAL_BIG_SYNCS.
     */
    public static void incrementBigSyncCount() {
        if (getInstance() != null) {
            getInstance().bigSyncCount++;
        }
    }

    public static void incrementDownSyncCount() {
        if (getInstance() != null) {
            getInstance().downSyncCount++;
        }
    }

    public static void incrementDownSyncFailureCount() {
        if (getInstance() != null) {
            getInstance().downSyncFailureCount++;
        }
    }

    /**
     * Adds to a running total of changed rows, reported as SYNC_TOTAL_RECORDS.
     */
    public static void logSyncRowChanges(int rowChangeCount) {
        if (getInstance() != null) {
            getInstance().downSyncRowChangesCount += rowChangeCount;
        }
    }

    /**
     * Each sync's duration is kept so the session summary can give the total, minimum and maximum.
     */
    public static void logDownSyncDuration(long downSyncDuration) {
        if (getInstance() != null) {
            getInstance().downSyncDurations.add(downSyncDuration);
        }
    }

    /**
     * Marks the next page view as coming from the menu; onPageViewed consumes the flag.
     */
    public static void setNextPageViewFromMenu(boolean nextFromMenu) {
        if (getInstance() != null) {
            getInstance().nextPageViewFromMenu.set(nextFromMenu);
        }
    }

    /**
     * Without a running instance, a fresh false flag is returned, so setting it has no effect.
     */
    public static AtomicBoolean getNextPageViewFromMenu() {
        if (getInstance() != null) {
            return getInstance().nextPageViewFromMenu;
        }

        return new AtomicBoolean(false);
    }


    /**
     * Receives the parameters logged by logAppointment, or null when nothing was logged.
     */
    public interface LogActionCallback {
        void onCallback(TrackedParameterMap params);
    }
}
