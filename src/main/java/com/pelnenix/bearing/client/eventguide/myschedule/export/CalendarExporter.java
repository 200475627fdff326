/*
 * Copies the user's non-declined schedule items that the user may view into a local device
 * calendar. The calendar's account name is "com.pelnenix." plus the selected event's oid.
 * createCalendar has to run before exportEvents can find the calendar: both locate it with
 * getCalendarId, and createCalendar updates the row if it exists or inserts it otherwise. Each
 * schedule item becomes one event row whose CUSTOM_APP_URI holds the item's oid, and getEventId
 * uses that oid to choose between insert and update on later exports. The Context is held weakly,
 * and the filtered item list is cached for the life of the exporter.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public class CalendarExporter {

    private static final String TAG = CalendarExporter.class.getSimpleName();
    /**
     * Held weakly so the exporter does not keep an Activity alive. Each public entry point logs
     * and returns failure once the context has been collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Stays null until getFilteredScheduleItem first runs, and is then reused.
     */
    private List<ScheduleItem> filteredScheduleItem;

    /**
     * Set by getCalendarEventContentValues during exportEvents, and stays 0 before any export.
     */
    private int calendarEventCount;

    public CalendarExporter(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns false when the context is gone or no event is selected. It returns true after an
     * insert or update without checking the resolver's result.
     */
    public boolean createCalendar(String accountName, int bearingNavyColor) {
        Context context = this.contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "createCalendar", "Unable to create calendar. Context is undefined.");
        } else {
            ContentValues values = getCalendarContentValues(accountName, bearingNavyColor);
            if (values != null) {
                Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
                // Writing to the Calendars table requires the sync-adapter flag with an account
                // name and type that match the row's own ACCOUNT_NAME and ACCOUNT_TYPE.
                builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelnenix." + Event.getSelectedEventOid());
                builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
                long calendarId = getCalendarId();
                if (calendarId != -1) {
                    // An existing calendar has only its name, display name, color and time zone
                    // refreshed; the account, access level, owner and sync settings stay as first
                    // inserted.
                    ContentValues updateValues = getUpdateCalendarContentValues(values);
                    context.getContentResolver().update(ContentUris.withAppendedId(builder.build(), calendarId), updateValues, null, null);
                } else {
                    context.getContentResolver().insert(builder.build(), values);
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the calendar exists, even when there are no items to export. It
     * returns false when the context is gone or the calendar is missing.
     */
    public boolean exportEvents() {
        boolean result = false;
        Context context = this.contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "exportEvents", "Unable to export events. Context is undefined.");
        } else {
            long calendarId = getCalendarId();
            if (calendarId != -1L) {
                List<ContentValues> contentValuesList = this.getCalendarEventContentValues(calendarId);
                for (ContentValues values : contentValuesList) {
                    String customAppUri = values.getAsString(CalendarContract.Events.CUSTOM_APP_URI);
                    // Each item's oid is looked up separately, so an item exported before is
                    // updated in place instead of duplicated.
                    long eventId = this.getEventId(customAppUri);
                    if (eventId == -1L) {
                        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                    } else {
                        ContentValues updateValues =  getUpdateEventContentValues(values);
                        context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), updateValues, null, null);
                    }
                }
                result = true;
            } else {
                CCLogger.error(TAG, "exportEvents", "Unable to get export events. Calendar does not exist.");
            }
        }
        return result;
    }


    /**
     * Copies only the description, start and end times, title and location, so the calendar id,
     * time zone and flags of an existing row stay unchanged. Keys absent from current are read as
     * null and written as null, so removing an item's description or location clears the stored
     * value.
     */
    ContentValues getUpdateEventContentValues(ContentValues current) {
        ContentValues update = new ContentValues();
        update.put(CalendarContract.Events.DESCRIPTION, current.getAsString(CalendarContract.Events.DESCRIPTION));
        update.put(CalendarContract.Events.DTSTART, current.getAsLong(CalendarContract.Events.DTSTART));
        update.put(CalendarContract.Events.DTEND, current.getAsLong(CalendarContract.Events.DTEND));
        update.put(CalendarContract.Events.TITLE, current.getAsString(CalendarContract.Events.TITLE));
        update.put(CalendarContract.Events.EVENT_LOCATION, current.getAsString(CalendarContract.Events.EVENT_LOCATION));
        return update;
    }

    ContentValues getCalendarContentValues(String accountName, int bearingNavyColor) {
        ContentValues values = null;
        Event event = Event.getSelectedEvent();

        if (event == null) {
            CCLogger.error(TAG, "getCalendarContentValues", "Unable to get calendar content values. No event is selected.");
        } else {
            values = new ContentValues();
            values.put(CalendarContract.Calendars.NAME, event.getShortName());
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, event.getName());
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, bearingNavyColor);
            // The calendar uses the device's default zone, while each event row carries the
            // selected event's zone.
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelnenix." + event.getOid());
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        }
        return values;
    }

    ContentValues getUpdateCalendarContentValues(ContentValues current) {
        ContentValues update = new ContentValues();
        update.put(CalendarContract.Calendars.NAME, current.getAsString(CalendarContract.Calendars.NAME));
        update.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, current.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        update.put(CalendarContract.Calendars.CALENDAR_COLOR, current.getAsInteger(CalendarContract.Calendars.CALENDAR_COLOR));
        update.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, current.getAsString(CalendarContract.Calendars.CALENDAR_TIME_ZONE));
        return update;
    }

    /**
     * Returns -1 when the context is gone, the query returns no cursor, or no calendar matches.
     * When several calendars match, the first row wins.
     */
    private long getCalendarId() {
        Context context = this.contextRef.get();
        long calendarId = -1L;
        if (context == null) {
            CCLogger.error(TAG, "getCalendarId", "Unable to get calendar id. Context is not defined.");
        } else {
            String[] projection = new String[]{"_id"};
            String where = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";
            String[] selectionArgs = new String[] { "com.pelnenix." + Event.getSelectedEventOid(), CalendarContract.ACCOUNT_TYPE_LOCAL};

            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, where, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    calendarId = cursor.getLong(0);
                }
                cursor.close();
            }

        }
        return calendarId;
    }

    /**
     * The customAppUri match is not limited to one calendar, so an event row in any calendar with
     * the same value is found. Returns -1 when none is found or the context is gone.
     */
    private long getEventId(String customAppUri) {
        Context context = this.contextRef.get();
        long result = -1L;
        if (context == null) {
            CCLogger.error(TAG, "getEventId", "Unable to get event id. Context is not defined.");
        } else {
            String[] projection = new String[]{"_id"};
            String where = "customAppUri = ? ";
            String[] selectionArgs = new String[]{customAppUri};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, where, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    List<ContentValues> getCalendarEventContentValues(long calendarId) {
        List<ContentValues> valuesList = new ArrayList<>();

        List<ScheduleItem> scheduleItems = this.getFilteredScheduleItem();
        for (ScheduleItem scheduleItem : scheduleItems) {
            ContentValues values = new ContentValues();

            String desc = null;
            String location = null;

            // Session-backed items take description and location from the session when a
            // matching session exists.
            Session session = null;
            // Only items from "activities" look up a session. When no session with that oid
            // exists, the item's own note and location are used.
            if ("activities".equals(scheduleItem.getEntityTableName())) {
                session = Session.findFirstByOid(Session.class, scheduleItem.getEntityRecordOid());
            }
            if (session != null) {
                desc = session.getSessionDescription();
                location = session.getLocationName();
            } else {
                desc = scheduleItem.getNote();
                location = scheduleItem.getLocation();
            }

            if (!TextUtils.isEmpty(desc)) {
                // Jsoup reduces HTML to its text, so "<p>Room <b>A</b></p>" becomes "Room A".
                desc = Jsoup.parse(desc).text();
                values.put(CalendarContract.Events.DESCRIPTION, desc);
            }

            if (!TextUtils.isEmpty(location)) {
                values.put(CalendarContract.Events.EVENT_LOCATION, location);
            }

            Date startDate = scheduleItem.getStartDatetime();
            if (startDate != null) {
                values.put(CalendarContract.Events.DTSTART, startDate.getTime());
            }

            // A missing end time reuses the start, which gives a zero-length event. When both
            // times are missing, neither DTSTART nor DTEND is set.
            Date endDate = scheduleItem.getEndDatetime();
            if (endDate != null) {
                values.put(CalendarContract.Events.DTEND, endDate.getTime());
            } else if (startDate != null) {
                values.put(CalendarContract.Events.DTEND, startDate.getTime());
            }

            values.put(CalendarContract.Events.TITLE, scheduleItem.getName());
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            // Falls back to the device default zone when the selected event has none.
            TimeZone timeZone = Event.getSelectedEventTimeZone();
            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
            values.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PUBLIC);
            values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            values.put(CalendarContract.Events.ALL_DAY, 0);
            values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
            values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 0);
            values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            // The item's oid is the key that exportEvents passes to getEventId to find this row
            // again.
            values.put(CalendarContract.Events.CUSTOM_APP_URI, scheduleItem.getOid());
            valuesList.add(values);
        }

        // Counts every built row, whether or not its later insert or update succeeds.
        this.calendarEventCount = valuesList.size();
        return valuesList;
    }

    public int getCalendarEventCount() {
        return this.calendarEventCount;
    }

    /**
     * Built once per exporter, so schedule changes made after the first call are not seen by this
     * instance.
     */
    public List<ScheduleItem> getFilteredScheduleItem() {
        if (this.filteredScheduleItem == null) {
            List<ScheduleItem> scheduleItems = ScheduleItem.findAllNonDeclinedScheduleItems();
            List<ScheduleItem> filteredScheduleItems = new ArrayList<ScheduleItem>();
            for (ScheduleItem scheduleItem : scheduleItems) {
                if (GroupRestriction.isUserAllowedToViewEntity(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid())) {
                    filteredScheduleItems.add(scheduleItem);
                }
            }

            this.filteredScheduleItem = filteredScheduleItems;
            return this.filteredScheduleItem;
        } else {
            return this.filteredScheduleItem;
        }
    }

}
