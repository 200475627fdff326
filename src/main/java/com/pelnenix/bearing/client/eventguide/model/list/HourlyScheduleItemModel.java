package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One day of the user's schedule, an hour a row: each row is titled with its hour (e.g. "9 AM")
 * and holds the items starting in that hour, grouped by the quarter of the hour they start in.
 * The query is the day, "yyyy-MM-dd". Times are the event's.
 */
public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements Parcelable {
    /** Guards expandedScheduleItems. */
    public static final Object lock = new Object();
    /** The items whose cards the user expanded; kept across reloads of the day. */
    public static final Set<ScheduleItem> expandedScheduleItems = new HashSet<ScheduleItem>();

    private String query;
    private final List<ListItem<ScheduleItem>> rows = new ArrayList<ListItem<ScheduleItem>>();
    /**
     * LinkedHashMap keeps the hours in the order they are first met, which follows the items'
     * start order, as the rows do.
     */
    private final Map<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>> hours =
            new LinkedHashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();

    public HourlyScheduleItemModel() {
    }

    /**
     * Only the day is kept in a parcel, not the rows or the state: a restored model needs a
     * reload, which reads the day's items again.
     */
    private HourlyScheduleItemModel(Parcel in) {
        query = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
    }

    public static final Parcelable.Creator<HourlyScheduleItemModel> CREATOR = new Parcelable.Creator<HourlyScheduleItemModel>() {
        @Override
        public HourlyScheduleItemModel createFromParcel(Parcel in) {
            return new HourlyScheduleItemModel(in);
        }

        @Override
        public HourlyScheduleItemModel[] newArray(int size) {
            return new HourlyScheduleItemModel[size];
        }
    };

    public String getQuery() {
        return query;
    }

    /** The day to show, "yyyy-MM-dd". */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ListItem<ScheduleItem> getItem(int index) {
        return rows.get(index);
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        didStartLoad();
        // Replaces the rows and hours with those of the query's day.
        group(new MyScheduleHandler().getMySchedule(query));
        didFinishLoad();
    }

    /** Loads the day again (after the schedule changed). */
    public void refreshData() {
        loadWithMore(false);
    }

    /** The items of the hour, by quarter; empty for another day or an hour without items. */
    public Map<ScheduleItem.TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String date, String hourTitle) {
        Map<ScheduleItem.TimeInterval, List<ScheduleItem>> hour = hours.get(hourTitle);
        // A date other than the loaded day gives an empty map, so the hours of one day are never
        // shown under another.
        if (hour == null || date == null || !date.equals(query)) {
            return Collections.emptyMap();
        }
        // The next load builds new maps. A map already returned keeps the old items.
        return hour;
    }

    /** Makes the rows of the items (in start order): a row per hour that has items. */
    void group(List<ScheduleItem> items) {
        // Both are cleared together so that the rows and the hours always describe the same load.
        rows.clear();
        hours.clear();
        // The title depends on the device locale. Callers of getGroupedScheduleItems must pass a
        // title made the same way, because it is the key.
        SimpleDateFormat hourFormat = new SimpleDateFormat("h a", Locale.getDefault());
        // The formatter and the calendar below both use the event's zone. An item's hour title and
        // its quarter therefore agree, and neither follows the device's zone.
        hourFormat.setTimeZone(Event.getSelectedEventTimeZone());
        for (ScheduleItem item : items) {
            // Items without a start time are left out of every row.
            if (item.getStartDatetime() == null) {
                continue;
            }
            Calendar start = Calendar.getInstance(Event.getSelectedEventTimeZone());
            start.setTime(item.getStartDatetime());
            String hourTitle = hourFormat.format(item.getStartDatetime());
            Map<ScheduleItem.TimeInterval, List<ScheduleItem>> hour = hours.get(hourTitle);
            if (hour == null) {
                // EnumMap keeps the quarters in the enum's order, whatever order the items arrive
                // in.
                hour = new EnumMap<ScheduleItem.TimeInterval, List<ScheduleItem>>(ScheduleItem.TimeInterval.class);
                hours.put(hourTitle, hour);
                // One row per hour, made when the hour is first met and carrying that hour's first
                // item. Its header is the key into hours.
                rows.add(new ListItem<ScheduleItem>(ListItem.ListItemType.ITEM, hourTitle, item));
            }
            ScheduleItem.TimeInterval interval = DateUtility.getTimeInterval(start);
            List<ScheduleItem> quarter = hour.get(interval);
            if (quarter == null) {
                quarter = new ArrayList<ScheduleItem>();
                hour.put(interval, quarter);
            }
            quarter.add(item);
        }
    }
}
