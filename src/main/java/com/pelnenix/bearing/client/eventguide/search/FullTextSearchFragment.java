/*
 * Shows full-text search results in a sectioned list and drives the search from the toolbar's
 * search view. The query comes from fragment arguments, setSearchQuery, a saved state or a
 * submitted search. It is stored in a FullTextSearchLoaderHandler and run by restarting the loader
 * with that handler as its callbacks. Results return through onLoaderResult and are swapped into
 * the adapter, grouped by table name. A SearchParcel holds the typed text and the expanded state,
 * so onCreateOptionsMenu can restore the search view after recreation, and tapping a result opens
 * the detail screen for its table name and record oid.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.GroupMembership;
import com.pelnenix.bearing.client.model.Post;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class FullTextSearchFragment extends ABaseListViewFragment implements FTSCallback, BaseToolbarActivity.ExpandSearchDelegate {
    /**
     * Holds the current query and serves as the loader callbacks. It is created in setSearchQuery
     * or onCreate, and replaced from the saved bundle on recreation.
     */
    private FullTextSearchLoaderHandler util;
    SectionCursorAdapter adapter;
    private SearchParcel searchParcel;
    public static final String TAG = FullTextSearchFragment.class.getSimpleName();

    /**
     * Time the current search started, in milliseconds, or 0 once its duration has been logged.
     */
    private long ftsStartTime;

    @Override
    protected void setupDataSource(Bundle savedInstance) {}

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    public void setSearchQuery(CharSequence query) {
        // When this runs before onCreate, onCreate keeps this handler and does not read the query
        // from the arguments.
        util = new FullTextSearchLoaderHandler(this);
        util.setQuery(query.toString());
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        adapter = new SectionCursorAdapter(this.getActivity(), null, R.layout.list_header_global_search, 1) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v =  getLayoutInflater(savedInstance).inflate(R.layout.list_item_simple, parent, false);
                return v;
            }

            @Override
            public void bindView(View v, final Context context, Cursor cursor) {
                TextView titleTextView = (TextView) v.findViewById(R.id.list_item_title);
                final TextView subtitleTextView = (TextView) v.findViewById(R.id.list_item_subtitle);

                // Columns are read by index in the order of the SELECT in
                // FullTextSearchLoaderHandler: 1 is entity_table_name, 2 is entity_record_oid and
                // 3 is title.
                final String oid = cursor.getString(2);

                titleTextView.setText(cursor.getString(3));
                subtitleTextView.setVisibility(View.GONE);
                // The oid tag records which record this recycled view currently shows, so the
                // lookup below can tell whether its result still belongs here.
                subtitleTextView.setTag(oid);

                // For people results, the subtitle starts hidden and is filled in later off the
                // main thread, only if the view is still bound to the same record.
                if("people".equals(cursor.getString(1))){
                    // THREAD_POOL_EXECUTOR lets the lookups for several visible rows run in
                    // parallel instead of queueing on AsyncTask's serial default.
                    AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, String[]>() {
                        @Override
                        protected String[] doInBackground(Void... params) {
                            // Looks for the person's group membership first, then falls back to the
                            // user on a post with the same oid.
                            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(
                                    "select * from group_memberships where person_oid = ?", new String[] { oid });
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    GroupMembership gm = new GroupMembership(cursor);

                                    if (gm != null) {
                                        cursor.close();
                                        return new String[] { gm.getJobTitle(), gm.getCompanyName() };
                                    }
                                }

                                cursor.close();
                            }

                            // no group membership
                            cursor = context.getContentResolver().query(Post.build_detail_uri(oid), null, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    Post p = DatabaseQueryHelper.buildModelFromCursor(Post.class, cursor);
                                    if (p != null && p.getUser() != null) {
                                        cursor.close();
                                        return new String[] { p.getUser().getJobTitle(), p.getUser().getCompanyName() };
                                    }
                                }

                                cursor.close();
                            }

                            // Null means neither source had a match, which leaves the subtitle
                            // hidden.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String[] jobAndCompany) {
                            // Skipped if the view was rebound to another record while the lookup
                            // ran.
                            if (jobAndCompany != null && TextUtils.equals(oid, (String) subtitleTextView.getTag())) {
                                String jobTitle = jobAndCompany[0];
                                String companyName = jobAndCompany[1];

                                // Joins the two as "Job - Company" when both are present;
                                // otherwise it shows whichever one is non-empty.
                                if (!TextUtils.isEmpty(jobTitle) && !TextUtils.isEmpty(companyName)) {
                                    subtitleTextView.setText(jobTitle + " - " + companyName);
                                } else if (!TextUtils.isEmpty(jobTitle)) {
                                    subtitleTextView.setText(jobTitle);
                                } else if (!TextUtils.isEmpty(companyName)) {
                                    subtitleTextView.setText(companyName);
                                }

                                subtitleTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public String formatGroup(String section) {
                // Section keys are table names, shown as their plural display names.
                return EntityMetadata.pluralDisplayNameForTableName(section);
            }
        };

        setListAdapter(adapter);

        // Recreation restores the handler and the search state from the bundle; a fresh start
        // builds them from the arguments.
        if (savedInstance != null) {
            util = savedInstance.getParcelable("full_text_search_utility");
            searchParcel = savedInstance.getParcelable("search_parcel");
        } else {
            if (util == null) {
                util = new FullTextSearchLoaderHandler(this);
                if (getArguments() != null) {
                    String query = getArguments().getString("query");
                    if (!TextUtils.isEmpty(query)) {
                        util.setQuery(query);
                    }

                    // When both arguments are present, search wins because it is applied last.
                    String search = getArguments().getString("search");
                    if (!TextUtils.isEmpty(search)) {
                        util.setQuery(search);
                    }
                }
            }
            getSearchParcel().setOngoingSearch(util.getQuery());
            getSearchParcel().setSearchExpanded(true);
            getSearchParcel().setOngoingSearch(util.getQuery());

        }

        // Context and callback are set on every path, including a handler rebuilt from the bundle,
        // because writeToParcel stores only the query.
        util.setContext(getActivity());
        util.setCallback(this);
        // An empty query starts no loader, which leaves the list empty until a search is
        // submitted.
        if (!TextUtils.isEmpty(util.getQuery())) {
            ftsStartTime = System.currentTimeMillis();
            // Restarting discards any earlier load for this id, so the current query is the one
            // that runs.
            getLoaderManager().restartLoader(R.id.cc_full_text_search_loader, null, util);
        }

        setHasOptionsMenu(true);
    }

    private SearchParcel getSearchParcel() {
        // Created lazily so that callers never see null, even before a saved parcel is restored.
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BaseToolbarActivity) {
            BaseToolbarActivity baseToolbarActivity = (BaseToolbarActivity) getActivity();
            // Lets a toolbar activity report expand and collapse events to this fragment; other
            // hosts get the listener set in onCreateOptionsMenu instead.
            baseToolbarActivity.addExpandSearchDelegate(this);
        }
    }

    private void onSearch(String query) {
        ftsStartTime = System.currentTimeMillis();

        // new query.
        util.setQuery(query);

        // restart loader with the new query
        getLoaderManager().restartLoader(R.id.cc_full_text_search_loader, null, util);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l == null) {
            return;
        }

        Object item = l.getItemAtPosition(position);

        // Only items that come back as a Cursor navigate; any other item type is ignored.
        if (item instanceof Cursor) {
            String url = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor) item);
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getContext(), url);
            startActivity(intent);
        }
    }

    @Override
    public void onLoaderResult(Object loader) {
        Cursor c = (Cursor) loader;
        if (c != null && c.getCount() == 0) {
            adapter.swapCursor(null); //clear the adapter first when there are no results
        }

        adapter.swapCursor(c);

        // logging duration
        if (ftsStartTime != 0) {
            // Logged once per search: a result that arrives 250 ms after the start logs 250. The
            // start time then resets to 0, so later deliveries for the same query log nothing.
            long duration = System.currentTimeMillis() - ftsStartTime;
            CCLogger.verbose(TAG, "onLoaderResult","full text search duration = "+ duration);
            ftsStartTime = 0;
        }
    }

    @Override
    public void onLoaderReset() {
        // Drops the cursor so the adapter holds nothing the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.full_text_search_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        //restore the ongoing query and expanded state from the search parcel
        final String query = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();
        final MenuItem searchMenuItem = searchItem;

        // Posted, so it runs after this method returns and after the search view has been expanded
        // below; the saved query is therefore applied last.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                //set the restored query without submitting it
                searchView.setQuery(query, false);
                if (!TextUtils.isEmpty(query)) {
                    // A restored non-empty query loses focus, so the field is not left in editing
                    // mode over existing results.
                    searchView.clearFocus();
                }
                if (!isExpanded) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        //collapse when the saved state is collapsed but the activity's search view is expanded
                        if (((AViewController) activity).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(searchMenuItem);
                        }
                    }
                }
            }
        });

        //expand the search view again if it was expanded
        if (getSearchParcel().isSearchExpanded()) {
            // Both calls are used: expandActionView opens the menu item, and setIconified(false)
            // opens the field inside it.
            searchItem.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(getString(R.string.universal_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each change is saved, so text that was typed but not submitted survives
                // recreation.
                getSearchParcel().setOngoingSearch(query);
                return true;
            }
        });

        // Toolbar activities report through ExpandSearchDelegate instead, so the menu listener is
        // added only for other hosts.
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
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
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("full_text_search_utility", util);
        searchParcel = getSearchParcel();
        // Assumes the host is an AViewController; the expanded state is read from the activity
        // rather than from the parcel.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onExpandSearchView(MenuItem actionExpanded) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        getSearchParcel().setSearchExpanded(false);
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Collapsing the search view leaves this screen by sending a back press, unless the
            // activity is already finishing.
            getActivity().onBackPressed();
        }
    }
}
