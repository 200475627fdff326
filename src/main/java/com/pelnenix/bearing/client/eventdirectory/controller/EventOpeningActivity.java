/*
 * Opens an event that is already on the device. A background task fetches it and migrates its
 * database, then the task either starts the splash screen or shows an error dialog. onCreate reads
 * the extras and, on the event's first open, registers it for notifications. onResume starts the
 * task only when none exists, and onPause sets a flag that onPostExecute reads so that a failure
 * while paused clears the task for a rerun instead of showing a dialog. If the event cannot be
 * fetched, the locally stored event is selected by oid and name and opened without migration.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;

public class EventOpeningActivity extends BaseGameActivity
	implements IScreenLockable {
    /**
     * Non-null once started; onResume starts the task only while it is null.
     */
    AsyncTask migrationTask;
    /**
     * Set in onPause and cleared in onResume; onPostExecute reads it to decide between showing a
     * dialog and clearing the task.
     */
    boolean onPauseCalled;

    // String extras
    String eventOid;
    String eventName;
    String eventSecret;
    /**
     * Written by doInBackground on a worker thread and read on the main thread in onPostExecute
     * and launchEvent.
     */
    Event event;

    /**
     * Helper method for building the intent to launch the activity
     */
    public static Intent buildEventOpeningIntent(Context context,
	    String eventOid, String eventName, String eventSecret) {
	// The keys must match the ones read in onCreate.
	Intent intent = new Intent(context, EventOpeningActivity.class);
	intent.putExtra("eventOid", eventOid);
	intent.putExtra("eventName", eventName);
	intent.putExtra("eventSecret", eventSecret);
	return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	updateLockState();
	setContentView(R.layout.event_opening_layout);

	// Get String extras
	eventOid = getIntent().getStringExtra("eventOid");
	eventName = getIntent().getStringExtra("eventName");
	eventSecret = getIntent().getStringExtra("eventSecret");

	// If event has not been opened before, notifications should be
	// enabled by default
	if (!PreferencesHelper.hasEventOpenedBefore(eventOid)) {
	    // Flag that this event has been opened before
	    PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
	    // Register the event for notifications
	    NotificationSyncHelper.registerForEventNotifications(eventOid);
	}

	TextView eventNameView = findViewById(R.id.downloading_progress_hint);
	// eventName is formatted in as-is, including when the extra is missing.
	final String text = getString(R.string.event_loading_opening_help_text,
		eventName);
	eventNameView.setText(text);

	showSpinner();
    }

    private void showSpinner() {
	if (!ApplicationDelegate.isCustomApp()) {
	    findViewById(R.id.progress_spinner).setVisibility(View.GONE);
	    findViewById(R.id.attendee_hub_progress_spinner)
		    .setVisibility(View.VISIBLE);
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	AndroidUtility.dismissKeyboard(this);
	// Cleared before the task check so a task finishing after this resume shows its dialog.
	onPauseCalled = false;

	// The task is not restarted after pause and resume unless it failed while paused.
	if (migrationTask == null) {
	    executeEventMigrationTask();
	}
    }

    /**
     * Executes {@link EventOpeningActivity#migrationTask}
     */
    @SuppressLint("StaticFieldLeak")
    public void executeEventMigrationTask() {
	// Assigned before the task runs, so a later onResume sees a non-null task and does not start a
	// second one.
	migrationTask = new AsyncTask<Void, Void, MigrationStatus>() {
	    private Exception e;

	    @Override
	    protected MigrationStatus doInBackground(Void... voids) {
		// Stays SUCCESS when the event is null or an exception occurs; onPostExecute checks the
		// exception and the event before it uses this status.
		MigrationStatus migrationStatus  = MigrationStatus.SUCCESS;
		try {
		    event = Event.getEvent(eventOid, eventSecret, true);
		    if (event != null) {
			CCLogger.info(AppContentProvider.TAG,
				"Attempting Phase II DB migration for event: "
					+ eventOid);
			// The migration result decides whether onPostExecute launches the event or shows an
			// error.
			migrationStatus = EventMigrationTask.newInstance(eventOid).migrateEvent();
		    } else {
			// Fetching the event failed, fall back to the locally stored event
			Event.setSelectedEvent(eventOid, eventName);
			CCLogger.info(AppContentProvider.TAG,
				"Event is null attempting to get the selected event through sLiteDatabse to start the event: "
					+ eventOid);
		    }
		} catch (Exception e) {
		    // The exception is kept rather than rethrown so onPostExecute on the main thread can
		    // react to it.
		    this.e = e;
		}
		return migrationStatus;
	    }

	    @Override
	    protected void onPostExecute(MigrationStatus migrationStatus) {

		// When an exception occurred and the activity is paused, no dialog is shown and the task
		// is cleared so that onResume runs it again.
		if (e != null) {
		    // Failed to download event info
		    if (!onPauseCalled) {
			AlertDialogFragment.buildAndShowDialog(
				R.string.event_download_failed_to_open_event_dialog_title,
				R.string.directory_event_open_failed_message, R.string.universal_ok,
				EventOpeningActivity.this,
				new AlertDialogFragment.DialogOnClickListener() {
				    @Override
				    public void doPositiveClick(AlertDialogFragment dialog) {
					EventOpeningActivity.this.onBackPressed();
				    }
				});
		    } else {
			// Clearing the task lets the next onResume run the whole fetch and migration again.
			migrationTask = null;
		    }
		} else if (event != null) {
		    // A non-null event means the migration ran, so its status picks the next step.
		    openEventWithMigrationResult(migrationStatus);
		} else {
		    // Selects the stored event again on the main thread and opens the splash screen
		    // without the event extra.
		    Event.setSelectedEvent(eventOid, eventName);
		    Intent openEventGuide =
			    new Intent(EventOpeningActivity.this,
				    SplashController.class);
		    startActivity(openEventGuide);
		    AuthenticationHelper.checkUserAccess(EventOpeningActivity.this);
		    finish();
		}
	    }
	}.execute();
    }

    @Override
    protected void onPause() {
	super.onPause();
	onPauseCalled = true;
    }

    protected void openEventWithMigrationResult(
	    EventDatabaseMigrationUtility.MigrationStatus migrationStatus) {
	// A status not listed in these cases leaves the screen as it is.
	switch (migrationStatus) {
	    case SUCCESS:
		launchEvent();
	        break;
	    case OUT_OF_SPACE_ERROR:
		showOutOfSpaceError();
		break;
	    case GENERAL_ERROR:
		showGeneralMigrationError();
		break;
	}
    }

    private void launchEvent() {
	// The event is selected before the splash screen starts, and that screen also gets it as an
	// extra.
	Event.setSelectedEvent(event);

	// Ensure current banner index is initialized before event opens
	PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, 0);

	// Launch the event
	Intent openEventGuide =
		new Intent(EventOpeningActivity.this, SplashController.class);
	openEventGuide.putExtra(
		"com.pelnenix.activeEvent", event);
	startActivity(openEventGuide);
	AuthenticationHelper.checkUserAccess(this);
	finish();
    }

    private void showOutOfSpaceError() {
	// Uses its own out-of-space message; OK backs out of the screen.
	AlertDialogFragment.buildAndShowDialog(
		R.string.event_download_failed_to_open_event_dialog_title,
		R.string.event_database_migration_out_of_space_error_message,
		R.string.universal_ok, EventOpeningActivity.this,
		new AlertDialogFragment.DialogOnClickListener() {
		    @Override
		    public void doPositiveClick(AlertDialogFragment dialog) {
			EventOpeningActivity.this.onBackPressed();
		    }
		});
    }

    private void showGeneralMigrationError() {
	// The same message as the load-failure dialog in onPostExecute.
	AlertDialogFragment.buildAndShowDialog(
		R.string.event_download_failed_to_open_event_dialog_title,
		R.string.directory_event_open_failed_message,
		R.string.universal_ok, EventOpeningActivity.this,
		new AlertDialogFragment.DialogOnClickListener() {
		    @Override
		    public void doPositiveClick(AlertDialogFragment dialog) {
			EventOpeningActivity.this.onBackPressed();
		    }
		});
    }

    public void updateLockState() {
	ScreenLocker.updateLockState(this);
    }
}
