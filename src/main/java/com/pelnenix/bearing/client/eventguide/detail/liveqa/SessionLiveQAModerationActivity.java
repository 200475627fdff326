package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.UserExtensions;

/**
 * A moderator's live Q&A page of a session (nx://questionsModeration?session_oid=...): the live
 * Q&A service's questions page of the selected event for that session, signed in with the user's
 * token (the token cookie, as the profile page has it).
 */
public class SessionLiveQAModerationActivity extends BaseWebViewActivity {

    @Override
    protected void onStartup(Bundle arguments) {
        // Without a selected event there is no event to sign in for.
        String eventOid = Event.getSelectedEventOid();
        // Offline there is no web view (the offline dialog closes the screen).
        if (getWebView() == null || TextUtils.isEmpty(eventOid) || arguments == null) {
            return;
        }
        CompassUriBuilder page = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW);
        // The cookie is set before the load so the first request is already signed in. It is keyed
        // to the page url before session_oid is appended.
        UserExtensions.addAccessTokenToCookies(eventOid, page.toString());
        page.appendQueryParameter("session_oid", arguments.getString("session_oid"));
        getWebView().loadUrl(page.toString());
    }
}
