package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The days of the schedule's day spinner, from a cursor whose "display_text" is either a day,
 * written "year month day weekday" (e.g. "2015 03 07 6"), or the "before event" / "after event"
 * label.
 */
public class DateSpinnerAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    public DateSpinnerAdapter(Context context, Cursor cursor) {
        // Flags 0 means no auto-requery and no content observer. A new day list must be supplied
        // by swapping or changing the cursor.
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(getDisplayText(getDisplayTextValue(cursor)));
    }

    /**
     * The day at position as the schedule query wants it: "yyyy-MM-dd", or the label as it is.
     */
    public String getFormattedItem(int position) {
        Cursor cursor = getCursor();
        // Without a cursor, or at a position it cannot reach, this returns "".
        if (cursor == null || !cursor.moveToPosition(position)) {
            return "";
        }
        String text = getDisplayTextValue(cursor);
        Calendar day = parseDay(text);
        if (day == null) {
            return text;
        }
        // Locale.US keeps the digits ASCII whatever the device language. The month is 0-based, so
        // 1 is added: "2015 03 07 6" gives "2015-03-07".
        return String.format(Locale.US, "%04d-%02d-%02d",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The position of the given date's day; before the event's first listed day the first
     * position, after its last day the last one; {@link AdapterView#INVALID_POSITION} when there is
     * nothing to choose from.
     */
    public int getClosestPositionToDate(Event event, Calendar date) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.getCount() == 0) {
            return AdapterView.INVALID_POSITION;
        }
        // Days are compared by key, so the time of day in date plays no part.
        int key = dayKey(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        int firstDay = AdapterView.INVALID_POSITION;
        int lastDay = AdapterView.INVALID_POSITION;
        int firstKey = 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            Calendar day = parseDay(getDisplayTextValue(cursor));
            if (day == null) {
                continue;
            }
            int dayKey = dayKey(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            if (dayKey == key) {
                return i;
            }
            // The first parsed day is taken as the earliest. A date after it that matches no
            // listed day, including one in a gap between days, gives the last day.
            if (firstDay == AdapterView.INVALID_POSITION) {
                firstDay = i;
                firstKey = dayKey;
            }
            lastDay = i;
        }
        if (firstDay == AdapterView.INVALID_POSITION) {
            return AdapterView.INVALID_POSITION;
        }
        return key < firstKey ? firstDay : lastDay;
    }

    private static int dayKey(int year, int month, int dayOfMonth) {
        // The key orders days like the calendar because a day is at most 31. For example, 2015,
        // March (month 2), 7 gives (2015*12+2)*31+7 = 749649.
        return (year * 12 + month) * 31 + dayOfMonth;
    }

    private static String getDisplayTextValue(Cursor cursor) {
        // A missing column gives null, which is treated as a label and shown as empty text.
        int index = cursor.getColumnIndex("display_text");
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * The day of a "year month day weekday" text, or null for a label.
     */
    private static Calendar parseDay(String text) {
        if (text == null) {
            return null;
        }
        // The text is split on single spaces and the weekday part is ignored. A double space
        // yields an empty part, which fails to parse, so the text is treated as a label.
        String[] parts = text.trim().split(" ");
        if (parts.length < 3) {
            return null;
        }
        try {
            Calendar day = Calendar.getInstance();
            // clear() drops the current time so only the date is set. Calendar is lenient, so
            // "2015 02 30" becomes March 2.
            day.clear();
            day.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            return day;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A day as "Sat, Mar 7"; a label as it is.
     */
    private static String getDisplayText(String text) {
        Calendar day = parseDay(text);
        if (day == null) {
            return text;
        }
        // The default locale is used, so weekday and month names follow the device language.
        return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(day.getTime());
    }
}
