package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Current and upcoming events, soonest first, under a header for each month (a Calendar at the
 * first of that month). Paging follows the "next" link, and the hidden events stored on the
 * device that fall within a server page are merged into it.
 */
class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    CurrentAndFutureEventsListAsyncTaskLoader(Context context, String urlToSpaceEventsAsJson) {
        super(context, urlToSpaceEventsAsJson);
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJsonArray, boolean hasMore) {
        List<Object> events = new ArrayList<>();
        if (eventsJsonArray != null) {
            int eventsPerPage = eventsJsonArray.length();
            // The page's last event is the upper bound for the local events merged into this
            // page; on the last page every later local event belongs to it.
            LightWeightEvent pageLastEvent = (hasMore && eventsPerPage > 0) ?
                    LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(eventsPerPage - 1)) : null;
            List<Event> downloadedEvents;
            if (TextUtils.isEmpty(searchTerm)) {
                // Only local events flagged hidden are merged in. With a search term, they must
                // also match by name through the bounded LIKE. getLastEvent() is the lower bound
                // and is exclusive.
                downloadedEvents = getDownloadedEventsForPage(getLastEvent(), pageLastEvent, "is_hidden = ?", "1");
            } else {
                downloadedEvents = getDownloadedEventsForPage(getLastEvent(), pageLastEvent,
                        "is_hidden = ? AND name" + DatabaseQueryHelper.getBoundedLikeStatement(),
                        "1", DatabaseQueryHelper.getBoundedLikeValue(searchTerm));
            }

            List<LightWeightEvent> serverEvents = new ArrayList<>();
            // The page's oids let local duplicates of server events be dropped.
            Set<String> serverOids = new HashSet<>();
            for (int j = 0; j < eventsPerPage; j++) {
                LightWeightEvent event = LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(j));
                serverEvents.add(event);
                serverOids.add(event.getOid());
            }

            // This is a single-pass merge of two lists sorted the same way (start, then end), so
            // next only ever moves forward. A different sort order on either side breaks the
            // merge.
            int next = 0;
            for (LightWeightEvent event : serverEvents) {
                // Local events that start before this server event go in front of it; those the
                // server page lists itself are left out.
                while (next < downloadedEvents.size()) {
                    LightWeightEvent downloaded = LightWeightEvent.fromEvent(downloadedEvents.get(next));
                    // Anything other than -1 means the local event is not strictly earlier. On a
                    // tie, the server event goes first.
                    if (downloaded.compareTimeOrderOfLightWeightEvent(event) != -1) {
                        break;
                    }
                    if (!serverOids.contains(downloaded.getOid())) {
                        addEventToList(events, downloaded);
                    }
                    next++;
                }
                addEventToList(events, event);
            }
            // Local events later than every server event on the page come last.
            for (; next < downloadedEvents.size(); next++) {
                LightWeightEvent downloaded = LightWeightEvent.fromEvent(downloadedEvents.get(next));
                if (!serverOids.contains(downloaded.getOid())) {
                    addEventToList(events, downloaded);
                }
            }
        }
        return events;
    }

    /**
     * Adds a month header in front of the event when the list does not end with an event of the
     * same month.
     */
    @Override
    Calendar addEventToList(List<Object> eventList, LightWeightEvent event) {
        Calendar itemDate = event.getStartDate();
        // The last item is either absent, a month header (Calendar) or an event. Only an event of
        // the same month and year avoids a new header.
        Object last = eventList.isEmpty() ? null : eventList.get(eventList.size() - 1);
        if (!(last instanceof LightWeightEvent)
                || !isSameMonthYear(((LightWeightEvent) last).getStartDate(), itemDate)) {
            // The header is cloned so the event's own start date is left unchanged. For example,
            // an event starting 14 March 18:30 gets a header of 1 March 00:00:00.000 in the same
            // time zone.
            Calendar header = (Calendar) itemDate.clone();
            header.set(Calendar.DAY_OF_MONTH, 1);
            header.set(Calendar.HOUR_OF_DAY, 0);
            header.set(Calendar.MINUTE, 0);
            header.set(Calendar.SECOND, 0);
            header.set(Calendar.MILLISECOND, 0);
            eventList.add(header);
        }
        return super.addEventToList(eventList, event);
    }

    /**
     * Downloaded events that have not ended, soonest first: after lastEvent (exclusive) and up to
     * nextEvent (inclusive) when these are given, published ones only for a signed-out user.
     */
    @Override
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent lastEvent,
                                                     LightWeightEvent nextEvent,
                                                     String whereClause,
                                                     String... selectionArgs) {
        // Dates are compared as the stored strings, so getCurrentDate() and the get*DateAsString()
        // values must use the stored format. Events ending today or later count as not ended.
        StringBuilder where = new StringBuilder("is_downloaded = ? AND end_date >= ?");
        List<String> args = new ArrayList<>(Arrays.asList("1", getCurrentDate()));
        if (nextEvent != null) {
            where.append(" AND (start_date < ? OR (start_date = ? AND end_date <= ?))");
            args.add(nextEvent.getStartDateAsString());
            args.add(nextEvent.getStartDateAsString());
            args.add(nextEvent.getEndDateAsString());
        }
        if (lastEvent != null) {
            where.append(" AND (start_date > ? OR (start_date = ? AND end_date > ?))");
            args.add(lastEvent.getStartDateAsString());
            args.add(lastEvent.getStartDateAsString());
            args.add(lastEvent.getEndDateAsString());
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            where.append(" AND published = ?");
            args.add("1");
        }
        if (!TextUtils.isEmpty(whereClause)) {
            where.append(" AND (").append(whereClause).append(")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        // This order must match the server's order for the merge above to work.
        return Event.findByCriteria(Event.class, where.toString(), args.toArray(new String[0]),
                "start_date ASC, end_date ASC");
    }
}
