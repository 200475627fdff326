/*
 * Fills the url map inherited from HostProvider, at construction, with one host per key read from
 * the app's string resources. Every lookup through this provider then resolves to these built-in
 * hosts until something changes the map.
 */
package com.pelnenix.bearing.client.global.service;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The {@link HostProvider} of a data center with no settings of its own: each placeholder maps to
 * the app's built-in host from its string resources.
 */
public class StaticHostProvider extends HostProvider {

    public StaticHostProvider() {
        super();
        // The application's context must be available before this provider is built, because every
        // entry below is read from it at once; a null context would make the first getString
        // throw.
        Context context = ApplicationDelegate.getContext();
        // Each put runs after the super() call, so it replaces any value the base constructor may
        // have stored under the same key.
        urlMap.put(HUB_VALUE, context.getString(R.string.cc_hub_basesync));
        urlMap.put(V3_VALUE, context.getString(R.string.cc_event_center_basesync));
        urlMap.put(ACCOUNTS_VALUE, context.getString(R.string.cc_hub_accounts));
        urlMap.put(DIRECTORY_VALUE, context.getString(R.string.cc_events_host));
        urlMap.put(CHAT_VALUE, context.getString(R.string.cc_chat));
        urlMap.put(SVC_VALUE, context.getString(R.string.cc_authentication_service));
        urlMap.put(OEG_VALUE, context.getString(R.string.cc_online_event_guide));
        urlMap.put(ATTENDEE_DIR_VALUE, context.getString(R.string.cc_attendee_directory_basesync));
        urlMap.put(PROFILE_VALUE, context.getString(R.string.cc_profile_host));
        urlMap.put(LOGIN_VALUE, context.getString(R.string.cc_login_portal));
        urlMap.put(QUESTIONS_VALUE, context.getString(R.string.cc_live_qa_basesync));
        urlMap.put(POLLING_VALUE, context.getString(R.string.survey_polling_server));
        urlMap.put(CLICK_VALUE, context.getString(R.string.cc_click));
        urlMap.put(VERSION_VALUE, context.getString(R.string.cc_versions_host));
        urlMap.put(ANALYTICS_VALUE, context.getString(R.string.cc_analytics_host));
        urlMap.put(GAME_VALUE, context.getString(R.string.cc_game_host));
    }
}
