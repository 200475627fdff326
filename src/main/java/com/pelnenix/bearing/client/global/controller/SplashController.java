package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.startup.AppVersionCheckerRequest;

/**
 * The app's entry. Started with an event (extra "com.pelnenix.activeEvent") it opens that event's
 * guide. Started without one (the launcher) it checks the app version and goes on to the event
 * directory, which runs the startup work (StartupService: database migration, bundled event
 * unpacking) before it lists the events; an app the version check has found unsupported shows
 * that dialog instead. Either way it passes its intent's data and extras on and closes.
 */
public class SplashController extends BaseGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Event event = getIntent().getParcelableExtra("com.pelnenix.activeEvent");
        Intent next;
        // An event in the intent wins over the launcher path, so no version check is made on the
        // way to its guide.
        if (event != null) {
            Event.setSelectedEvent(event);
            next = new Intent(this, EventGuideController.class);
        } else {
            AppVersionCheckerRequest versionChecker = new AppVersionCheckerRequest();
            // An app already known to be unsupported stops here: it shows the dialog, and neither
            // the version check nor the directory runs.
            if (ApplicationDelegate.isAppUnsupported()) {
                versionChecker.showUnsupportedDialog();
                finish();
                return;
            }
            versionChecker.checkAppVersion();
            next = new Intent(this, EventDirectoryController.class);
        }
        // Data and extras go to either screen, so whatever the app was started with reaches the
        // next one.
        next.setData(getIntent().getData());
        // getExtras() is null for an intent without extras.
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        // Finished so that going back from the next screen does not return here.
        finish();
    }
}
