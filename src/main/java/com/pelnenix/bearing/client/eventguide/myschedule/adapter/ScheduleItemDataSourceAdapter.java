/*
 * Binds an hourly schedule model to list rows built from SummaryScheduleItemView, each showing the
 * schedule items grouped under one section header for the model's current query. Times in the rows
 * use a time zone fixed when the adapter is built. SectionIndexer answers come from sectionsList
 * and sectionToItemMap, with sections keyed by an item name's first letter. Detaching the adapter
 * sends a local broadcast so listeners can react to the schedule screen closing.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class ScheduleItemDataSourceAdapter extends ADataSourceAdapter implements SectionIndexer {
    private static final Object TAG = ScheduleItemDataSourceAdapter.class.getSimpleName();

    /**
     * Fixed at construction and applied only when a row view is first created, so recycled rows
     * keep the same zone.
     */
    private final TimeZone tz;

    /**
     * Maps a section name to its list position. Every name in sectionsList needs a key here, or
     * getPositionForSection fails when it unboxes a null.
     */
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
    ArrayList<String> sectionsList = new ArrayList<String>();

    /**
     * Uses the event's time zone, or the default time zone if no event is given.
     */
    public ScheduleItemDataSourceAdapter(Event event) {
        super();
        this.tz = (event != null)? TimeZone.getTimeZone(event.getTimeZone()) : TimeZone.getDefault();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parentView) {
        // The model must be an HourlyScheduleItemModel; any other model type makes this cast
        // throw.
        final HourlyScheduleItemModel model = (HourlyScheduleItemModel) this.getModel();
        final ListItem<ScheduleItem> item = model.getItem(position);
        final String query = model.getQuery();
        final String sectionHeader = item.getSectionHeader();
        SummaryScheduleItemView summaryScheduleItemView;

        // The time zone is set only on new views, because recycled views already carry the
        // adapter's one zone.
        if (convertView == null) {
            summaryScheduleItemView = new SummaryScheduleItemView(parentView.getContext());
            summaryScheduleItemView.setTimeZone(tz);
            convertView = summaryScheduleItemView;
        } else {
            summaryScheduleItemView = (SummaryScheduleItemView) convertView;
        }

        // Rebinds on every call, recycled or not, with the group that matches this row's query and
        // header.
        summaryScheduleItemView.setupView(query, sectionHeader, model.getGroupedScheduleItems(query, sectionHeader));

        return convertView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // LocalBroadcastManager delivers this only to receivers registered in the same process
        // under this exact action string.
        Intent intent = new Intent("com.pelnenix.schedule.leaving");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    @Override
    public Object[] getSections() {
        return sectionsList.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        String sectionName = sectionsList.get(sectionIndex);
        return sectionToItemMap.get(sectionName);
    }

    /**
     * Finds the section from the first character of the item's name. For example, a name of
     * "Keynote" gives "K", and if sectionsList is ["A", "K"] the result is 1. A null or empty name
     * gives 0, and a letter not in the list gives -1 from indexOf.
     */
    @Override
    public int getSectionForPosition(int position) {
        ScheduleItem item = ((ListItem<ScheduleItem>) getModel().getItem(position)).getItem();
        String itemName = item.getName();
        int index = 0;
        if (itemName != null && itemName.length() > 0) {
            String firstLetterOfName = itemName.substring(0, 1);
            index = sectionsList.indexOf(firstLetterOfName);
        }

        return index;
    }

    /**
     * With getViewTypeCount returning 2, section headers get type 1 and every other row gets type
     * 0.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        ListItem item = (ListItem) getModel().getItem(position);

        // Section headers take the last type, getViewTypeCount() - 1, and other rows the one before.
        if (item.getListItemType() == ListItem.ListItemType.SECTION_HEADER) {
            viewType = getViewTypeCount() - 1;
        } else {
            viewType = getViewTypeCount() - 2;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
