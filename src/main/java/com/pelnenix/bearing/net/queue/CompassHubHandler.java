/*
 * Sends create, update and delete requests for synced model objects, or defers them when they
 * cannot go out now. Each public method wraps the object in a QueuedShareItem and asks handleLater
 * whether the device is offline, unauthenticated, or blocked from sending ratings for the selected
 * event. If so, the item goes to the SynchronizationClient upsync queue, any callback gets an
 * error on the main thread, and the method returns false. Otherwise doRequest builds a callback
 * request and adds it to the shared NetworkQueue, and the method returns true.
 */
package com.pelnenix.bearing.net.queue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompassHubHandler {

	private static final String TAG = CompassHubHandler.class.getSimpleName();

	private void doRequest(int method, String urlString, HttpClientResultCallback callback, JSONObject json) {
		// An empty header map lets the full overload add headers without a null check.
		doRequest(method, urlString,  callback, json, new HashMap<String, String>());
	}

	private void doRequest(int method, String urlString, HttpClientResultCallback callback, JSONObject json, Map<String, String> headers) {
		NetworkQueue.CallbackRequest req = CallbackRequestFactory.createRequest(method, urlString, callback, json);
		req.addAllHeaders(headers);
		// Volley timeout of 8000 ms with one retry and the default backoff, so a request is tried
		// at most twice.
		req.setRetryPolicy(new DefaultRetryPolicy(8000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		NetworkQueue.getInstance().addToRequestQueue(req);
	}

	public boolean doDelete(String urlString, SyncObject item) {
		// The deletion record is saved before the network check, so the delete is kept locally
		// even when the request is deferred. A save failure is only logged and the delete still
		// proceeds.
		DeletedItem deleted = DeletedItem.from(item);
		try {
		    deleted.save();
		} catch (Exception e) {
		    CCLogger.error(TAG, "doDelete", String.format("Error saving deleted item [deletedItem=%s]. Error message = %s", deleted, e.getLocalizedMessage()), e);    
		}
		QueuedShareItem qItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, urlString, item);

		if (handleLater(null, qItem)) {
			return false;
		} else {
			// The body is the queue item's own JSON (table name, oid, url, method, timestamp), not
			// the object's fields. No callback is given, so the outcome is not reported to the
			// caller.
			JSONObject json = qItem.toJSON();
			doRequest(Request.Method.DELETE, urlString, null, json);
			return  true;
		}
	}
	
	public boolean doUpdate(String urlString, SyncObject item, HttpClientResultCallback callback, boolean uploadFullObject) {
	    JSONObject params = null;
	    
	    // Objects that are not IUpSyncable leave params null, so the PUT is sent with no JSON
	    // body.
	    if (item instanceof IUpSyncable) {
	        params = UpSyncHelper.getParamsForSyncObject((IUpSyncable) item, uploadFullObject);
	    }
	    
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.PUT, urlString, item);
        if (handleLater(callback, queueItem)) {
            return false;
        }
        
		doRequest(Request.Method.PUT, urlString, callback, params);
		return  true;
	}

	public void doCreate(String urlString, SyncObject item) {
		doCreate(urlString, item, null);
	}

	public boolean doCreate(String urlString, SyncObject item, HttpClientResultCallback callback) {
		JSONObject params = null;
		
		if (item instanceof IUpSyncable) {
            // Creates always pass false here, unlike doUpdate, which lets the caller choose.
            params = UpSyncHelper.getParamsForSyncObject((IUpSyncable) item, false);
        }
		
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, urlString, item);
		if (handleLater(callback, queueItem)) {
			return false;
		}

		doRequest(Request.Method.POST, urlString, callback, params);
		
		return  true;
	}

	protected boolean handleLater(final HttpClientResultCallback callback, QueuedShareItem qItem) {
		boolean networkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
		boolean authenticated = AuthenticationHelper.isAuthenticated();
		boolean blocked = blockedFromSyncForType(qItem);
		if (networkAvailable && authenticated && !blocked) {
			return false;
		} else {
            final HubError error = new HubError();
            // Causes are checked in a fixed order. An offline, unauthenticated device reports
            // DEVICE_OFFLINE, and a block is reported only when both other checks pass.
            if (!networkAvailable) {
                error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            } else if (!authenticated) {
                error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
            } else {
                error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                error.setHubErrorMessage("Blocked from sync for this type of action.");
            }
            // The error is posted to the main thread, and a null callback is simply skipped there.
            ThreadUtil.runOnMainThread(() ->
            {
                if (callback != null) {
                    callback.didFinishWithError(error);
                }
            });

			// The item is queued whatever the cause, including a block or the lack of a callback.
			SynchronizationClient.getInstance().enqueueUpsyncItem(qItem);

			return true;
		}
	}

	private boolean blockedFromSyncForType(QueuedShareItem qItem) {
		// True only when the user is blocked from the currently selected event and the item
		// reloads as a Rating. If getItem returns null, the instanceof test fails, so the item
		// counts as not blocked.
		return User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid()) && qItem.getItem() instanceof Rating;
	}

}
