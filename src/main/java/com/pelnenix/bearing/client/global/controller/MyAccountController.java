/*
 * Shows the user's profile in the web view and closes once the page redirects to the app's
 * done-callback url. onStartup picks one of two pages. When the attendee-profile feature is on and
 * an event is selected, it adds the access token to cookies and loads the attendee edit page with
 * a redirect back to the done url. Otherwise it builds the page from the "url", "anchor" and
 * "link_to" arguments, and only "profile" maps to a base url. shouldInterceptUrl finishes on the
 * done url and opens the event directory for the exact base url; profile analytics are logged on
 * start and on back.
 */
package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserExtensions;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.Locale;

public class MyAccountController extends BaseWebViewActivity {
    // When the done url is reached, finish the My Account webview.
    final String webViewDoneUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).build()
            .toString();

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to this screen from another activity registers the
        // action again.
        registerPlayerAction(PlayerAction.TriggerName.VIEW_YOUR_PROFILE);
    }


    @Override
    protected void onStartup(final Bundle arguments) {
        String eventId = Event.getSelectedEventOid();

        // Both checks must pass for the attendee page; otherwise the page is built from the
        // arguments.
        if (ApplicationSettings.isFeatureEnabled("attendee_profile") &&
               !TextUtils.isEmpty(eventId)) {
            CompassUriBuilder compassUriBuilder = new CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_ATTENDEE_PROFILE);
            // eventUrl is captured before any path is appended, so the cookie is set for the base
            // attendee-profile url rather than the edit page.
            String eventUrl = compassUriBuilder.build().toString();

            // Yields base/attendees/<ident>/edit?redirect-url=<done url>; for an ident of 42 the
            // path ends in /attendees/42/edit.
            compassUriBuilder.appendPath("attendees")
                    .appendPath(User.getInstance().getIdent())
                    .appendPath("edit")
                    .appendQueryParameter("redirect-url", webViewDoneUrl);
            String url = compassUriBuilder.build().toString();

            // The token cookie is added before loadUrl so that the first request can carry it.
            UserExtensions.addAccessTokenToCookies(eventId, eventUrl);

            getWebView().loadUrl(url);
        }
        else {
            String urlCommand = getUrlCommand(arguments);
            // With no "url" argument, or a page name without a base url, nothing loads and the screen stays blank.
            if (!TextUtils.isEmpty(urlCommand) && getWebPageBaseUriBuilder(urlCommand) != null) {
                // When both anchor and link_to are present, getWebPageUrl uses only the anchor.
                String anchor = getAnchor(arguments);
                String linkTo = getLinkTo(arguments);

                getWebView().loadUrl(getWebPageUrl(urlCommand, anchor, linkTo).toString());
            }
        }
    }

    @Override
    protected void themeProgressBar(ProgressBar pb) {
        // getDBContextType returns APP only when no event is selected, so the app theme applies
        // then and the base class's event theme applies otherwise.
        DBContext.DBContextType dbctx = getDBContextType();
        if (dbctx == DBContext.DBContextType.APP) {
            ProgressUtil.themeIndeterminateProgressBarWithAppTheme(pb);
        } else {
            super.themeProgressBar(pb);
        }
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        // This is a prefix match, so the done url with any query or path suffix also finishes the
        // screen; returning true keeps the web view from loading it.
        if (webViewDoneUrl != null && url.startsWith(webViewDoneUrl)) {
            Toast.makeText(ApplicationDelegate.getContext(),
                    R.string.profile_changed_warning, Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }

        final CompassUriBuilder aboutUrlBuilder =
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL);

        // Only an exact string match with the V3 base url opens the event directory, and this
        // activity stays open beneath it.
        if (aboutUrlBuilder.build().toString().compareTo(url) == 0) {
            startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
            return true;
        }
        // Every other url loads normally in the web view.
        return false;
    }

    protected CompassUriBuilder getWebPageBaseUriBuilder(final String thePageName) {
        CompassUriBuilder compassUriBuilder = null;

        // Any page name other than "profile" returns null, and onStartup then loads nothing.
        if (thePageName.equals("profile")) {
            compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_REG_CODE_USER_PROFILE_URL);
        }
        return compassUriBuilder;
    }

    protected String getUrlCommand(Bundle arguments){
        // Returns null when arguments is null or has no "url" entry.
        String urlCommand = null;
        if (arguments != null) {
            urlCommand = arguments.getString("url");
        }
        return urlCommand;
    }

    /**
     * Precondition: thePageName must map to a non-null builder, which onStartup checks before
     * calling. For "profile" with event e1 and anchor "bio", the result is the profile url with
     * requested_event=e1, product=Android, app_view=true, redirect_uri and then #bio.
     */
    protected Uri getWebPageUrl(final String thePageName, final String theAnchor, final String theLinkTo) {
        CompassUriBuilder compassUriBuilder = getWebPageBaseUriBuilder(thePageName);

        // make special modification to profile url to make it work with our api.
        if (thePageName.equals("profile")) {
            // requested_event is added only when an event is selected, while product is always
            // added for "profile".
            String eid = Event.getSelectedEventOid();
            if (!TextUtils.isEmpty(eid)) {
                compassUriBuilder.appendQueryParameter("requested_event", eid);
            }
            compassUriBuilder.appendQueryParameter("product", "Android");
        }

        compassUriBuilder.appendQueryParameter("app_view", Boolean.toString(true));
        CompassUriBuilder doneUrlBuilder = new CompassUriBuilder(
                CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK);
        compassUriBuilder.appendQueryParameter("redirect_uri", doneUrlBuilder.toString());

        // The anchor or link_to parameter is appended to the built url as plain text.
        if (!TextUtils.isEmpty(theAnchor)) {
            // The anchor takes precedence: when both values are set, link_to is dropped.
            StringBuilder builder = new StringBuilder();
            builder.append(compassUriBuilder.build());
            builder.append("#");
            builder.append(theAnchor);
            return Uri.parse(builder.toString());
        }
        else if (!TextUtils.isEmpty(theLinkTo)) {
            StringBuilder builder = new StringBuilder();
            builder.append(compassUriBuilder.build());
            builder.append("&");
            builder.append("link_to");
            builder.append("=");
            // Lowercased with the English locale so the result does not depend on the device
            // locale; "Settings" becomes "settings".
            builder.append(theLinkTo.toLowerCase(Locale.ENGLISH));

            return Uri.parse(builder.toString());
        }

        return compassUriBuilder.build();
    }

    private String getAnchor(Bundle arguments) {
        String anchor = null;
        if (arguments != null) {
            anchor = arguments.getString("anchor");
        }
        return anchor;
    }

    private String getLinkTo(Bundle arguments) {
        String linkTo = null;
        if (arguments != null) {
            linkTo = arguments.getString("link_to");
        }
        return linkTo;
    }

    @Override
    protected void setTitle(Bundle arguments) {
        // When arguments lack "title", only the "profile" command sets a title and other commands
        // keep the current one; a null bundle or one with "title" goes to the base behaviour.
        if(arguments != null && !arguments.containsKey("title")) {
            if("profile".equals(getUrlCommand(arguments))) {
                setTitle(getString(R.string.edit_profile_title));
            }
        }
        else {
            super.setTitle(arguments);
        }
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        // EVENT whenever any event is selected, otherwise APP; themeProgressBar reads this.
        if (com.pelnenix.bearing.client.model.Event.getSelectedEvent() != null) {
            return DBContext.DBContextType.EVENT;
        }
        else {
            return DBContext.DBContextType.APP;
        }
    }

    @Override
    protected void actionOnSuccess() {
        // Each page that finishes while the activity is open marks the first load as done.
        PreferencesHelper.setIsFirstLoad(false);
    }


    @Override
    public void onBackPressed() {
        // Analytics is logged after the base back handling; the offline dialog's positive button
        // also comes through here.
        super.onBackPressed();
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_PROFILE_PAGE);
        params.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
        params.put(TrackedParameterType.TYPE, TrackedParameterValue.ALL_PROFILE_TYPE);
        AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, params);
    }
}
