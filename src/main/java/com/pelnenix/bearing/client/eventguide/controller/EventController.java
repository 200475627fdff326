package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Starts the app from outside a screen (a broadcast): through the splash screen, into the event
 * the screenshot nx URL names ("eventOid") and on to that URL's page, or into the event directory
 * when there is no such event.
 */
public final class EventController {

    private EventController() {
    }

    public static void begin() {
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent(context, SplashController.class);
        // NEW_TASK is required when starting from a non-activity context. CLEAR_TASK drops any
        // screens already open, so the splash starts a fresh stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String nxUrl = PreferencesHelper.getScreenshotNxUrl();
        if (!TextUtils.isEmpty(nxUrl)) {
            // With no eventOid, or an oid no stored event has, the splash starts plainly and the
            // URL is dropped.
            String eventOid = Uri.parse(nxUrl).getQueryParameter("eventOid");
            Event event = eventOid == null ? null : SyncObject.findFirstByOid(Event.class, eventOid);
            if (event != null) {
                intent.putExtra("com.pelnenix.activeEvent", event);
                // The URL is passed only together with its event, so the page opens inside that
                // event.
                intent.putExtra("nx_url_to_open_next", nxUrl);
            }
        }
        context.startActivity(intent);
    }
}
