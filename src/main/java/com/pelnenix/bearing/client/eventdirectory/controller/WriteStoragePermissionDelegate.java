package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionFact;
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionItem;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

/**
 * Receives Permissions request status for {@link
 * EventDownloadingActivity#getPermission()}
 */
class WriteStoragePermissionDelegate extends PermissionDelegate {
    /**
     * Delegate for the write-storage permission asked for in EventDownloadingActivity. On grant it
     * registers the receiver, tracks the action and sends the download request; on denial it
     * closes the screen.
     */
    final EventDownloadingActivity activity;

    WriteStoragePermissionDelegate(EventDownloadingActivity activity,
		    Context context, @NonNull String permissionString) {
	super(context, permissionString);
	this.activity = activity;
    }

    /** Handles the request for download permission. */
    @Override
    public void onPermissionGranted() {
	// Register Event Download Broadcast Receiver
	activity.registerEventDownloadBroadcastReceiver();

	// Track the directory action
	CCAnalyticsExtentions.trackFact(() -> {
	    // Reference is "email" or "directory" depending on the launch extra; the label is the
	    // event oid.
	    final String ref = activity.initiatedFromEmail ? "email" :
		    "directory";
	    final String action = "event";
	    final String label = activity.eventOid;
	    final CCDirectoryActionItem item = new CCDirectoryActionItem(ref,
		    action, label, null, null);
	    return new CCDirectoryActionFact(item);
	});

	// Send the download request to the service after a short delay
	new Handler().postDelayed(() ->
		new AsyncTask<String, Void, Void>(){
		    @Override
		    protected Void doInBackground(String... params) {
			activity.sendMessageToEventDownloadService(params[0],
				activity.directoryInfoUrl);
			return null;
		    }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
			activity.eventOid)
	    , 300);
    }

    /** Handles the failure of getting download permission. */
    @Override
    public void onPermissionDenied() {
	super.onPermissionDenied();

	// Close Event Downloading Screen
	activity.finish();
    }
}
