package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.TimeZone;

/**
 * Streams the activities (sessions) of a sync into the event database. The server writes session
 * times as the event's wall-clock time in the "yyyy-MM-dd'T'HH:mm:ss'Z'" form; they are stored in
 * the database form, in the event's time zone, which is how Session reads them back
 * (the same conversion ObjectJSONSerializer makes for schedulable items).
 */
public class SessionDeserializer extends StreamingJsonDeserializer {
    /**
     * The two columns the server sends as the event's wall-clock time; every other column is saved
     * exactly as received.
     */
    private static final String[] EVENT_TIME_COLUMNS = {"start_datetime", "end_datetime"};

    public SessionDeserializer() {
        super("activities");
    }

    @Override
    public long saveObject(ContentValues valueToSave) {
        if (valueToSave != null) {
            TimeZone eventTimeZone = Event.getSelectedEventTimeZone();
            for (String column : EVENT_TIME_COLUMNS) {
                String value = valueToSave.getAsString(column);
                // A column missing from the row stays missing instead of being written as null.
                if (value == null) {
                    continue;
                }
                Date date = DateUtility.stringToDate(value, eventTimeZone, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss.SSS");
                // A value that does not parse in the server form is saved as sent rather than
                // dropped.
                if (date != null) {
                    valueToSave.put(column, SyncDateHelper.formatForDB(date, eventTimeZone));
                }
            }
        }
        // Reached for a null row as well, so the base class decides what saving null does.
        return super.saveObject(valueToSave);
    }
}
