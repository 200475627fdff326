/*
 * A broadcast receiver that turns screenshot mode on or off from intent extras and, when a url is
 * supplied, loads the event named in it and opens it. The mode flag and url are saved to
 * preferences at once. Migration runs in an AsyncTask background step, and EventController.begin
 * then runs on the main thread whatever the migration result.
 */
package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.controller.EventController;
import com.pelnenix.bearing.client.global.controller.MigrationController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class ScreenshotReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra defaults to false, which turns screenshot mode off. A missing url is
            // stored as null.
            final boolean isScreenshotMode = intent.getBooleanExtra("screenshot_mode", false);
            final String screenshotNxUrl = intent.getStringExtra("screenshot_nx_url");
            PreferencesHelper.setIsScreenshotMode(isScreenshotMode);
            PreferencesHelper.setScreenshotNxUrl(screenshotNxUrl);

            //force migration based on new NX URL
            if (screenshotNxUrl != null) {
                Uri uri = Uri.parse(screenshotNxUrl);
                // This is null when the url has no eventOid parameter, and it is passed on
                // unchanged.
                String oid = uri.getQueryParameter("eventOid");
                migrateAndLaunchEventNxUrl(oid, screenshotNxUrl);
            }
        }
    }

    private void migrateAndLaunchEventNxUrl(String eventOid, String nxUrl) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // The same oid is stored as both oid and id, and screenshot mode is forced on for
                // the migrated event.
                PreferencesHelper.setOid(eventOid);
                PreferencesHelper.setId(eventOid);
                PreferencesHelper.setIsScreenshotMode(true);
                return MigrationController.doMigrateEventContent(eventOid);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Both branches launch the event, so a failed migration still opens the app.
                if (result) {
                    //Migration complete, launch event
                    EventController.begin();
                } else {
                    //failed, not much to do here, but try to launch something so users have feedback
                    EventController.begin();
                }
            }
        };
        // Runs the task through the New Relic AsyncTask wrapper.
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }
}
