package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * A list screen of the event guide: its data source is built as soon as its view exists, and it
 * gives its subclasses the screen's title, page-view metrics, access handler and navigation.
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

    /** The parameters logged with this screen's page view; subclasses add to them. */
    private final TrackedParameterMap metricsStringValues = new TrackedParameterMap();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class turned on fast scroll, and again each time the view is
        // recreated.
        setupDataSourceWithParameters();
    }

    protected TrackedParameterMap getMetricsStringValues() {
        return metricsStringValues;
    }

    /** Shows the title in the host activity's action bar. */
    public void setTitle(String title) {
        // getActivity is null once the fragment is detached; the title is then dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /** The access handler of the host activity, or null when it has none. */
    protected AccessHandler getAccessHandler() {
        return AccessHandler.get(getActivity());
    }

    /** Scrolls the list to its last row. */
    protected void scrollToBottom() {
        // getListView throws when the content view is not created, so this returns first.
        if (getView() == null) {
            return;
        }
        ListView listView = getListView();
        ListAdapter adapter = getListAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            // With 5 rows this selects row 4. An empty or missing adapter selects nothing.
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    /** Opens the screen of an nx url. */
    protected void navigateToUrl(String url, Activity activity) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, url);
        // A url with no matching screen gives null, and nothing opens.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
