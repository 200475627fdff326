/*
 * Builds a ScheduleFilter from the "filterQueryString" argument and lists four categories, each
 * row showing the category's name and its current choice. Tapping bookmarked toggles that filter
 * and redraws; the other categories go to ScheduleFilterActivity along with the filter. The same
 * filter object is passed to applySelectedFilter. onStart fills in display names and redraws, so
 * the rows are current each time the page becomes visible.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.util.Arrays;
import java.util.List;

/**
 * The first page of the schedule filter: the kinds of filter (bookmarked sessions, speakers,
 * tracks, tags), each with what is chosen in it. Bookmarked is switched on and off in place; the
 * others open their list of items.
 */
public class ScheduleFilterCategoryFragment extends Fragment {

    /**
     * Row order: the click handler indexes this same list by position, so rows and categories stay
     * matched.
     */
    private static final List<String> CATEGORIES = Arrays.asList(
            ScheduleFilter.FILTER_BOOKMARK, ScheduleFilter.FILTER_SPEAKER,
            ScheduleFilter.FILTER_TRACK, ScheduleFilter.FILTER_TAG);

    private ScheduleFilter scheduleFilter;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getArguments() != null ? getArguments().getString("filterQueryString") : null;
        scheduleFilter = new ScheduleFilter(TextUtils.isEmpty(query) ? "nx://activities" : query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_filter_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.schedule_filter_list);
        // The base adapter puts the category key into text1; getView then overwrites both lines.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, CATEGORIES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String category = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(scheduleFilter.getCategoryName(getContext(), category));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getChoice(category));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                String category = CATEGORIES.get(position);
                // Bookmarked has no item list of its own: it is toggled here, and
                // notifyDataSetChanged redraws its second line.
                if (ScheduleFilter.FILTER_BOOKMARK.equals(category)) {
                    if (scheduleFilter.hasFilter(category)) {
                        scheduleFilter.removeBookmarkedFilter();
                    } else {
                        scheduleFilter.addBookmarkedFilter();
                    }
                    adapter.notifyDataSetChanged();
                } else if (getActivity() instanceof ScheduleFilterActivity) {
                    ((ScheduleFilterActivity) getActivity()).launchFilterItemFragment(category, scheduleFilter);
                }
            }
        });
        view.findViewById(R.id.schedule_filter_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only changes the filter and the rows; nothing is applied until the apply button.
                scheduleFilter.clearAllFilter();
                adapter.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.schedule_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside ScheduleFilterActivity the apply button does nothing.
                if (getActivity() instanceof ScheduleFilterActivity) {
                    ((ScheduleFilterActivity) getActivity()).applySelectedFilter(scheduleFilter);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.schedule_schedule_filter_button);
        // The filter carries only oids; their names are read from the event's data.
        scheduleFilter.fillDisplayName();
        // Redraws after fillDisplayName so the second lines show the names just filled in.
        adapter.notifyDataSetChanged();
    }

    /**
     * Bookmarked shows "bookmarked" or "any"; the others show their display names, or "any" when
     * those are null or empty.
     */
    private String getChoice(String category) {
        if (ScheduleFilter.FILTER_BOOKMARK.equals(category)) {
            return scheduleFilter.hasFilter(category) ? getString(R.string.schedule_filter_bookmarked) : getString(R.string.schedule_filter_any);
        }
        String names = scheduleFilter.getDisplayNameByFilterKey(category);
        return TextUtils.isEmpty(names) ? getString(R.string.schedule_filter_any) : names;
    }
}
