/*
 * Builds the event screen's drawer as an ExpandableListView over a NavigationItemExpandableAdapter
 * with four sections, in order: switch event, home, my items and guide items. The last two share
 * one UriChangeObserver and LocalBroadcastManager so they can refresh themselves. Clicks on the
 * switch-event and home groups are handled here, and a child click opens the row's nxurl with its
 * launch item. Every navigation waits until the host activity reports the drawer closed, and
 * onDestroyView stops the adapter.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import org.json.JSONObject;

/**
 * The side navigation of an event screen ({@link NavigationItemExpandableAdapter}): switch event,
 * Home (the event's name), My items and the event's launch items. A row opens its nx url once
 * the drawer has closed, Home opens nx://home, switch event goes back to all events.
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationItemExpandableAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getActivity().getResources();
        Event event = Event.getSelectedEvent();
        UriChangeObserver uriChangeObserver = new UriChangeObserver(getActivity().getContentResolver());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The activity's Resources must be a ResourceProxy for this cast; the binder is given the
        // icon view id and the row keys to read images from.
        NavigationItemThemeBinder themeBinder = new NavigationItemThemeBinder(R.id.list_item_icon,
                "fallback_image", "image_name", "res_id", (ResourceProxy) resources);
        themeBinder.setUsingLaunchItems(true);
        adapter = new NavigationItemExpandableAdapter(
                new NavigationItemViewBinder(R.layout.list_item_navigation, new String[]{"title"},
                        new int[]{R.id.list_item_title}, themeBinder),
                new SwitchEventItemsModel(resources, event),
                new HomeItemsModel(resources, event),
                new MyItemsModel(resources, event, uriChangeObserver, localBroadcastManager),
                new EventGuideItemsModel(resources, event, uriChangeObserver, localBroadcastManager));
        ExpandableListView list = new ExpandableListView(getActivity());
        list.setGroupIndicator(null);
        list.setAdapter(adapter);
        // Groups the adapter reports as expanded are opened on the list too, so the list starts in
        // the adapter's state.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.isGroupExpanded(i)) {
                list.expandGroup(i);
            }
        }
        // Returning true consumes the click so the group does not toggle, while false lets the
        // list expand or collapse it.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                Object group = adapter.getGroup(groupPosition);
                // Switch event only acts when the activity implements MenuItemSelectionActions;
                // otherwise the click falls through to false and the group just toggles.
                if (group instanceof SwitchEventItemsModel && getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                    ((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity()).backToAllEvents();
                    return true;
                }
                if (group instanceof HomeItemsModel) {
                    openAfterClosing("nx://home", null);
                    return true;
                }
                // The other sections open and close.
                return false;
            }
        });
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                JSONObject item = (JSONObject) adapter.getChild(groupPosition, childPosition);
                // The row's oid is looked up in the adapter for its launch item, which goes along
                // with the nxurl.
                openAfterClosing(item.optString("nxurl"), adapter.getLaunchItem(item.optString("oid")));
                return true;
            }
        });
        // Fills the sections once the list and its listeners are in place.
        adapter.reloadModel();
        return list;
    }

    /**
     * The activity is captured now because the action runs later, after the drawer closes, and the
     * host activity must implement NavigationDrawerCallbacks. The action is set before closeDrawer
     * so it is in place when the close finishes.
     */
    private void openAfterClosing(final String url, final LaunchItem launchItem) {
        final FragmentActivity activity = getActivity();
        DrawerNavigationHelper.NavigationDrawerCallbacks drawer = (DrawerNavigationHelper.NavigationDrawerCallbacks) activity;
        drawer.setDrawerClosedAction(new Runnable() {
            @Override
            public void run() {
                DrawerNavigationHelper.open(url, activity, launchItem);
            }
        });
        drawer.closeDrawer();
    }

    @Override
    public void onDestroyView() {
        // The sections stop watching their content and broadcasts.
        adapter.onStop();
        super.onDestroyView();
    }
}
