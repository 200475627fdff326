/*
 * Builds a selected event and its event database for the guide tests, then inserts rows straight
 * into the tables through StorageManager's writable database. open turns day offsets from today
 * into calendar dates in the event's zone, selects the event, opens its database as downloaded,
 * and registers the event and sponsor content providers with Robolectric. The row helpers reach
 * the database through db(), so they only work between open and close. Session times are written
 * by at() as wall-clock strings in the same zone, so a row's time is relative to the moment the
 * test runs. close clears the database and the event selection that open set up.
 */
package com.pelnenix.bearing.client.eventguide.guide;

import android.content.ContentValues;

import com.pelnenix.bearing.client.eventguide.EventDatabases;
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** An open, selected event database the guide's tests fill with sessions, people and sponsors. */
final class GuideEventData {
    /**
     * Used by both open and close, so the database that close shuts is the one open opened.
     */
    static final String EVENT_OID = "evt-guide";
    /**
     * Matches the "time_zone" written into the event JSON; the day format and at() both use it, so
     * stored dates and times agree with the event's zone and not with the JVM default.
     */
    static final TimeZone ZONE = TimeZone.getTimeZone("America/New_York");
    private static final long MINUTE = 60_000L;

    private GuideEventData() {
    }

    /** Selects and opens the event, running from dayOffsetStart to dayOffsetEnd days from today. */
    static void open(int dayOffsetStart, int dayOffsetEnd) throws Exception {
        // A null event type is dropped by putOpt, so the JSON then has no "event_type" key at all.
        open(dayOffsetStart, dayOffsetEnd, null);
    }

    /** As {@link #open(int, int)}, for an event of the type ("nax": the card home). */
    static void open(int dayOffsetStart, int dayOffsetEnd, String eventType) throws Exception {
        // Dates are formatted in the event's zone, so an offset gives the event's calendar day;
        // near midnight that can differ from the JVM's local day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(ZONE);
        long now = System.currentTimeMillis();
        // The offsets are whole days in milliseconds: open(-1, 1) puts the start 86,400,000 ms
        // before now and the end 86,400,000 ms after, so the event runs from yesterday to tomorrow
        // and counts as running today.
        JSONObject json = new JSONObject()
                .put("oid", EVENT_OID)
                .put("name", "Harbour Summit")
                .put("start_date", day.format(new Date(now + dayOffsetStart * 24 * 60 * MINUTE)))
                .put("end_date", day.format(new Date(now + dayOffsetEnd * 24 * 60 * MINUTE)))
                .put("time_zone", "America/New_York")
                .put("features", new JSONArray().put("poll"))
                .putOpt("event_type", eventType);
        Event.setSelectedEvent(Event.fromJSON(json));
        EventDatabases.openAsDownloaded(EVENT_OID);
        // Robolectric creates each provider and registers it under its authority, so content
        // resolver queries in the test reach the event database; the sponsor provider is
        // registered under its authority exactly as written here.
        Robolectric.setupContentProvider(EventContentProvider.class, EventContentProvider.AUTHORITY);
        Robolectric.setupContentProvider(SponsorsContentProvider.class, "com.pelnenix.app5ccwg0S7O4.sponsors.provider");
    }

    static void close() {
        // Closing the database, clearing the oid and deselecting the event undo open, so the next
        // test starts with nothing selected.
        StorageManager.getInstance().closeEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    /** A time minutes from now, as the event database stores it (event wall-clock time). */
    static String at(long minutesFromNow) {
        // Negative minutes give past times: at(-30) is the event-zone clock time thirty minutes
        // before now, in the same layout the event database stores.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        format.setTimeZone(ZONE);
        return format.format(new Date(System.currentTimeMillis() + minutesFromNow * MINUTE));
    }

    private static SQLiteDatabaseHolder db() {
        // Each helper asks for the database again on every insert; it is the one open made current
        // through EventDatabases.
        return StorageManager.getInstance().getWritableDatabase();
    }

    /**
     * Inserts one activity with times relative to now; featured is stored as 1 or 0, and a
     * location oid such as "loc-1" also sets location_name to "Hall loc-1", while a null oid
     * leaves both columns null.
     */
    static void session(String oid, String name, long startMinutes, long endMinutes, boolean featured, String locationOid) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        values.put("start_datetime", at(startMinutes));
        values.put("end_datetime", at(endMinutes));
        values.put("featured", featured ? 1 : 0);
        values.put("location_name", locationOid == null ? null : "Hall " + locationOid);
        values.put("location_oid", locationOid);
        db().insert("activities", null, values);
    }

    /** Puts the session on the user's schedule, with the user's invitation state (null: none). */
    static void onMySchedule(String sessionOid, String invitationState) {
        ContentValues item = new ContentValues();
        // The schedule item points at the activity through its table name and record oid; its own
        // oid, "si-" plus the session oid, is what the invitee row below refers to.
        item.put("oid", "si-" + sessionOid);
        item.put("entity_table_name", "activities");
        item.put("entity_record_oid", sessionOid);
        db().insert("schedule_items", null, item);
        // With no invitation state only the schedule item is written, so the session is on the
        // schedule with no invitee row.
        if (invitationState != null) {
            ContentValues invitee = new ContentValues();
            invitee.put("oid", "inv-" + sessionOid);
            invitee.put("schedule_item_oid", "si-" + sessionOid);
            invitee.put("ident", "");
            invitee.put("state", invitationState);
            db().insert("schedule_item_invitees", null, invitee);
        }
    }

    /**
     * Featured is stored as 1 or 0, the form the guide's featured filters are given in these
     * tests.
     */
    static void person(String oid, String firstName, String lastName, boolean featured) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("featured", featured ? 1 : 0);
        db().insert("people", null, values);
    }

    /**
     * A sponsor is two rows: an organization flagged with is_sponsor "1" and an IMAGE_MAIN asset
     * tied to it by table name and oid that carries the logo URL.
     */
    static void sponsor(String oid, String name, boolean featured, String logoUrl) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("organization_name", name);
        values.put("is_sponsor", "1");
        values.put("featured", featured ? 1 : 0);
        db().insert("organizations", null, values);
        ContentValues asset = new ContentValues();
        asset.put("oid", "asset-" + oid);
        asset.put("entity_table_name", "organizations");
        asset.put("entity_record_oid", oid);
        asset.put("asset_type", "IMAGE_MAIN");
        asset.put("asset_url", logoUrl);
        db().insert("assets", null, asset);
    }

    /**
     * The display name fills both name and display_name; sequence_number is stored as given.
     */
    static void launchItem(String oid, String displayName, String url, int sequenceNumber) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", displayName);
        values.put("display_name", displayName);
        values.put("url", url);
        values.put("sequence_number", sequenceNumber);
        db().insert("launch_items", null, values);
    }

    static void eventSetting(String name, String value) {
        ContentValues values = new ContentValues();
        // The row oid is derived from the setting name, so each name gets one fixed oid, for
        // example "setting-surveyHubUrl".
        values.put("oid", "setting-" + name);
        values.put("attribute_name", name);
        values.put("attribute_value", value);
        db().insert("event_settings", null, values);
    }
}
