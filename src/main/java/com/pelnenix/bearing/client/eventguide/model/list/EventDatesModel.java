package com.pelnenix.bearing.client.eventguide.model.list;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The days of an event, first to last (the start of each day in the event's time zone), one page
 * of the schedule per day.
 */
public class EventDatesModel extends Model<List<Date>> {
    private final Event event;
    private final List<Date> dates = new ArrayList<Date>();

    public EventDatesModel(Event event) {
        this.event = event;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int index) {
        return dates.get(index);
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        didStartLoad();
        dates.clear();
        // With no event or no end date the list stays empty, and the load still finishes.
        Date end = event != null ? event.getEndDate() : null;
        if (end != null) {
            Calendar day = event.getStartCalendar();
            // The end is inclusive. A start at midnight of day 1 and an end in the evening of day
            // 3 give three entries: days 1, 2 and 3.
            while (!day.getTime().after(end)) {
                dates.add(day.getTime());
                // This adds a calendar day, not 24 hours, so each entry keeps its time of day
                // across a daylight-saving change.
                day.add(Calendar.DATE, 1);
            }
        }
        didFinishLoad();
    }
}
