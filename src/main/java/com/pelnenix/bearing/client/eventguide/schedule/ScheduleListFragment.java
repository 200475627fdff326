/*
 * Shows the day-by-day schedule list on top of MultiDaysScheduleListFragment, with a toolbar
 * search field and a filter button. The filter button opens ScheduleFilterActivity with the
 * current filter as a query string and takes the returned string back as the new filter. Each load
 * passes the current filter and the submitted search text to the superclass, then refreshes the
 * filter banner. The banner resolves display names on a background thread and offers a clear
 * button. Search state lives in a SearchParcel that is saved and restored across recreation.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class ScheduleListFragment extends MultiDaysScheduleListFragment implements BaseToolbarActivity.ExpandSearchDelegate{
    /**
     * Identifies the filter activity's result in onActivityResult.
     */
    private static final int SCHEDULE_FILTER_REQUEST_CODE = 99;

    private SearchParcel searchParcel;

    public ScheduleListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //indicate that a fragment has provided menu items to add to the action bar
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the search text and expanded state, so onCreateOptionsMenu can reopen the
            // search field as it was.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        updateFilterBanner();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for expand and collapse callbacks, which arrive in onExpandSearchView and
        // onCollapseSearchView.
        if(getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == SCHEDULE_FILTER_REQUEST_CODE) {
            // Replaces the whole filter with one parsed from the returned string; a cancelled
            // result leaves the old filter in place.
            scheduleFilter = new ScheduleFilter(data.getStringExtra("filterQueryString"));
            logEventPageViewedMetrics();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_list_fragment, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // Text still being typed wins over the last submitted query when the expanded field is
        // restored.
        String lastSearch = getSearchParcel().getOngoingSearch().toString();
        if(TextUtils.isEmpty(lastSearch)){
            lastSearch = getSearchParcel().getSubmittedSearch().toString();
        }

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            if(Event.isNAXEventSelected()) {
                // Hides the bottom navigation while the search field has focus and shows it again
                // when focus leaves.
                searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                    if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
                        ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(!hasFocus);
                    }
                });
            }

            if(getSearchParcel().isSearchExpanded()) {
                searchMenuItem.expandActionView();
                searchView.setIconified(false);
                searchView.setQuery(lastSearch, false);
                searchView.clearFocus();
            }
            else {
                searchMenuItem.collapseActionView();
            }

            searchView.setQueryHint(getString(R.string.universal_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Only a submitted query reloads the list. Returning true marks the submit as
                    // handled by this listener.
                    getSearchParcel().setSubmittedSearch(query);
                    getRecyclerView().scrollToPosition(0);
                    loadList();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing is only recorded, so it survives recreation, and does not trigger a
                    // reload.
                    getSearchParcel().setOngoingSearch(newText);
                    return true;
                }
            });
        }

        MenuItem menuItem = menu.findItem(R.id.action_filter);
        TextView filterTextView = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), getResources().getColor(R.color.nav_bar_text), android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent scheduleFilterActivityIntent = new Intent(getActivity(), ScheduleFilterActivity.class);

                // The filter activity receives the current filter only as a query string. Its
                // answer comes back in onActivityResult under SCHEDULE_FILTER_REQUEST_CODE.
                scheduleFilterActivityIntent.putExtra("filterQueryString",
                        scheduleFilter.getFilterQueryString());

                startActivityForResult(scheduleFilterActivityIntent, SCHEDULE_FILTER_REQUEST_CODE);
            }
        });
        filterTextView.setText(R.string.schedule_schedule_filter_button);
        menuItem.setActionView(filterTextView);

        super.onCreateOptionsMenu(menu, inflater);
    }

	SearchParcel getSearchParcel() {
		// Created lazily because a first start has no saved parcel, so callers always get a
		// non-null parcel.
		if(searchParcel == null) {
			searchParcel = new SearchParcel();
		}

		return searchParcel;
	}

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event event){
        return null;
    }

    @Override
    protected Uri getSpinnerContentUri(Event event) {
        return EventContentProvider.buildListUri(event, "schedule_dates").build();
    }

    @Override
    protected int getListEmptyViewMode(){
        // A non-empty submitted search switches the empty view to mode 2; otherwise the superclass
        // decides.
        if (!TextUtils.isEmpty(getSearchParcel().getSubmittedSearch().toString())){
            return 2;
        }

        return super.getListEmptyViewMode();
    }

	protected void updateFilterBanner() {
        if (getView() == null) {
            return;
        }

		View filterBanner = getView().findViewById(R.id.filter_banner_container);
		// Hidden first, so a cleared or missing filter leaves no stale banner on screen.
		filterBanner.setVisibility(View.GONE);

		if (listViewModel == null || listViewModel.getScheduleFilter() == null || !listViewModel.getScheduleFilter().hasFilter()) {
			return;
		}

		new AsyncTask<ScheduleFilter, Void, String>() {

			@Override
			protected String doInBackground(ScheduleFilter... params) {
				// fillDisplayName looks up a record for each speaker, track and tag oid, so it
				// runs on the thread pool rather than the main thread. onPostExecute then sets the
				// text on the main thread.
				params[0].fillDisplayName();
				return params[0].getFilterBannerText(getActivity());
			}

			@Override
			protected void onPostExecute(String formattedFilterString) {
                setFilterBannerText(formattedFilterString);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listViewModel.getScheduleFilter());
	}

    final void setFilterBannerText(String formattedFilterString) {
        // The view may be gone by the time the background task finishes.
        if (getView() == null) {
            return;
        }

        View filterBanner = getView().findViewById(R.id.filter_banner_container);
        filterBanner.setVisibility(View.VISIBLE);
        TextView filterBannerText = (TextView) filterBanner.findViewById(R.id.filter_banner_text);
        filterBannerText.setText(getString(R.string.schedule_filter_banner, formattedFilterString));
        filterBanner.findViewById(R.id.filter_banner_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getView() == null) {
                    return;
                }

                getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);
                // Empties the filter in place and reloads; the reload calls updateFilterBanner
                // again.
                if (scheduleFilter != null) {
                    scheduleFilter.clearAllFilter();
                    loadList();
                }
            }
        });
    }

    @Override
    public void onExpandSearchView(MenuItem expandedMenuItem) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Clearing both texts before reloading returns the list to its unsearched state.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        getSearchParcel().setSearchExpanded(false);

        loadList();
    }

    private void loadList(){
        // Reloads the currently selected date, with the spinner reloaded too.
        loadList(listViewModel.getSelectedDate(), true);
    }

    @Override
	protected boolean loadList(String date, boolean loadSpinner){
		// Supplies the current filter and submitted search for calls that pass only a date.
		return loadList(date, scheduleFilter, getSearchParcel().getSubmittedSearch().toString(), loadSpinner);
	}

	@Override
	protected boolean loadList(String dateKey, ScheduleFilter scheduleFilter, String query, boolean loadSpinner){
		// The banner is refreshed after every load, whether or not the load succeeded.
		boolean isLoadListSuccessful = super.loadList(dateKey, scheduleFilter, query, loadSpinner);
		updateFilterBanner();
		return isLoadListSuccessful;
	}
}
