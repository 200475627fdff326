package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.databinding.ObservableList;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleListItemViewHolder;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.databinding.ObservableListRecyclerAdapterOnChangedListener;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for the schedule list; it tracks an observable list of item view models and derives
 * header placement from each item's parsed start date, so the list is expected to be sorted by
 * start time.
 */
public class ScheduleListRecyclerAdapter extends RecyclerView.Adapter<ScheduleListItemViewHolder> {
    private boolean scheduleAddEnabled = true;
    private boolean sessionCapacityIntegrationEnabled = false;
    private int headerDisplayMode = 0;
    private ObservableList<ScheduleListItemViewModel> items;
    private final SimpleDateFormat startEndTimePattern;
    private final String multiDayPattern;
    private final SimpleDateFormat eventDateParser;
    private final TimeZone timeZone;
    private final ObservableListRecyclerAdapterOnChangedListener<ScheduleListItemViewModel> onListChangedListener;
    private OnToggleListener onToggleListener;

    public ScheduleListRecyclerAdapter(TimeZone timeZone, SimpleDateFormat startEndTimePattern) {
        this.startEndTimePattern = startEndTimePattern;
        multiDayPattern = getMultiDayPattern();
        // Start dates in the view models are strings in this exact layout; parsing them in the
        // schedule's time zone keeps day boundaries and header grouping in that zone rather than
        // the device's.
        eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        eventDateParser.setTimeZone(timeZone);
        this.timeZone = timeZone;
        // The listener is created once and reused so that setItems and onDetachedFromRecyclerView
        // can remove the same callback instance they added.
        onListChangedListener = new ObservableListRecyclerAdapterOnChangedListener<>(this);
    }

    /**
     * Set the header display mode
     *
     * @param headerDisplayMode - 0 to group items by day with a date header,
     *                          1 to group items by their exact start time
     */
    public void setHeaderDisplayMode(int headerDisplayMode) {
        this.headerDisplayMode = headerDisplayMode;
    }

    private String getMultiDayPattern() {
        // Locale-aware month-and-day pattern, computed once and handed to every view holder for
        // multi-day items.
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
    }

    public void setScheduleAddEnabled(boolean enabled) {
        // Rebinding is skipped when the value is unchanged, because notifyDataSetChanged rebinds
        // every visible row.
        if (scheduleAddEnabled != enabled) {
            scheduleAddEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Set whether the session capacity status is taken into account when binding items.
     *
     * @param enabled - true to enable session capacity integration, false otherwise
     */
    public void setSessionCapacityIntegrationEnabled(boolean enabled) {
        if (sessionCapacityIntegrationEnabled != enabled) {
            sessionCapacityIntegrationEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Set the callback to be invoked when the schedule toggle-button is pressed.
     */
    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    @Override
    public ScheduleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.schedule_list_item, parent, false);
        return new ScheduleListItemViewHolder(view, multiDayPattern, onToggleListener);
    }

    @Override
    public void onBindViewHolder(ScheduleListItemViewHolder holder, int position) {
        final ScheduleListItemViewModel model = items.get(position);

        // Whether the toggle is usable depends on both the global add switch and the item's
        // capacity status for the current user.
        holder.bindItem(Session.isSchedulingEnabled(scheduleAddEnabled,
                        model.getCapacityStatus(sessionCapacityIntegrationEnabled, User.getInstance())),
                model,
                eventDateParser,
                startEndTimePattern,
                sessionCapacityIntegrationEnabled,
                User.getInstance());

        // A new formatter is built on every bind because SimpleDateFormat is mutable; it is given
        // the schedule's time zone so the header day matches the grouping test.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
        dateFormatter.setTimeZone(timeZone);

        Calendar itemDate = getStartDate(position);
        String dateHeaderText = "";
        int headerGroup;

        // Header group values: 0 is a new day with date text, 1 is a new start time with no text,
        // 2 means no header.
        if (shouldShowHeaderForPosition(position)) {
            headerGroup = 1;
            if (headerDisplayMode == 0) {
                // Add date header
                dateHeaderText = itemDate != null ? dateFormatter.format(itemDate.getTime()) : "";
                headerGroup = 0;
            }
        } else {
            headerGroup = 2;
        }

        // A start date that could not be parsed never shows header text, even when a header slot
        // is shown.
        if (itemDate == null) {//just in case we can't find the date, don't show it at all.
            dateHeaderText = "";
        }

        holder.setupHeader(headerGroup, dateHeaderText);
    }

    /**
     * Determine whether the adapter should display the header at the given position
     *
     * @param position - The position of the item that will be used to gather extra information to
     *                 determine if a header should be shown
     * @return true if the header should show, false otherwise
     */
    private boolean shouldShowHeaderForPosition(int position) {
        final Calendar itemDate;
        final boolean isNewHeaderGroup;

        // In mode 1 the first item never gets a header
        if (position == 0 && headerDisplayMode == 1) {
            return false;
        }

        Calendar prevItemDate = null;
        if (position != 0) { //there is a previous record
            prevItemDate = getStartDate(position - 1);
        }
        itemDate = getStartDate(position);

        if (headerDisplayMode != 0) { //compare the exact start time with the previous item
            // A null current date never starts a time group; when the previous date is null,
            // a parsed current date starts a new group.
            isNewHeaderGroup = (itemDate != null && (prevItemDate == null || itemDate.compareTo(prevItemDate) != 0));
        } else { //The header will be the day of the session.
            isNewHeaderGroup = !DateUtility.isSameDay(prevItemDate, itemDate);  //check to see if we have a new day
        }

        return isNewHeaderGroup;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (items != null) {
            items.removeOnListChangedCallback(onListChangedListener);
            items.addOnListChangedCallback(onListChangedListener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // important to do this so leaks are not caused
        if (items != null) {
            items.removeOnListChangedCallback(onListChangedListener);
        }
    }

    /**
     * Returns null for a null list or any out-of-range position, including negative ones, so
     * callers can probe neighbours without bounds checks.
     */
    private ScheduleListItemViewModel getListItemAtPosition(int position) {
        final ScheduleListItemViewModel listItem;
        if (items != null && position >= 0 && items.size() > position) {
            listItem = items.get(position);
        } else {
            listItem = null;
        }
        return listItem;
    }

    /**
     * Sets the internal list of items to display on the list and refreshes the list.
     *
     * @param observable - The list of items to display in the agenda; may be null or empty.
     */
    public void setItems(ObservableList<ScheduleListItemViewModel> observable) {
        // The callback is moved only when the list instance changes, so the same list never gets
        // the callback registered twice.
        if (items != observable) {
            if (items != null) {
                items.removeOnListChangedCallback(onListChangedListener);
            }
            items = observable;
            if (items != null) {
                items.addOnListChangedCallback(onListChangedListener);
            }
        }
        // refresh even if it is the same list
        notifyDataSetChanged();
    }

    /**
     * Get the position of the first entry that has matching oid, searching from the entry
     * closest to the given day.
     *
     * @param oid - The oid of the activity that was changed.
     * @param day - the start date of the activity
     * @return the position of the activity to scroll to, or 0 if none matches.
     */
    public int getPositionByOidAndStartDate(String oid, Calendar day) {
        // Falls back to 0 when no item matches, so the caller scrolls to the top instead of
        // failing.
        int position = 0;
        // If the closest position is -1 the loop still starts there; getListItemAtPosition returns
        // null for it, so the search simply begins at 0.
        int closestPositionToDate = getClosestPositionToDate(day);
        for (int i = closestPositionToDate; i < getItemCount(); i++) {
            ScheduleListItemViewModel listItem = getListItemAtPosition(i);
            // The search runs forward only, so a match placed before the closest position is never
            // found.
            if (listItem != null && oid.equals(listItem.oid)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Return the position of the closest entry to date (can match exactly)
     *
     * @param date - the date to search for
     * @return the position of the closest entry, or -1 if none could be found
     */
    public int getClosestPositionToDate(final Calendar date) {
        // Binary search over start dates, which assumes the list is sorted ascending. Ties between
        // the two neighbours go to the later entry, and an exact match is moved back to the first
        // item sharing that time. Example: items at 9:00 and 10:00 with a target of 9:30 have
        // equal distances, so the 10:00 index is returned.
        int startIndex = 0;
        int endIndex = getItemCount() - 1;
        int beforeIndex = 0;
        int afterIndex = 0;
        Calendar beforeDate = null;
        Calendar afterDate = null;
        while (true) {
            if (startIndex > endIndex) {
                //there is no match
                beforeIndex = 0;
                beforeDate = null;
                afterDate = null;
                break;
            }
            //everything from startIndex on is after the date
            afterDate = getStartDate(startIndex);
            // Every item from startIndex on is after the target, so the answer lies between
            // startIndex-1 and startIndex.
            if (afterDate == null || afterDate.after(date)) {
                beforeDate = null;
                if (startIndex > 0) {
                    beforeIndex = startIndex - 1;
                    beforeDate = getStartDate(beforeIndex);
                } else { //nothing before so we are first.
                    beforeIndex = 0;
                }
                afterIndex = startIndex;
                break;
            }
            //everything up to endIndex is before the date
            Calendar endDate = getStartDate(endIndex);
            // Every item up to endIndex is before the target, so the answer lies between endIndex
            // and the next item, if there is one.
            if (endDate != null && endDate.before(date)) {
                afterDate = null;
                if (endIndex < (getItemCount() - 1)) { //check to see if we are not the last item
                    afterIndex = endIndex + 1;
                    afterDate = getStartDate(afterIndex);
                }
                beforeDate = endDate;
                beforeIndex = endIndex;
                break;
            }

            // The unsigned shift keeps the midpoint non-negative even if the sum overflows int.
            int midIndex = (startIndex + endIndex) >>> 1;
            Calendar midDate = getStartDate(midIndex);
            if (midDate == null || midDate.after(date)) {
                //in the first half
                endIndex = midIndex - 1;
            } else if (midDate.before(date)) {
                //in the second half
                startIndex = midIndex + 1;
            } else {
                //exact match so we are done.
                beforeDate = getStartDate(midIndex);
                beforeIndex = midIndex;
                afterDate = null;
                break;
            }
        }
        // Walks back over items with the same start time so that the first of several sessions at
        // one time is chosen.
        if (beforeDate != null) { //move back to the first entry with the same date.
            for (int i = beforeIndex - 1; i >= 0; i--) {
                Calendar previousDate = getStartDate(i);
                if (previousDate != null && previousDate.compareTo(beforeDate) == 0) {
                    beforeIndex = i;
                } else {
                    // no more in the list so we are done
                    break;
                }
            }
        }
        if (beforeDate == null && afterDate == null) {
            return -1;
        }
        // The later neighbour wins when it is at least as close as the earlier one.
        if (beforeDate == null || (afterDate != null
                && (date.getTimeInMillis() - beforeDate.getTimeInMillis()) >= (afterDate.getTimeInMillis() - date.getTimeInMillis()))) {
            return afterIndex;
        }
        return beforeIndex;
    }

    /**
     * Get the start date of the entry in the database based on the list view position.
     * @param position - the position in the list view
     * @return - the start date of the event
     */
    public Calendar getStartDate(int position) {
        Calendar startDate = null;
        final ScheduleListItemViewModel listItem = getListItemAtPosition(position);
        if (listItem != null) {
            startDate = DateUtility.parseDate(listItem.startDateTime, eventDateParser);
        }
        return startDate;
    }

    /**
     * interface used to determine the changes to the toggle button.
     */
    public interface OnToggleListener {

        /**
         * called when there is a change to the toggle button
         *
         * @param position  - The position of the item being changed
         * @param itemOid   - the oid of the item being changed
         * @param enable    - whether the item should be enabled
         */
        void onChange(int position, String itemOid, boolean enable, boolean enableTap);
    }
}
