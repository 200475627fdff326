package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows a day of the schedule with a header row (e.g. "9 AM") above the first row of each
 * section; the schedule rows are {@link ListItem}s and a row's section is its section header.
 * Header rows of the hour layout ({@link ScheduleItemHeaderLayout}) mark the current time when
 * the day is today, in the event's time zone.
 */
public class ScheduleSectionedListDataSourceAdapter extends SectionedListDataSourceAdapter {
    private final HourlyScheduleItemModel model;
    private final TimeZone timeZone;
    /** For each list row, the wrapped adapter's position, or -1 for a header row. */
    private final List<Integer> adapterPositions = new ArrayList<Integer>();
    /** For each list row, the header text, or null for an item row. */
    private final List<String> headers = new ArrayList<String>();

    /**
     * @param model the schedule day the adapter shows; its query is the day, "yyyy-MM-dd"
     * @param event gives the time zone; without one the device's is used
     */
    public ScheduleSectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, HourlyScheduleItemModel model,
                                                  int headerLayout, int headerTextId, Event event) {
        // A null sectioned model: here the headers come from buildSections, not from a model, and
        // the wrapped adapter keeps the model it already has.
        super(context, adapter, null, headerLayout, headerTextId);
        this.model = model;
        // An id that TimeZone does not recognise gives GMT.
        this.timeZone = (event != null) ? TimeZone.getTimeZone(event.getTimeZone()) : TimeZone.getDefault();
        // Built once now so that getCount and the positions are right before any change arrives.
        buildSections();
        // The rows are rebuilt before the list is told, so getCount and the positions match the
        // wrapped adapter's new data. This notifies whatever the notify flag of the superclass is
        // set to.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                buildSections();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                buildSections();
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * A model row of type SECTION_HEADER is shown as a header itself; any other row gets a header
     * before it when its section differs from the row above.
     */
    private void buildSections() {
        adapterPositions.clear();
        headers.clear();
        String section = null;
        int count = getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            Object item = getAdapter().getItem(i);
            if (!(item instanceof ListItem)) {
                // A row that is not a ListItem gets no header, and continue leaves the current
                // section unchanged for the next row.
                addRow(i, null);
                continue;
            }
            ListItem<?> row = (ListItem<?>) item;
            String rowSection = row.getSectionHeader();
            if (row.getListItemType() == ListItem.ListItemType.SECTION_HEADER) {
                // Empty text rather than null, since null marks an item row. A header row taken
                // from the model keeps no adapter position (-1).
                addRow(-1, rowSection != null ? rowSection : "");
            } else {
                // For example, rows A and B in "9 AM" and C in "10 AM" become "9 AM", A, B, "10
                // AM", C. A row with a null section gets no header, and the row after it starts a
                // new header.
                if (rowSection != null && !rowSection.equals(section)) {
                    addRow(-1, rowSection);
                }
                addRow(i, null);
            }
            section = rowSection;
        }
    }

    private void addRow(int adapterPosition, String header) {
        adapterPositions.add(adapterPosition);
        headers.add(header);
    }

    @Override
    public int getCount() {
        // Counts the inserted header rows too, so it can exceed the wrapped adapter's count.
        return headers.size();
    }

    @Override
    protected String getHeaderForPosition(int position) {
        return headers.get(position);
    }

    @Override
    protected int getAdapterPosition(int position) {
        return adapterPositions.get(position);
    }

    @Override
    protected View getHeaderView(int position, String header, View convertView, ViewGroup parent) {
        View view = super.getHeaderView(position, header, convertView, parent);
        if (view instanceof ScheduleItemHeaderLayout) {
            ScheduleItemHeaderLayout hourHeader = (ScheduleItemHeaderLayout) view;
            String date = model != null ? model.getQuery() : null;
            if (date != null) {
                // The query is the day as "yyyy-MM-dd"; only with it can the header mark the
                // current time.
                hourHeader.initWithTime(header, date, timeZone);
            } else {
                // without a day there is no current time to mark
                hourHeader.setHour(header);
                // Cleared explicitly so that a recycled header keeps no earlier day.
                hourHeader.setDate(null);
                hourHeader.setTz(timeZone);
            }
        }
        return view;
    }
}
