/*
 * Routes taps on menu items, profile items and attendee references to their destinations. Most
 * URLs go to an AccessHandler, which decides whether the user may view them; openWithAccessHandler
 * then clears or saves the handler's last item, depending on its answer and on the login state.
 * Menu items first resolve a possible dynamic URL on a background thread, and attendee navigation
 * may show a join dialog to users who are not logged in. Two static checks decide whether the
 * travel and settings entries appear.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class NavigationHelper {

    /**
     * Null arguments are ignored without any logging. A dynamic URL is logged with an empty app
     * URL; otherwise the item's app URL and plain URL are logged.
     */
    public static void navigateToMoreListItem(final AccessHandler accessHandler, final LaunchItem launchItem) {
        if(accessHandler == null) {
            return;
        } else if(launchItem == null) {
            return;
        }

        String dynamicUrl = launchItem.getDynamicUrl();
        String normalUrl = launchItem.getUrl();
        if(!TextUtils.isEmpty(dynamicUrl)) {
            // we have a dynamic url

            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, "", dynamicUrl);
        } else {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, launchItem.getAppUrl(), normalUrl);
        }

        AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);

        // The dynamic URL is resolved off the main thread, and onPostExecute calls the handler
        // back on the UI thread; a null result falls back to the item's plain URL.
        AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return NavigatorUrl.inlineDynamicUrl(launchItem.getDynamicUrl());
            }

            @Override
            protected void onPostExecute(String result) {
                String url = result == null ? launchItem.getUrl() : result;
                openWithAccessHandler(accessHandler, url, launchItem);
            }
        };
        // The task runs on the shared thread-pool executor, so several taps can resolve at the
        // same time and finish in any order.
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void navigateToProfileListItem(final AccessHandler accessHandler, final String url) {
        if(accessHandler == null) {
            return;
        }

		// Queue event logging so the next page view will log that the view was launched from a menu
    	AnalyticsEngine.setNextPageViewFromMenu(true);

        // url must not be null here. Event directory URLs skip the access handler and are started
        // directly from the handler's context.
        if(!url.startsWith("nx://eventDirectory")){
            openWithAccessHandler(accessHandler, url, null);
        }
        else{
            Intent intent = new IntentBuilder().buildEventDirectoryIntent(accessHandler.getContext());
            accessHandler.getContext().startActivity(intent);
        }
    }
    
    /**
     * Opens a URL in a way that honors the configuration provided by an
     * {@link AccessHandler}.
     * @param accessHandler The <code>AccessHandler</code> the caller is using.
     * @param url The URL to navigate to, if allowed.
     * @param item An optional LaunchItem that the URL is derived from.
     * @return true if the access handler returned an action for the URL.
     */
    public static boolean openWithAccessHandler(final AccessHandler accessHandler, String url, LaunchItem item) {
        boolean navigated = false;
        // accessHandler must not be null. Any non-null action counts as navigated: an
        // authenticated user with PROCEED_TO_CONTENT clears the handler, and every other case,
        // including PROCEED_TO_CONTENT while logged out, saves url and item on the handler.
        NavigationAccessController.AuthenticationAction action = accessHandler.handleAccessToView(url, item);

        if(action != null) {
            if (AuthenticationHelper.isAuthenticated()
                    && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(action)) {
                // Authenticated and allowed to proceed, so no item needs to be kept
                accessHandler.clear();
                navigated = true;
            } else {
                accessHandler.saveLastItem(url, item);
                navigated = true;
            }
        }

        return navigated;
    }

    /**
     * With the "attendee_directory_privacy_client" feature on, the attendee opens directly
     * whatever the login state. With it off, logged-out users get the join dialog and logged-in
     * users open the attendee directly. The query carries the attendee oid twice, as oid and as
     * ident.
     */
    public static void navigateToAttendee(String attendeeOid, final Context context) {
        if(TextUtils.isEmpty(attendeeOid)) {
            return;
        }

        CompassUriBuilder attendeeNxUrlBuilder = new CompassUriBuilder();
        attendeeNxUrlBuilder.encodedPath("nx://detail");
        attendeeNxUrlBuilder.appendQueryParameter("tableName", "attendees");
        attendeeNxUrlBuilder.appendQueryParameter("oid", attendeeOid);
        attendeeNxUrlBuilder.appendQueryParameter("ident", attendeeOid);
        final String nxUrl = attendeeNxUrlBuilder.toString();

        Intent intent;

        if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")) {
            intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl);
        } else if (!AuthenticationHelper.isAuthenticated()) {
            // This branch requires context to be a FragmentActivity that holds an AccessHandler
            // fragment tagged "access_handler"; otherwise the cast or the dialog call fails.
            final FragmentActivity activity = (FragmentActivity)context;

            final AccessHandler accessHandler = (AccessHandler)activity
                .getSupportFragmentManager().findFragmentByTag("access_handler");
            // The positive button sends the user to login with the attendee URL as the
            // destination, and the negative button opens the attendee anyway.
            AlertDialogFragment.DialogOnClickListener dialogDelegate = new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment dialog) {
                        accessHandler.redirectToLoginPage(true, null, nxUrl, null);
                }

                @Override
                public void doNegativeClick(AlertDialogFragment dialog) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent attendeeIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl);
                    context.startActivity(attendeeIntent);
                }
            };

            Bundle extras =  new Bundle();
            extras.putString("destination_url", nxUrl);
            accessHandler.showJoinAttendeeListDialog(nxUrl, extras, dialogDelegate);

            // Returns early because the dialog's buttons, not this method, start any activity.
            return;
        } else {
            intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl);
        }

        context.startActivity(intent);
    }

    /****************************************************************************
     * Feature flags for navigation
     ***************************************************************************/

    public static boolean showMyTravel(Event activeEvent) {
        // show my travel if the feature is on and the event has travel data in the db
        boolean showMyTravel = ApplicationSettings.isFeatureEnabled("travel_data") && activeEvent != null;
        // Needs the app-level flag, a non-null event and at least one row from the attachments
        // query for the event's oid with "traveldata; v1"; a null cursor counts as zero rows.
        if(showMyTravel) {
            if(activeEvent != null) {
                ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                int resultCount = 0;

                Cursor attachmentsCursor = null;
                try {
                    attachmentsCursor = AttachmentsContentProvider
                            .defaultQuery(contentResolver,
                                          activeEvent.getOid(),
                                          "traveldata; v1",
                                          false);

                    if(attachmentsCursor != null) {
                        resultCount = attachmentsCursor.getCount();
                    }
                } finally {
                    // Runs even if getCount throws, so the cursor is always released.
                    if(attachmentsCursor != null) {
                        attachmentsCursor.close();
                    }
                }

                showMyTravel = resultCount > 0;
            }
        }

        return showMyTravel;
    }
    
    /**
     * Test whether to show the settings view
     *
     * @param activeEvent view is part of
     * @return true if the game feature is enabled for the app and the event
     */
	public static boolean showSettings(Event activeEvent) {
		// Both the app-wide "game" flag and Event.isFeatureEnabled for GAME must return true.
		return ApplicationSettings.isFeatureEnabled("game")
                    && Event.isFeatureEnabled(Event.Feature.GAME);
	}
}
