/*
 * Shows a paged grid of launch buttons and a search action in the toolbar, and opens a full-text
 * search fragment when a query is submitted. The query text and the expanded flag live in one
 * SearchParcel. It is restored in onCreate, updated by the search view's callbacks, and written
 * back to the saved state. When the host is a BaseToolbarActivity, the fragment registers itself
 * as the expand/collapse delegate between onStart and onStop. Otherwise it attaches its own expand
 * listener to the menu item.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.LaunchAreaPageIndicator;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class TabletSplashFragment extends FullScreenImageFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    /**
     * Created lazily by getSearchParcel, so it can stay null until first use. Code outside
     * onCreate reads it through that getter.
     */
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here, before the menu is built, so onCreateOptionsMenu can put back the
            // saved query and expanded state.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Without this flag the fragment never receives onCreateOptionsMenu, so no search item
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_view_launch_area, container, false);
        // One launch button per viewable launch item; the pages' indicator follows the paging.
        ViewGroup buttonArea = (ViewGroup) view.findViewById(R.id.cc_event_guide_launcher_button_area);
        LaunchButtonDataSource launchButtonDataSource = new LaunchButtonDataSource();
        // The data source returns untyped items, so each one is cast to LaunchItem before it is
        // inflated into the button area.
        for (Object launchItem : launchButtonDataSource.getLaunchItems()) {
            buttonArea.addView(launchButtonDataSource.inflateItem((LaunchItem) launchItem, buttonArea));
        }
        ((LaunchAreaPaginationView) view.findViewById(R.id.launch_area_pagination))
                .setDelegate((LaunchAreaPageIndicator) view.findViewById(R.id.launch_area_page_indicator));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to the started state, and onStop removes it, so the activity only
        // reports expand and collapse events to a started fragment.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // getString and the fragment manager calls below need a host activity, so a detached
        // fragment skips building the menu.
        if (getActivity() == null) {
            return;
        }
        inflater.inflate(R.menu.map_fragment, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // The text and flag are read before the post so the deferred runnable applies the values
        // as they were when the menu was built.
        final String ongoingSearch = getSearchParcel().getOngoingSearch().toString();
        final boolean isSearchViewExpanded = getSearchParcel().isSearchExpanded();

        // Deferred to the view's message queue so it runs after the expand below has been applied.
        // Passing false to setQuery restores the text without submitting it.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.setQuery(ongoingSearch, false);
                if (!isSearchViewExpanded) {
                    // If for whatever reason the activity considers the search view expanded, collapse its action view
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        if (((AViewController) activity).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(item);
                        }
                    }
                }
            }
        });
        // Reopens a search that was expanded before recreation. setIconified(false) shows the text
        // field rather than just the icon.
        if (getSearchParcel().isSearchExpanded()) {
            item.expandActionView();
            searchView.setIconified(false);
        }
        searchView.setQueryHint(getString(R.string.universal_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent searchIntent = new Intent();
                searchIntent.putExtra("query", query);
                String query_string = searchIntent.getStringExtra("query");
                Bundle bundle = searchIntent.getBundleExtra("app_data");

                // With no app data bundle, the search runs in-app: an existing search fragment
                // under the centerFragment tag is reused, otherwise a new one is seeded with the
                // current query.
                if (bundle == null) {
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("centerFragment");

                    FullTextSearchFragment searchFragment = null;
                    if (fragment != null && fragment instanceof FullTextSearchFragment) {
                        searchFragment = (FullTextSearchFragment) fragment;
                    }
                    else {
                        searchFragment = new FullTextSearchFragment();
                        searchFragment.setSearchQuery(getSearchParcel().getOngoingSearch());
                    }

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Replacing when a centerFragment already exists keeps one fragment under that
                    // tag in the container. Add is used only when none is present.
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("centerFragment") != null) {
                        transaction.replace(R.id.container, searchFragment, "centerFragment");
                    } else {
                        transaction.add(R.id.container, searchFragment, "centerFragment");
                    }
                    // Adding to the back stack lets Back return from the search results to the
                    // previous screen.
                    transaction.addToBackStack("nx://fullTextSearch");
                    transaction.commit();
                }
                else {
                    String dataSource = bundle.getString("source");
                    CompassUriBuilder uriBuilder = new CompassUriBuilder();
                    uriBuilder.encodedPath(dataSource);
                    uriBuilder.appendQueryParameter("search", query_string);
                    Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), uriBuilder.toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                // Collapsing the item and clearing focus after submit closes the search field and
                // its input.
                item.collapseActionView();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke is stored, so the text survives recreation and seeds a new
                // search fragment on submit.
                getSearchParcel().setOngoingSearch(query);
                return true;
            }
        });
        // A BaseToolbarActivity already calls the delegate methods registered in onStart, so this
        // listener is attached only for other hosts.
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    onCollapseSearchView();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    onExpandSearchView(item);
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        searchParcel = getSearchParcel();
        // The expanded flag is taken from the activity at save time, not from the parcel's last
        // value. This requires the host to be an AViewController.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Collapsing clears the stored query as well as the flag, so a re-created menu starts with
        // an empty search field.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }
}
