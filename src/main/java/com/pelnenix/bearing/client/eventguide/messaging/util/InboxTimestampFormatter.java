/*
 * Turns a millisecond timestamp into an inbox label, checked in order: time of day for today, a
 * fixed "yesterday" string, the weekday name for dates after the seven-day cutoff, and the
 * locale's short date otherwise.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class InboxTimestampFormatter {

    private final DateFormat timeOfDayFormatter = new SimpleDateFormat("h:mm a");
    private final DateFormat dayOfWeekFormatter = new SimpleDateFormat("EEEE");
    private final DateFormat dateFormatter;
    /**
     * Set once at construction to seven days before that moment; timestamps after it get a weekday
     * name.
     */
    private Calendar lastWeek;

    public InboxTimestampFormatter(Context ctx){
        dateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
        lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
    }

    public String timestampForTime(long time){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        DateFormat timeFormatter;

        if (DateUtility.isToday(cal)){
            timeFormatter = timeOfDayFormatter;
        }else if (DateUtility.isYesterday(cal)){
            // Checked before the weekday branch, so a time from yesterday gets this string rather
            // than its weekday name.
            return ApplicationDelegate.getContext().getString(R.string.messaging_timestamps_yesterday);
        }else if (lastWeek.before(cal)){
            timeFormatter = dayOfWeekFormatter;
        }else{
            timeFormatter = dateFormatter;
        }

        return timeFormatter.format(cal.getTime());
    }
}
