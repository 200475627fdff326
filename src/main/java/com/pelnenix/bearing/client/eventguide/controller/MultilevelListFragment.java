/*
 * Shows one level of a multi-level list: onCreate builds an MLLAdapterFetcher from the fragment's
 * parameters and installs its adapter, onViewCreated hands that fetcher the saved state, onStart
 * sets the title and reports a page view, and a row click asks ListUrlBuilder for the next URL and
 * navigates there. The fetcher field is shared by these steps and stays null when parameters or
 * the activity were missing at creation, so each later step checks it first.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

/**
 * One level of a multi-level list (nx://multilevelList?listName=...&listLevel=...): its rows come
 * from the list's template; a row opens the next level, or at the last level what the row is.
 */
public class MultilevelListFragment extends ListViewFragment {

    private MLLAdapterFetcher fetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDataSource(getParameters());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fetcher != null) {
            // Reuses a loader that still holds this level's rows, else loads them.
            fetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A non-empty "title" argument wins; an empty or missing one falls back to the fetcher's
        // title, and a title that is still null is shown as an empty string.
        String title = getArguments() != null ? getArguments().getString("title") : null;
        if (TextUtils.isEmpty(title) && fetcher != null) {
            title = fetcher.getTitle();
        }
        setTitle(title != null ? title : "");

        TrackedParameterMap parameters = getMetricsStringValues();
        // Analytics gets the title before the empty-string fallback, so it may receive null.
        parameters.put(TrackedParameterType.VIEW_TITLE, title);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                null, getArguments(), parameters);
    }

    @Override
    public void setupDataSourceWithParameters() {
        // the level's rows come from its template (see setupDataSource)
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // Without parameters or an attached activity no fetcher or adapter is made, and the list
        // stays empty.
        if (parameters == null || getActivity() == null) {
            return;
        }
        fetcher = new MLLAdapterFetcher(parameters, getActivity());
        setListAdapter(fetcher.generateAdapter(getActivity()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l == null || fetcher == null) {
            return;
        }
        Object item = l.getItemAtPosition(position);
        // Only JSONObject rows lead anywhere; a click on any other item type does nothing.
        if (item instanceof JSONObject) {
            navigateToUrl(ListUrlBuilder.multiLevelListNextUrl(fetcher, (JSONObject) item), getActivity());
        }
    }
}
