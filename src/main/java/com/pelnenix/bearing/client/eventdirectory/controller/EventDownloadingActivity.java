/*
 * Shows a waiting screen while a bound background service downloads an event, then opens that
 * event. onStart binds the service, registers a local broadcast receiver and asks for storage
 * write permission. Once permission is granted, WriteStoragePermissionDelegate sends the download
 * request through the service's Messenger. The receiver's callbacks update the shown event name,
 * report errors, or on completion store per-event preferences and start the splash screen with the
 * downloaded event. Back press and the cancel button send a cancel message, log an analytics
 * action and reset the data center, while onStop unbinds the service and unregisters the receiver.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class EventDownloadingActivity extends BaseGameActivity
    implements DownloadReceiver.DownloadReceiverDelegate, IScreenLockable,
	ManagedPermissionActivity {
    /**
     * Log tag used when a download is cancelled without a LightWeightEvent.
     */
    final static String TAG = "EventDownloadingActivity";

    /**
     * Null whenever no receiver is registered; the register and unregister methods keep at most
     * one registration alive at a time.
     */
    private DownloadReceiver broadcastReceiver;

    /**
     * Read from the launch intent in onCreate and also read by WriteStoragePermissionDelegate to
     * build the download request, which is why these fields are package-private.
     */
    String eventOid;
    String directoryInfoUrl;
    /**
     * May be null if the intent carried none; onDownloadStart replaces it with one built from the
     * downloaded event.
     */
    private LightWeightEvent lightWeightEvent;

    /** {@code true} if the download was initiated from an email */
    boolean initiatedFromEmail;
    /**
     * Passed to the analytics engine when the user cancels.
     */
    private TrackedParameterContext metricContext;
    // The permission manager.
    private PermissionManager permissionManager;


    /** Messenger for sending messages to the event download service. */
    Messenger eventDownloadService;

    /** Whether or not the activity is bound to the event download service. */
    boolean eventDownloadServiceBound;

    /**
     * Connection to the event download service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName componentName,
		IBinder binder) {
	    // Wraps the binder so requests can be sent as Messages; a non-null messenger is what the
	    // send methods check before sending.
	    eventDownloadService = new Messenger(binder);
	    eventDownloadServiceBound = true;
	    // Signals that the service connection is established
	    countDownLatch.countDown();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	    // Clearing the messenger makes sendMessageToEventDownloadService and cancelDownload skip
	    // sending until the service reconnects.
	    eventDownloadService = null;
	    eventDownloadServiceBound = false;
	}
    };

    /**
     * Starts at a count of one and is released once per connection; unbindEventDownloadService
     * swaps in a fresh latch so the next bind can signal again.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Helper method for building the intent to launch the activity
     */
    public static Intent buildEventDownloadingIntent(Context context,
	    String eventOid, String directoryInfoUrl,
	    LightWeightEvent lightWeightEvent,
	    TrackedParameterContext metricContext) {
	// Same as the overload below with fromEmail set to false.
	return buildEventDownloadingIntent(context, eventOid, directoryInfoUrl,
		lightWeightEvent, false, metricContext);
    }

    public static Intent buildEventDownloadingIntent(Context context,
	    String eventOid, String directoryInfoUrl,
	    LightWeightEvent lightWeightEvent, boolean fromEmail,
	    TrackedParameterContext metricContext) {

	// The extra keys here must match the ones read back in onCreate.
	Intent intent = new Intent(context, EventDownloadingActivity.class);
	intent.putExtra("eventOid", eventOid);
	intent.putExtra("directoryInfoUrl", directoryInfoUrl);
	intent.putExtra("lightWeightEvent", lightWeightEvent);
	intent.putExtra("initiatedFromEmail", fromEmail);
	// Stored as a Serializable and read back with getSerializableExtra plus a cast.
	intent.putExtra("metricContext",
		metricContext);
	return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Applies the screen lock state before the layout is inflated.
	updateLockState();
	setContentView(R.layout.event_downloading_layout);

	// Initialize the permission manager.
	permissionManager = new PermissionManager(this);

	eventOid = getIntent().getStringExtra("eventOid");
	directoryInfoUrl = getIntent().getStringExtra("directoryInfoUrl");
	lightWeightEvent =
		getIntent().getParcelableExtra("lightWeightEvent");
	initiatedFromEmail = getIntent()
		.getBooleanExtra("initiatedFromEmail", false);
	metricContext = (TrackedParameterContext)
		getIntent().getSerializableExtra(
		"metricContext");

	// Initialize the download progress bar with the oid to track the
	// download if it is already in progress.
	DownloadProgressBar downloadProgressBar =
		(DownloadProgressBar) findViewById(R.id.downloading_progress_bar);
	// Giving the bar the oid lets it follow a download that is already in progress.
	downloadProgressBar.setOid(eventOid);

	// The hint stays empty until a name is known; onDownloadStart calls this again once the event
	// arrives.
	updateEventName();

	findViewById(R.id.cancel_download).setOnClickListener(
	    new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    // Routing through onBackPressed makes the button run the same cancel logic as the back
		    // key.
		    onBackPressed();
		}
	    });

	showSpinner();
    }

    private void showSpinner() {
	// Only a non-custom app swaps the default spinner for the hub spinner; a custom app keeps the
	// layout's default.
	if (!ApplicationDelegate.isCustomApp()) {
	    findViewById(R.id.progress_spinner).setVisibility(View.GONE);
	    findViewById(R.id.attendee_hub_progress_spinner)
		    .setVisibility(View.VISIBLE);
	}
    }

    private void updateEventName() {
	TextView eventNameView = findViewById(R.id.downloading_progress_hint);
	String eventName =
		lightWeightEvent != null ? lightWeightEvent.getName() : null;
	// A null LightWeightEvent or an empty name gives an empty hint instead of a sentence with a
	// blank name.
	final String text =
		!TextUtils.isEmpty(eventName) ? getString(R.string.event_loading_downloading_help_text, eventName)
			: "";
	eventNameView.setText(text);
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Re-applied on every resume so the app theme colours are set each time the screen is shown.
	stylingProgressBar(findViewById(R.id.downloading_progress_bar));
    }

    private void stylingProgressBar(@Nullable ProgressBar
	    indeterminateProgressBar) {
	// Returns early when the view is missing from the layout.
	if (indeterminateProgressBar == null) {
	    return;
	}
	ProgressUtil.themeIndeterminateProgressBarWithAppTheme(
		indeterminateProgressBar);
	// The track is tinted light grey and the filled part in the app button colour, both with
	// SRC_IN so the tint replaces the drawable's colour.
	indeterminateProgressBar.setProgressBackgroundTintList
		(ColorStateList.valueOf(getResources().getColor(R.color.cc_light_grey)));
	indeterminateProgressBar.setProgressBackgroundTintMode
		(PorterDuff.Mode.SRC_IN);
	indeterminateProgressBar.setProgressTintList
		(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
	indeterminateProgressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
    }

    public void updateLockState() {
	ScreenLocker.updateLockState(this);
    }

    @Override
    protected void onStart() {
	super.onStart();
	// The order is: bind the service, register the receiver, request permission, then warn if
	// offline. The permission grant is what triggers the download request.
	AndroidUtility.dismissKeyboard(this);

	// Bind to Service
	bindEventDownloadService();

	// Register Broadcast Receiver
	registerEventDownloadBroadcastReceiver();

	// Request permission.
	getPermission();

	// The offline dialog does not stop the steps above; its OK button backs out, which cancels the
	// download.
	if (!NetworkAvailabilityCheck.isOnline()) {
	    showDeviceOfflineDialog();
	}
    }

    @Override
    protected void onStop() {
	super.onStop();
	// Undoes the onStart binding and registration so no callbacks reach a stopped activity.
	unbindEventDownloadService();
	unregisterEventDownloadBroadcastReceiver();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running.
     */
    private void bindEventDownloadService() {
	// Bind to Service
	bindService(new Intent(this, EventDownloadService.class),
		serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindEventDownloadService() {
	// Unbind from Service
	if (eventDownloadServiceBound) {
	    // Reset binding state
	    eventDownloadServiceBound = false;

	    // A fresh latch lets the next connection count down again.
	    countDownLatch = new CountDownLatch(1);
	    unbindService(serviceConnection);
	}
    }

    /** Gets the permission manager object. */
    @Override
    public PermissionManager getPermissionManager() {
	return permissionManager;
    }

    /** Receives the result of a requested permission. */
    @Override
    public void onRequestPermissionsResult(
	int requestCode, @NonNull String[] permissions,
	@NonNull int[] grantResults) {
	// Forwards the result to the permission manager, which reports it to the delegate passed in
	// getPermission.
	permissionManager.onRequestPermissionsResult(
	    requestCode, permissions, grantResults);
    }

    private void showDeviceOfflineDialog() {
	final AlertDialogFragment.DialogOnClickListener clickListener =
		new AlertDialogFragment.DialogOnClickListener() {
		    @Override
		    public void doPositiveClick(AlertDialogFragment dialog) {
			EventDownloadingActivity.this.onBackPressed();
		    }
		};
	// When the dialog already exists, for example after the activity is recreated, only its
	// listener is reattached so a second copy is not shown.
	AlertDialogFragment fragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogTagDeviceOffline");
	if (fragment != null) {
	    fragment.setDelegate(clickListener);
	    return;
	}
	fragment = AlertDialogFragment.newInstance();
	fragment.setArguments(
		getString(R.string.directory_offline_download_event_modal_header),
		getString(R.string.directory_offline_download_event_modal_message),
		getString(R.string.universal_ok));
	fragment.setDelegate(clickListener);
	// Not cancelable, so the only way out is OK, which calls onBackPressed.
	fragment.setCancelable(false);
	fragment.show(getSupportFragmentManager(), "dialogTagDeviceOffline");
    }

    /** Gets the storage write permission. */
    private void getPermission() {
	final WriteStoragePermissionDelegate permissionDelegate =
		new WriteStoragePermissionDelegate(this, this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
	// Request code 34; the rationale message has the app display name formatted into it.
	getPermissionManager().requestPermission(
		34,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		permissionDelegate,
		String.format(getString(R.string.event_download_permission_request_message),
			getString(R.string.app_display_name)));
    }

    /**
     * Registers a receiver for event download broadcasts
     */
    final void registerEventDownloadBroadcastReceiver() {
	// Unregister any existing registrations
	unregisterEventDownloadBroadcastReceiver();

	// Create new broadcast receiver and register it
	broadcastReceiver = new DownloadReceiver(this, "event");
	// LocalBroadcastManager keeps these broadcasts inside the app process.
	LocalBroadcastManager.getInstance(this).registerReceiver(
		broadcastReceiver,
		broadcastReceiver.getIntentFilter()
	);
    }

    @Override
    public void onDownloadStart(JSONObject download) {
	// If the JSON cannot be parsed into an Event, the previous LightWeightEvent is kept and the
	// name is refreshed from it.
	Event event = Event.fromJSON(download);
	if (event != null) {
	    lightWeightEvent = LightWeightEvent.fromEvent(event);
	}
	updateEventName();
    }

    /**
     * Progress is not handled here.
     */
    @Override
    public void onDownloadUpdate(JSONObject download, int progress) {
    }

    @Override
    public void onDownloadComplete(JSONObject download) {
	// Tells observers of the events URI that the event list changed.
	getContentResolver().notifyChange(AppContentProvider.getEventsUri(),
		null);

	// The banner index is keyed by this event's oid, while the calls below use eventOid from the
	// intent.
	Event newEvent = Event.fromJSON(download);

	// Ensure current banner index is initialized before event opens
	PreferencesHelper.setCurrentBannerIndexForEvent(newEvent.getOid(), 0);
	// Flag that this event has been opened before
	PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
	// Register the event for notifications
	NotificationSyncHelper.registerForEventNotifications(eventOid);
	// Store the data center for this event
	PreferencesHelper.setEventDataCenter(eventOid,
		HostProviderManager.getCurrentDataCenter());

	// Launch the event
	Event.setSelectedEvent(newEvent);
	// The splash screen receives the downloaded event as an extra.
	Intent openEventGuide =
		new Intent(EventDownloadingActivity.this,
			SplashController.class);
	openEventGuide.putExtra(
		"com.pelnenix.activeEvent",
		newEvent);

	// Unregistering before leaving means no further download broadcasts reach this screen.
	unregisterEventDownloadBroadcastReceiver();

	startActivity(openEventGuide);
	AuthenticationHelper.checkUserAccess(EventDownloadingActivity.this);
	finish();
    }

    @Override
    public void onDownloadError(Exception exception) {
	// No event downloaded, revert to the default data center
	HostProviderManager.resetDataCenterToDefault();

	// A network error reopens the offline dialog; any other failure only shows a short toast.
	if (exception instanceof NetworkErrorException) {
	    showDeviceOfflineDialog();
	} else {
	    Toast.makeText(ApplicationDelegate.getContext(),
		R.string.directory_event_download_failed_toast,
		Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * The null check makes repeated calls no-ops; onStart, onStop, finish and onDownloadComplete
     * all call it.
     */
    private void unregisterEventDownloadBroadcastReceiver() {
	if (broadcastReceiver != null) {
	    LocalBroadcastManager.getInstance(this)
		    .unregisterReceiver(broadcastReceiver);
	    broadcastReceiver = null;
	}
    }

    /**
     * Broadcast a failure to prepare an event for launch
     */
    final void sendEventPrepareFailedBroadcast(String eventOid) {
	// Broadcast locally with the event oid when a request could not be delivered to the service.
	Intent intent = new Intent("com.pelnenix.event.DownloadError");
	intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Send a message to the event download service
     */
    protected void sendMessageToEventDownloadService(String eventOid,
	    String directoryInfoUrl) {
	// Does nothing while the service is not connected. The delegate calls this on a background
	// thread after a 300 ms delay.
	if (eventDownloadService != null) {
	    // Task type 3, marked as user initiated, with the directory URL and the event oid.
	    EventDownloadRequest request = new EventDownloadRequest.Builder()
		    .taskType(3)
		    .isUserInitiated(true)
		    .directoryInfoUrl(directoryInfoUrl)
		    .eventOid(eventOid)
		    .build();

	    Message message = Message.obtain(null,
		    3, request);
	    try {
		eventDownloadService.send(message);
	    } catch (RemoteException e) {
		// A failed delivery is reported through the failure broadcast.
		sendEventPrepareFailedBroadcast(eventOid);
	    }
	}
    }

    @Override
    public void onBackPressed() {
	// The cancel runs before the activity is popped, while the service binding is still live.
	cancelDownload();
	super.onBackPressed();
    }

    private void cancelDownload() {
	if (lightWeightEvent == null) {
	    CCLogger.warn(TAG,
		    "Cancelling download without LightWeightEvent present");
	}
	// Logged even when lightWeightEvent is null, after the warning above.
	AnalyticsEngine.logEventDirectoryMetrics(metricContext,
		TrackedActionType.EVENT_DIRECTORY_ACTION, lightWeightEvent,
		TrackedParameterValue.EVENT_ACTION_CANCEL);
	if (eventDownloadService != null) {
	    // The cancel message carries the event oid as its object; send failures are ignored
	    // because the screen is closing anyway.
	    Message message = Message.obtain(null,
		    7, eventOid);
	    try {
		eventDownloadService.send(message);
	    } catch (RemoteException | NullPointerException re) {
		// no point in doing anything besides exiting
	    }
	}
	// Resets the data center whether or not the cancel message was sent.
	HostProviderManager.resetDataCenterToDefault();
    }

    @Override
    public void finish() {
	// Ensures no broadcast callback runs after finish, whichever path finishes the screen.
	unregisterEventDownloadBroadcastReceiver();
	super.finish();
    }
}
