/*
 * Hosts two nested tabs, the schedule tabs controller and the invitations list, and keeps a
 * notifications badge showing the invitation count. The tab host and the badge view are fields
 * inherited from the themed tabbed base class and are assigned in onCreateView and onViewCreated.
 * Between onStart and onStop, one content observer wrapper watches both the active event's
 * "invitations" list URI and its "schedule-item-invitees" entity URI. Any change there recomputes
 * the badge, and onStart also refreshes the badge so it picks up changes made while the fragment
 * was stopped.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

public class NestedMyScheduleTabsController extends ThemeUpdateableTabbedFragment implements CCContentObserver.ContentObserverWrapper {

    private static final String TAG = NestedMyScheduleTabsController.class.getSimpleName();
    private CCContentObserver contentObserver;
    private ContentObserver observer;

    public NestedMyScheduleTabsController(){}

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_fragment, container, false);
		String scheduleTitle = getString(R.string.schedule_schedule_tab_title);
		String invitationTitle = getString(R.string.schedule_invitations_tab_title);
		
		tabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
		// Tabs use the child fragment manager, so the tab fragments are nested inside this
		// fragment and their content goes into the standard tabcontent container.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		// The saved state is passed as the schedule tab's arguments; the invitations tab gets no
		// arguments.
		tabHost.addTab(tabHost.newTabSpec(scheduleTitle).setIndicator(scheduleTitle), MyScheduleTabsController.class, savedInstanceState);
		tabHost.addTab(tabHost.newTabSpec(invitationTitle).setIndicator(invitationTitle), InvitationsFragment.class, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The badge view must be assigned before updateTheme and before onStart, where
        // updateNotificationsBadgeCount runs.
        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
        updateTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateNotificationsBadgeCount();
        registerContentObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterContentObserver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(tabHost != null) {
            // The tab host's click listener is cleared whenever state is saved.
            tabHost.setOnClickListener(null);
        }
    }

    @Override
    protected String getNotificationsCount() {
        // The count comes from Invitation.getBadgeCount and is formatted into badge text by
        // BadgeCounter.
        return BadgeCounter.getCountString(Invitation.getBadgeCount());
    }

    private void registerContentObserver() {
        // If no event is active, nothing is observed and observer stays null until the next
        // onStart.
        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if (activeEvent == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
            return;
        }
        // A new observer is made on each start; its Handler is bound to the looper of the thread
        // calling onStart.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateNotificationsBadgeCount();
            }
        };

        // One wrapper is reused for both URIs below, so both registrations share the same
        // observer.
        if (contentObserver == null)
            contentObserver = new CCContentObserver(this);

        Uri uri = EventContentProvider.buildListUri(activeEvent, "invitations").build();
        contentObserver.registerSelf(uri, false);

        // also listen for changes to schedule item invitees
        Uri invitee_uri = EventContentProvider.buildEntityUri(activeEvent, "schedule-item-invitees").build();
        contentObserver.registerSelf(invitee_uri, false);
    }

    private void unregisterContentObserver() {
        if (contentObserver != null) {
            // A single unregisterSelf call covers both URIs registered through this wrapper;
            // clearing it means the next onStart builds a new one.
            contentObserver.unregisterSelf();
            contentObserver = null;
        }
        observer = null;
    }

    @Override
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }
}
