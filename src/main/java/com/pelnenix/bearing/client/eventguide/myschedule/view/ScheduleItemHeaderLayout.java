/*
 * Shows or hides the current-time indicator on a schedule card header for one hour slot. The
 * caller passes the slot's hour, date and time zone to initWithTime, which parses them into
 * markerTime and runs the first update. The indicator view is looked up in onFinishInflate, so
 * inflation must finish before update is called. Later calls to update repeat the same visibility
 * check.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledLinearLayout;

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleItemHeaderLayout extends StyledLinearLayout {
    private final boolean DEBUG = false;
    /**
     * The instant the header's hour slot starts, parsed from date and hour in tz; it is null until
     * initWithTime runs.
     */
    private Calendar markerTime;
    String date;
    String hour;
    TimeZone tz;
    View indicator;

    @SuppressWarnings("UnusedDeclaration")
    public ScheduleItemHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setTz(TimeZone tz) {
        this.tz = tz;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Stores all three values before parsing, because setupCurrentTimeIndicator reads date and tz
     * from the fields, not from these arguments.
     */
    public void initWithTime(String hour, String date, TimeZone tz) {
        setTz(tz);
        setDate(date);
        setHour(hour);
        markerTime = Calendar.getInstance();

        // The date (yyyy-MM-dd) and the hour, such as "3 PM", are joined with one space and parsed
        // with the pattern "yyyy-MM-dd h a" in tz.
        markerTime.setTime(DateUtility.stringToDate("yyyy-MM-dd h a", String.format("%s %s", date, hour), tz));

        update(Calendar.getInstance());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicator = findViewById(R.id.cc_my_schedule_card_current_time_indicator);
    }

    public void update(Calendar now) {
        setupCurrentTimeIndicator(now);
    }

    /**
     * When date is not today in tz, the indicator's visibility is left as it was.
     */
    void setupCurrentTimeIndicator(Calendar now) {
        /* Setup synchronously */
        if (DateUtility.isToday(date, tz)) {
            if (DateUtility.isCurrentHour(markerTime)) {
                // The indicator is shown only when the interval computed from now equals
                // INTERVAL_00.
                boolean shouldShow = DateUtility.getTimeInterval(now)== ScheduleItem.TimeInterval.INTERVAL_00;
                indicator.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }
}
