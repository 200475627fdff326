/*
 * Pages through past events. The server's "prev" link is used as the next page, and each server
 * page is merged with downloaded events whose end date has already passed. The server page is read
 * from its last entry to its first, and downloaded events, sorted newest first, are placed between
 * server events according to their time order. Events the server already returned are skipped.
 * Local queries for server pages cover only downloaded events marked hidden, and, while searching,
 * only those whose name matches the term. The page bounds come from the loader's last shown event
 * and this page's first JSON entry.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    PastEventsListAsyncTaskLoader(Context context, String urlToSpaceEventsAsJson) {
        super(context, urlToSpaceEventsAsJson);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected String getNextPageUrl(JSONObject links) {
        // Past events are reached by following "prev". A missing or null link gives "", which ends
        // paging.
        String result = !links.isNull("prev") ? links.optString("prev") : "";
        return result;
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJsonArray, boolean hasMore) {
        List<Object> events = new ArrayList<>();
        if (eventsJsonArray != null) {
            int eventsPerPage = eventsJsonArray.length();
            // The page is read in reverse, so its first JSON entry is the last one shown and
            // bounds the local query for this page.
            LightWeightEvent nextPageLastEvent = (eventsJsonArray.length() > 0) ?
                    LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(0)) : null;
            if (!hasMore) {
                // On the final page the lower bound is dropped, so every remaining older
                // downloaded event is included.
                nextPageLastEvent = null;
            }
            List<Event> downloadedEvents;
            if (TextUtils.isEmpty(searchTerm)) {
                downloadedEvents = getDownloadedHiddenEventsForPage(getLastEvent(), nextPageLastEvent);
            } else {
                downloadedEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(
                        getLastEvent(), nextPageLastEvent, searchTerm);
            }
            // Holds the oids of server events handled so far. Downloaded copies of them are not
            // added a second time.
            Set<String> downloadedEventsFromServer = new HashSet<>();

            for (int j = eventsPerPage - 1; j >= 0; j--) {
                LightWeightEvent event = LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(j));
                downloadedEventsFromServer.add(event.getOid());
                // Insert the downloaded events that come before this server event
                while (downloadedEvents.size() > 0) {
                    LightWeightEvent downloadedEventItem = LightWeightEvent.fromEvent(downloadedEvents.get(0));
                    // Stops at the first downloaded event for which the comparison does not return
                    // 1, leaving it for a later server event or the tail loop.
                    if (downloadedEventItem.compareTimeOrderOfLightWeightEvent(event) != 1) {
                        break;
                    }
                    if (!downloadedEventsFromServer.contains(downloadedEventItem.getOid())) {
                        addEventToList(events, downloadedEventItem);
                    }
                    downloadedEvents.remove(0);
                }
                addEventToList(events, event);
            }

            // Downloaded events after the last server event of this page, or all of them when the
            // page was empty.
            for (int downloadedEventIndex = 0; downloadedEventIndex < downloadedEvents.size(); downloadedEventIndex++) {
                LightWeightEvent remainingEventItem = LightWeightEvent.fromEvent(downloadedEvents.get(downloadedEventIndex));
                if (!downloadedEventsFromServer.contains(remainingEventItem.getOid())) {
                    addEventToList(events, remainingEventItem);
                }
            }
        }

        return events;
    }

    /**
     * Adds is_hidden = '1' to the past-event query.
     */
    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent lastEvent, LightWeightEvent nextEvent) {
        return getDownloadedEventsForPage(lastEvent,
                nextEvent, String.format("%s = '1'", "is_hidden"));
    }

    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(
            LightWeightEvent lastEvent, LightWeightEvent nextEvent, String searchTerm) {
        // Adds the hidden filter and a bounded LIKE on the name. The term is passed as a selection
        // argument and is not written into the SQL text.
        return getDownloadedEventsForPage(lastEvent, nextEvent,
                String.format("%s = '1' AND %s%s",
                        "is_hidden",
                        "name",
                        DatabaseQueryHelper.getBoundedLikeStatement()),
                new String[]{DatabaseQueryHelper.getBoundedLikeValue(searchTerm)});
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent lastEvent,
                                                     LightWeightEvent nextEvent,
                                                     String whereClause,
                                                     String... selectionArgs) {
        // Only downloaded events whose end date is before the current date count as past. Dates
        // are compared as formatted strings.
        String whereClauseForPastEvent = String.format("%s = '1' AND %s < '%s'",
                "is_downloaded", "end_date", getCurrentDate());
        if (nextEvent != null) {
            // Keeps events at or after the page's boundary event. A row with the same start is
            // kept when its end is not earlier than the boundary's end.
            whereClauseForPastEvent += " AND (" + String.format(
                    "%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                    "start_date", nextEvent.getStartDateAsString(),
                    "start_date", nextEvent.getStartDateAsString(),
                    "end_date", nextEvent.getEndDateAsString()) + ")";
        }
        if (lastEvent != null) {
            // Keeps events strictly before the last shown event. A row with the same start and end
            // as that event is excluded, so it is not listed twice.
            whereClauseForPastEvent += " AND (" + String.format(
                    "%s < '%s' OR ( %s == '%s' AND %s < '%s')",
                    "start_date", lastEvent.getStartDateAsString(),
                    "start_date", lastEvent.getStartDateAsString(),
                    "end_date", lastEvent.getEndDateAsString()) + ")";
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            // Guests see only published events.
            whereClauseForPastEvent += String.format(" AND ( %s = '1')", "published");
        }
        if (!TextUtils.isEmpty(whereClause)) {
            whereClauseForPastEvent += " AND (" + whereClause + ")";
        }
        // Newest start first, with ties broken by the later end, which is the order the merge loop
        // expects.
        return Event.findByCriteria(Event.class, whereClauseForPastEvent, selectionArgs,
                String.format("%s DESC, %s DESC", "start_date", "end_date"));
    }
}
