/*
 * Tests Event's reading of the server event JSON and its write-back, which lays local state over
 * the kept server JSON. It also covers the static selected-event holder with its replacement rule,
 * the event's time window, and ScheduleItem's mapping from the user aggregate. eventJson builds a
 * fresh fixture that tests then change with put. Because Event keeps the selected event in static
 * state, clearSelection empties it after every test so one test's selection cannot leak into the
 * next.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The server's JSON forms of the models: the event JSON and a schedule item of the user aggregate.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    /**
     * Each call returns a new object, so a test can put changed keys without affecting any other
     * test.
     */
    public static JSONObject eventJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("oid", "evt-json");
        json.put("name", "Harbour Summit");
        json.put("short_name", "HS26");
        json.put("start_date", "2026-12-14");
        json.put("end_date", "2026-12-15");
        json.put("time_zone", "America/New_York");
        json.put("published", true);
        json.put("features", new JSONArray().put("poll").put("game"));
        json.put("compliance_features", new JSONArray().put("messaging"));
        json.put("appointment_mode", "internal");
        json.put("inactive_limit_seconds", 900);
        json.put("sync_url", "https://example.test/sync");
        return json;
    }

    @After
    public void clearSelection() {
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void eventFromJsonFillsColumnsAndKeepsTheRestOfTheJson() throws Exception {
        Event event = Event.fromJSON(eventJson());

        assertEquals("evt-json", event.getOid());
        assertEquals("HS26", event.getShortName());
        assertEquals("https://example.test/sync", event.getSyncUrl());
        assertTrue(event.featureEnabled(Event.Feature.POLL));
        assertTrue(event.featureEnabled(Event.Feature.GAME));
        assertFalse(event.featureEnabled(Event.Feature.SURVEY));
        assertTrue(event.isComplianceFeatureEnabled(Event.ComplianceFeature.MESSAGING));
        assertEquals("internal", event.getAppointmentMode());
        assertEquals(Long.valueOf(900), event.getInactiveLimitSeconds());
        // The fixture has no content_mode key, so "standard" is the value used when the key is
        // missing.
        assertEquals("standard", event.getContentMode());
        // A null JSON gives a null event rather than an exception.
        assertNull(Event.fromJSON(null));

        // Local state lies over the server's JSON, which keeps the keys that have no column.
        event.setIsDownloaded(true);
        event.setEventSecret("s3cret");
        // The result holds the local flags alongside keys that have no column, such as
        // appointment_mode and the features array. Reading it back through fromJSON yields the
        // same event.
        JSONObject back = event.toJSON();
        assertTrue(back.getBoolean("is_downloaded"));
        assertEquals("s3cret", back.getString("event_secret"));
        assertEquals("internal", back.getString("appointment_mode"));
        assertEquals(2, back.getJSONArray("features").length());
        assertEquals("evt-json", Event.fromJSON(back).getOid());
    }

    @Test
    public void selectedEventIsReplacedOnlyByAChangedCopyOfItself() throws Exception {
        // With nothing selected, the JSON is null and the time zone falls back to the device
        // default.
        assertNull(Event.getSelectedEventJSON());
        assertEquals(TimeZone.getDefault(), Event.getSelectedEventTimeZone());

        Event selected = Event.fromJSON(eventJson());
        selected.setIsDownloaded(true);
        Event.setSelectedEvent(selected);
        assertEquals("evt-json", Event.getSelectedEventOid());
        assertEquals("America/New_York", Event.getSelectedEventTimeZone().getID());
        assertTrue(Event.isFeatureEnabled(Event.Feature.POLL));

        // An identical copy counts as no change and returns false.
        assertFalse(Event.updateSelectedEvent(Event.fromJSON(eventJson())));

        JSONObject other = eventJson().put("oid", "evt-other").put("name", "Other");
        // A different oid returns false even though its content differs, because only a copy of
        // the selected event may replace it.
        assertFalse(Event.updateSelectedEvent(Event.fromJSON(other)));

        Event renamed = Event.fromJSON(eventJson().put("name", "Harbour Summit 2026"));
        // Same oid with a changed name returns true and replaces the selection.
        assertTrue(Event.updateSelectedEvent(renamed));
        assertEquals("Harbour Summit 2026", Event.getSelectedEvent().getName());
        // The downloaded flag is local, not in the server's JSON: it carries over.
        assertTrue(Event.getSelectedEvent().isDownloaded());
    }

    @Test
    public void eventWindowSpansItsDaysInTheEventTimeZone() throws Exception {
        Event event = Event.fromJSON(eventJson());
        // Midnight at the start of 14 December in the event's zone. The end date of the 15th is
        // inclusive, so the window ends 48 hours later. The 48 hours are exact because that zone
        // has no daylight-saving change in mid-December.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        // clear() zeroes the milliseconds, which set() would otherwise leave at their current
        // value.
        start.clear();
        start.set(2026, Calendar.DECEMBER, 14, 0, 0, 0);
        long startMillis = start.getTimeInMillis();
        long endMillis = startMillis + TimeUnit.DAYS.toMillis(2);

        assertEquals(startMillis, event.getStartDate().getTime());
        assertEquals(endMillis, event.getEndDateUtc().getTime());
        assertEquals("2026-12-14", event.getDateFormatter().format(event.getStartDate()));

        // The window includes its start and excludes its end, and the margin widens it on both
        // sides. So startMillis - 1 is outside with no margin, while endMillis + margin - 1 is
        // inside with a one-hour margin.
        long margin = TimeUnit.HOURS.toMillis(1);
        assertTrue(event.isTimeWithinEventWindow(startMillis, 0));
        assertFalse(event.isTimeWithinEventWindow(startMillis - 1, 0));
        assertTrue(event.isTimeWithinEventWindow(startMillis - margin, margin));
        assertFalse(event.isTimeWithinEventWindow(endMillis, 0));
        assertTrue(event.isTimeWithinEventWindow(endMillis + margin - 1, margin));
    }

    @Test
    public void scheduleItemFromTheUserAggregateMapsItsKeys() throws Exception {
        JSONObject item = new JSONObject();
        item.put("oid", "si-1");
        item.put("activity_oid", "act-9");
        item.put("note", "Bring the slides");
        item.put("name", "Keynote");
        // The actions arrive as a JSON-encoded string, not as a JSON array.
        item.put("available_actions", "[\"delete\"]");
        JSONObject wrapped = new JSONObject().put("schedule_item", item);

        // The item is wrapped under "schedule_item", and the deserializer unwraps it.
        ScheduleItem scheduleItem = (ScheduleItem) AggregateDeserializer.fromJSON(ScheduleItem.class, wrapped);

        assertEquals("si-1", scheduleItem.getOid());
        // The aggregate's activity_oid becomes the entity record oid, with "activities" as the
        // entity table.
        assertEquals("act-9", scheduleItem.getEntityRecordOid());
        assertEquals("activities", scheduleItem.getEntityTableName());
        assertEquals("Bring the slides", scheduleItem.getNote());
        // With only "delete" in its actions, the item is neither editable nor mandatory.
        assertFalse(scheduleItem.isEditable());
        assertFalse(scheduleItem.isMandatory());

        // The upload names the columns by the server's keys and leaves out the local status.
        scheduleItem.setStatus(ScheduleItem.Status.added);
        // The upload wraps the columns under "schedule_item" again, mirroring the download form.
        JSONObject syncable = scheduleItem.getSyncable().getJSONObject("schedule_item");
        assertEquals("act-9", syncable.getString("activity_oid"));
        assertEquals("Bring the slides", syncable.getString("note"));
        assertFalse(syncable.has("status"));
    }
}
