/*
 * Loads a paged list of events, as section-header Calendar objects and LightWeightEvent rows, for
 * a loader-driven screen. Each background load either fetches the page at nextUrl from the server
 * and hands its JSON events to a subclass to merge with downloaded events, or, when the server is
 * not used, reads downloaded events from the subclass's local query. deliverResult appends each
 * new page to cachedData and records the last event as the lower bound for the next page. A reset,
 * caused by a content change or a restart without a cache, sends paging back to the first URL, and
 * resetCount keeps a slow in-flight load from overwriting that.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {

    /**
     * Taken from the "search" query parameter of the constructor URL. When it is non-empty, an
     * online load always queries the server and an offline load returns an empty list.
     */
    protected String searchTerm;
    private final String firstPageUrl;
    /**
     * URL of the page the next load fetches. An empty or null value means there are no more pages,
     * which is what hasMore reports.
     */
    private String nextUrl;
    /**
     * Every row delivered since the last reset. Null means nothing has been delivered yet, so the
     * next delivery replaces it instead of appending to it.
     */
    List<Object> cachedData;
    /**
     * Last row of cachedData, set in deliverResult. Subclasses pass it to their local queries so
     * that the next page starts after it.
     */
    private LightWeightEvent lastLightWeightEvent;
    private Exception exception;
    private BroadcastReceiver broadcastReceiver;
    // Counts calls to resetCachedResult, so a load begun before a reset does not move nextUrl.
    private int resetCount;

    EventsListAsyncTaskLoader(Context context, String urlToSpaceEventsAsJson) {
        super(context);

        // urlToSpaceEventsAsJson can be null.
        this.firstPageUrl = appendPreviewParam(urlToSpaceEventsAsJson);
        this.nextUrl = firstPageUrl;

        if (!TextUtils.isEmpty(urlToSpaceEventsAsJson)) {
            Uri uri = Uri.parse(urlToSpaceEventsAsJson);
            this.searchTerm = uri.getQueryParameter("search");
        }
    }

    protected void registerContentObserver() {
        if (broadcastReceiver == null) {
            // Only one receiver is kept. A second call while one is registered does nothing.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A finished event download restarts paging from the first page, but only in
                    // the attendee hub app.
                    if (ApplicationDelegate.isAttendeeHubApp()) {
                        onContentChanged();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadReceiver.getCompleteAction("event"));
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .registerReceiver(broadcastReceiver, filter);
        }
    }

    protected void unregisterContentObserver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public List<Object> loadInBackground() {
        if (shouldQueryServer()) {
            int resetCountAtStart;
            synchronized (this) {
                resetCountAtStart = resetCount;
            }
            CompassHttpClient client = CompassHttpClient.getInstance();
            // Blocks the loader's background thread until the response arrives.
            HttpResult result = client.get(nextUrl, null, null).waitForResponse();
            if (result instanceof ErrorHttpResult) {
                exception = null;
                ErrorHttpResult errorResult = (ErrorHttpResult) result;
                // An error result without an error object leaves nextUrl unchanged and falls
                // through to return null.
                if (errorResult.error != null) {
                    exception = errorResult.error.getException();
                    nextUrl = null;
                    return null;
                }
            } else if (result instanceof JsonHttpResult) {
                JSONArray eventsJsonArray;
                JsonHttpResult jsonResult = (JsonHttpResult) result;
                if (jsonResult.json != null) {
                    JSONObject links = jsonResult.json.optJSONObject("links");
                    String pageNextUrl;
                    if (links != null) {
                        // The link lookup can be overridden, for example to page backwards through
                        // a "prev" link.
                        pageNextUrl = getNextPageUrl(links);
                    } else {
                        pageNextUrl = "";
                    }
                    synchronized (this) {
                        // If a reset happened while this request was running, nextUrl already
                        // points at the first page again and must not be overwritten by this
                        // page's link.
                        if (resetCountAtStart == resetCount) {
                            nextUrl = pageNextUrl;
                        }
                    }
                    eventsJsonArray = jsonResult.json.optJSONArray("events");
                    if (eventsJsonArray != null) {
                        // The subclass is told whether another page follows, so it can choose how
                        // far into the local events this page reaches.
                        return insertDownloadedEventAndAddSectionHeader(eventsJsonArray, !TextUtils.isEmpty(pageNextUrl));
                    }
                }
            }
        } else {
            // The local query returns all remaining rows at once, so clearing nextUrl makes
            // hasMore false.
            nextUrl = null;
            exception = null;
            return cachedEvents();
        }
        return null;
    }

    @Override
    public void onContentChanged() {
        // Resets paging only while the loader is started. When stopped, the superclass records the
        // change and onStartLoading resets when takeContentChanged reports it.
        if (isStarted()) {
            resetCachedResult();
        }
        super.onContentChanged();
    }

    private List<Object> cachedEvents() {
        if (!TextUtils.isEmpty(searchTerm)) {
            // Searching is done only by the server, so offline searches show nothing.
            return Collections.emptyList();
        }
        List<Object> events = new ArrayList<>();
        List<Event> downloadedEvents = getDownloadedEventsForPage(getLastEvent(), null, null);
        for (int j = 0; j < downloadedEvents.size(); j++) {
            addEventToList(events, LightWeightEvent.fromEvent(downloadedEvents.get(j)));
        }
        return events;
    }

    private boolean shouldQueryServer() {
        // Online, the server is used for any custom app, and for other apps only while a search
        // term is set.
        if (!NetworkAvailabilityCheck.isOnline()) {
            return false;
        } else if (ApplicationDelegate.isCustomApp()) {
            return true;
        } else if (!TextUtils.isEmpty(searchTerm)) {
            return true;
        }
        return false;
    }

    /**
     * When authenticated, "/events?search=a" becomes "/events?search=a&preview=true". When not
     * authenticated, the URL is returned unchanged.
     */
    String appendPreviewParam(String urlToSpaceEventsAsJson) {
        if (AuthenticationHelper.isAuthenticated()) {
            if (TextUtils.isEmpty(urlToSpaceEventsAsJson)) {
                return urlToSpaceEventsAsJson;
            }
            Uri uri = Uri.parse(urlToSpaceEventsAsJson);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("preview", "true");
            urlToSpaceEventsAsJson = builder.toString();
        }
        return urlToSpaceEventsAsJson;
    }

    @SuppressWarnings("ConstantConditions")
    protected String getNextPageUrl(JSONObject links) {
        // isNull is true both when "next" is absent and when it is JSON null. Either case yields
        // "", which ends paging.
        String result = !links.isNull("next") ? links.optString("next") : "";
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (cachedData != null) {
            // Shows the pages already loaded straight away when the loader restarts.
            super.deliverResult(cachedData);
        }
        registerContentObserver();
        // Starts again from the first page when nothing is cached or a change arrived while
        // stopped.
        if (takeContentChanged() || cachedData == null) {
            resetCachedResult();
            forceLoad();
        }
    }

    /**
     * Synchronized with the resetCount check in loadInBackground, so a page that finishes after a
     * reset cannot move nextUrl.
     */
    private synchronized void resetCachedResult() {
        resetCount++;
        cachedData = null;
        nextUrl = firstPageUrl;
        exception = null;
        lastLightWeightEvent = null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        unregisterContentObserver();
    }

    @Override
    public void deliverResult(List<Object> data) {
        // The first delivery after a reset replaces the list. Later non-empty pages are appended.
        // A null or empty page redelivers the current list unchanged.
        if (cachedData == null) {
            cachedData = data;
        } else if (data != null && data.size() > 0) {
            Calendar lastEventStartCalendar = getLastEvent() != null ? getLastEvent().getStartDate() : null;
            // A page starting with a header for the same month as the last shown event would
            // repeat that header. For example, a last event in May and a page starting with a May
            // header drops that header.
            if (data.get(0) instanceof Calendar
                    && isSameMonthYear(lastEventStartCalendar, (Calendar) data.get(0))) {
                data.remove(0);
            }
            // Builds a new list instead of adding to the one already delivered.
            cachedData = new ArrayList<>(cachedData);
            cachedData.addAll(data);
        }

        if (cachedData != null && cachedData.size() > 0) {
            // Assumes the list ends with an event, not a header.
            lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size() - 1);
        }

        super.deliverResult(cachedData);
    }

    public boolean hasMore() {
        return !TextUtils.isEmpty(nextUrl);
    }

    String getCurrentDate() {
        Calendar now = Calendar.getInstance();
        return DateUtility.formatDateToDeviceTimezone(now.getTime());
    }

    /**
     * Returns the start date so that subclasses can compare it when placing section headers.
     */
    Calendar addEventToList(List<Object> eventList, LightWeightEvent event) {
        Calendar itemDate = event.getStartDate();
        eventList.add(event);
        return itemDate;
    }

    /**
     * Fetches nextUrl without a reset, so deliverResult appends the result.
     */
    void loadNextPage() {
        forceLoad();
    }

    /**
     * Null-safe only for cal1. A null first argument yields false, as happens before any event has
     * been shown.
     */
    boolean isSameMonthYear(Calendar cal1, Calendar cal2) {
        return cal1 != null
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * Turns one server page into rows. hasMore is true when the page had a next link.
     */
    protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJsonArray, boolean hasMore);

    /**
     * Returns downloaded events after lastEvent and up to nextEvent. A null bound leaves that side
     * open, and whereClause with args narrows the results further.
     */
    protected abstract List<Event> getDownloadedEventsForPage(LightWeightEvent lastEvent,
                                                              LightWeightEvent nextEvent,
                                                              String whereClause, String... args);

    LightWeightEvent getLastEvent() {
        return lastLightWeightEvent;
    }
}
