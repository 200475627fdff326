/*
 * Shows one filter category's items (speakers, tracks or tags) as a multiple-choice list and keeps
 * a ScheduleFilter in step with the ticks. onCreate builds the filter from the "filterQueryString"
 * argument and reads the category, onCreateView wires the row clicks and the clear and apply
 * buttons, and onStart sets the title and starts loadItems. loadItems runs the category's SQL off
 * the main thread, refills the parallel oid and name lists, then ticks each row whose oid the
 * filter already holds. Apply hands the edited filter to ScheduleFilterActivity.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The second page of the schedule filter: the speakers, tracks or tags of the event, any of which
 * can be ticked. Back returns the edited filter to the first page.
 */
public class ScheduleFilterItemFragment extends Fragment {

    private ScheduleFilter scheduleFilter;
    private String filterCategory;
    private ListView list;
    /**
     * Parallel to names: list position i is oids.get(i) shown as names.get(i). Both are cleared
     * and refilled together in onPostExecute, and the click handlers read them by position.
     */
    private final List<String> oids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String query = args != null ? args.getString("filterQueryString") : null;
        scheduleFilter = new ScheduleFilter(TextUtils.isEmpty(query) ? "nx://activities" : query);
        filterCategory = args != null ? args.getString("filterCategory") : null;
    }

    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_filter_list, container, false);
        list = (ListView) view.findViewById(R.id.schedule_filter_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                String oid = oids.get(position);
                // By the time this listener runs, the ListView has already toggled the row, so
                // isItemChecked gives the new state. Ticked adds the oid with its display name;
                // unticked removes it only when the filter holds it.
                if (list.isItemChecked(position)) {
                    scheduleFilter.addFilter(filterCategory, oid, names.get(position));
                } else if (scheduleFilter.hasOidInFilter(filterCategory, oid)) {
                    scheduleFilter.removeFilter(filterCategory, oid);
                }
            }
        });
        view.findViewById(R.id.schedule_filter_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the oids listed on this page are removed, so filters in other categories
                // survive a clear.
                for (String oid : oids) {
                    if (scheduleFilter.hasOidInFilter(filterCategory, oid)) {
                        scheduleFilter.removeFilter(filterCategory, oid);
                    }
                }
                // The filter is emptied first, then the list's choices are cleared and its visible
                // rows redrawn so no tick remains on screen.
                list.clearChoices();
                list.invalidateViews();
            }
        });
        view.findViewById(R.id.schedule_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the host is another activity, apply does nothing and the edits stay in this
                // fragment.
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
        // This runs on every start, so each return to the page reloads the items and reticks them
        // from the current filter.
        getActivity().setTitle(scheduleFilter.getCategoryName(getActivity(), filterCategory));
        loadItems();
    }

    /**
     * Reads the category's items (ScheduleFilter.QUERY_MAP) in the background, then ticks the
     * chosen ones.
     */
    private void loadItems() {
        final String sql = ScheduleFilter.QUERY_MAP.get(filterCategory);
        // A category with no query in QUERY_MAP leaves the list empty.
        if (sql == null) {
            return;
        }
        new AsyncTask<Void, Void, List<ContentValues>>() {
            @Override
            protected List<ContentValues> doInBackground(Void... params) {
                // Runs on a pool thread, so the database read stays off the main thread.
                return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql);
            }

            @Override
            protected void onPostExecute(List<ContentValues> rows) {
                // The task can finish after the fragment has left its activity or before the list
                // exists; the rows are then dropped.
                if (getActivity() == null || list == null) {
                    return;
                }
                oids.clear();
                names.clear();
                for (ContentValues row : rows) {
                    oids.add(row.getAsString("oid"));
                    // Speaker rows get a name built from the firstName, lastName, name and suffix
                    // columns; every other category shows the "name" column as it is.
                    names.add(ScheduleFilter.FILTER_SPEAKER.equals(filterCategory)
                            ? new FullName(row.getAsString("firstName"), row.getAsString("lastName"),
                                    row.getAsString("name"), row.getAsString("suffix")).toString()
                            : row.getAsString("name"));
                }
                // The adapter shares the names list, and the ticks are set row by row after it,
                // from the filter, so what is shown matches the filter.
                list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; i < oids.size(); i++) {
                    list.setItemChecked(i, scheduleFilter.hasOidInFilter(filterCategory, oids.get(i)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
