/*
 * Shows the invitations the current user can accept or decline for the selected event. A
 * CursorLoader queries the event's invitations URI, and onLoadFinished turns the cursor into
 * appointments through Invitation.appointmentsFromCursor for the adapter. Between onStart and
 * onStop, a local user-updated broadcast and changes to the event's my-schedule URI restart the
 * loader. The empty view shows either a plain message or a log-in prompt depending on
 * authentication, and a page view is logged when the fragment becomes or resumes visible.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

public class InvitationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = "InvitationsFragment";

    private EmptyListViewHolder emptyListViewHolder;

	/**
	 * Created on the first onStart and reused, so onStop unregisters the same instances that were
	 * registered.
	 */
	private BroadcastReceiver receiver;
	private ContentObserver contentObserver;
	/**
	 * Null until onCreateView; the loader callbacks check for that.
	 */
	InvitationsAdapter adapter;

	@Override
	protected Uri getListUri() {
		return EventContentProvider.buildListUri(Event.getSelectedEvent(), "invitations").build();
	}

    public void logPageViewedMetrics() {
        TrackedParameterMap metrics = getMetricsStringValues();
        if (getActivity() != null && getActivity().getTitle() != null) {
            // The title parameter is a fixed label, set only when the activity has a title.
            metrics.put(TrackedParameterType.VIEW_TITLE, "Invitations");
        }
	    AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), metrics);
    }

    protected TrackedParameterMap getMetricsStringValues() {
        return new TrackedParameterMap();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = super.onCreateView(inflater, container, savedInstanceState);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		getRecyclerView().addItemDecoration(itemDecoration);
		emptyListViewHolder = new EmptyListViewHolder(inflatedView);
		adapter = new InvitationsAdapter();
		getRecyclerView().setAdapter(adapter);
		return inflatedView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the adapter exists when results arrive; initLoader reuses an
		// existing loader with this id instead of starting a new query.
		getLoaderManager().initLoader(R.id.cc_invitations_list_loader, null, this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Logs when the hint turns on; onResume covers a fragment already marked visible when it
		// resumes.
		if (isVisibleToUser) {
			logPageViewedMetrics();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			logPageViewedMetrics();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		registerBroadcastReceiver();
	}

	@Override
	public void onStop() {
		unregisterBroadcastReceiver();
		super.onStop();
	}

	private void registerBroadcastReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					reloadList();
				}
			};
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
		if (contentObserver == null) {
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					reloadList();
				}
			};
		}
		Uri uri;
		uri = EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build();
		// notifyForDescendants is false, so only notifications for this exact URI trigger a
		// reload.
		getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
	}

	private void reloadList() {
		// A change callback posted to the handler can run after the fragment is detached; the
		// reload is skipped then.
		if (isAdded()) {
			// restartLoader drops the old query and calls onCreateLoader again, so the user ident
			// and feature setting are read afresh.
			getLoaderManager().restartLoader(R.id.cc_invitations_list_loader, null, this);
		}
	}

	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		if (contentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

    /**
     * Called on each finished load, so the empty view follows log-in changes.
     */
    public void updateEmptyView() {
        if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        } else {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList() {
        View root = getView();
        if (root != null) {
            // A new holder is built over the current root each time; signed-in users get no action
            // button.
            emptyListViewHolder = new EmptyListViewHolder(root);
            emptyListViewHolder.setDescriptionText(getResources().getString(R.string.schedule_invitations_empty_set));
            emptyListViewHolder.actionButton.setVisibility(View.GONE);
        }
    }

    private void setupNotAuthenticatedEmptyList() {
        View root = getView();
        if (root != null) {
            emptyListViewHolder = new EmptyListViewHolder(root);
            emptyListViewHolder.setDescriptionText(getResources().getString(R.string.schedule_invitations_log_in_prompt));
            emptyListViewHolder.setActionButtonText(getResources().getString(R.string.universal_login_action));
            emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
            emptyListViewHolder.setActionButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logIn();
                }
            });
        }
    }

    private void logIn() {
        // Any exception from the redirect is logged and swallowed, so the click handler never
        // throws.
        try {
            Context context = getContext();
            AuthenticationHelper.redirectToLoginPage(context, null);
        } catch (Exception ex) {
            CCLogger.error(TAG, "login", "Exception occurred while logging in", ex);
        }
    }

    // CURSOR LOADER CALLBACK METHODS

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // Example with the feature off: selection ends "invitee_ident = ? AND appointment_type = ?
	    // " with args {ident, "native"}; with it on, "appointment_type IS NOT NULL" is added and
	    // the single ident argument stays. The %% become literal % wildcards matching any
	    // available_actions containing accept or decline.
	    String selection;
	    String[] selectionArgs = {User.getInstance().getIdent()};

	    // Decorate main query with things out of our control
	    selection = String.format(
		    "(%s LIKE '%%accept%%' OR %s LIKE '%%decline%%') AND %s = ? ",
		    "available_actions",
		    "available_actions",
		    "invitee_ident");

	    if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
		    // Only show this for native events
		    selection += "AND " + "appointment_type" + " = ? ";
		    String type = "native";
		    // Rebuilt because the placeholders grew to two and the argument count must match.
		    selectionArgs = new String[]{selectionArgs[0], type};
	    } else {
		    // When integrations are enabled, auto-filter for appointments only.
		    selection += "AND " + "appointment_type" + " IS NOT NULL ";
	    }

		// The name ordering is rewritten to the requester_ aliases, giving "invitation_created_at
		// DESC, COALESCE(requester_last_name,'') COLLATE NOCASE ASC, ...". appointmentsFromCursor
		// groups adjacent rows by oid, and the rows of one appointment share the filtered
		// invitee's created_at value, so the date key comes first and names order requesters
		// within it.
		String sortedOrder = "invitation_created_at DESC, "
				+ "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC".replace("first_name",
        "requester_first_name").replace("last_name",
                "requester_last_name").replace("suffix",
                "requester_suffix");

	    // A null projection asks the provider for all columns.
	    return new CursorLoader(getContext(),
            getListUri(),
            null,
            selection,
            selectionArgs,
            sortedOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	    updateEmptyView();

        if (adapter != null) {
            // A null or empty cursor becomes an empty list here.
            adapter.setInvitations(Invitation.appointmentsFromCursor(data));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // The loader's data is going away, so the shown list is cleared.
            adapter.setInvitations(null);
        }
    }

	@Override
	protected int getContentId() {
		// Layout the base class inflates in onCreateView.
		return R.layout.base_recyclerview_layout;
	}
}
