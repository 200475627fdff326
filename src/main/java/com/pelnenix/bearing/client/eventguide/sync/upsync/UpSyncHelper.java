/*
 * Drains the upsync queue. Each item is removed from the cache, resolved to a local object and
 * sent to the server by DELETE, POST or PUT. The server's answer decides whether the local object
 * is stamped as synced, deleted, or the item is put back for a later run. sync loops until the
 * queue is empty, an item sets abandonSync, or the shared interrupt flag is seen; the busy flag
 * keeps a second sync call on this instance out of the loop. lastUpSync is set only in the
 * constructor, so every item synced by one helper gets the same time.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued upsync items from the {@link UpsyncCache} to the server, one at a time.
 *
 * Note that the upsync helper is designed to operate as a single thread.  It maintains
 * state about the operation being performed.
 */
public class UpSyncHelper implements ISyncTask {
	
	private static final String TAG = "UpSyncHelper";

	/**
	 * busy guards the queue loop; interrupt is shared with the caller and is only read or set
	 * here.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();
	private final AtomicBoolean interrupt;
	private final UpsyncCache cache;
	private Date lastUpSync;
	private boolean abandonSync;

	UpSyncHelper(AtomicBoolean interrupt, UpsyncCache data) {
		this.interrupt = interrupt;
        this.cache = data;
		resetLastUpSyncDate();
	}

    /**
     * Builds POST and PUT bodies. When includeAccessToken is true the token is added as
     * "access_token", and a null syncable yields an object holding only the token. A JSONException
     * while adding the token is ignored.
     */
    public static JSONObject getParamsForSyncObject(IUpSyncable upsync, boolean includeAccessToken) {
        final JSONObject result = upsync.getSyncable();

        if (includeAccessToken) {
            JSONObject data = null == result ? new JSONObject() : result;
            try {
                data.put("access_token", AuthenticationHelper.getLocalAccessToken());
            } catch (JSONException e) { }
            return data;
        }

        return result;
    }

	/**
	 * Runs the upsync process on the calling thread without a done-message receiver.
	 */
	@Override
	public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException {
		// Reset on each run so a flag left by an earlier abandoned run does not stop this one.
		abandonSync = false;

		// Without profile info nothing is sent, but the done message is still delivered.
		if (User.getInstance().hasProfileInfo()) {
			// only one allowed at a time
			if (busy.compareAndSet(false, true)) {
				while (cache.peek() != null) {
					poll();
					// if abandoned sync is flagged, stop processing the queue
					if (abandonSync) break;
					// Checked after each item, so an interrupt stops the loop only between items;
					// the item just handled is already out of the queue or has been re-enqueued.
					checkInterrupt();
				}
			}
			// clear busy flag so next upsync can start again
			busy.set(false);
		}

        // Reached after a normal finish; an InterruptedException from checkInterrupt skips it.
        SyncTaskHelper.sendDoneMessage(this, messenger);
	}

	@Override
	public void interrupt() {
		interrupt.set(true);
	}

	public void checkInterrupt() throws InterruptedException {
		if (interrupt.get()) {
			throw new InterruptedException();
		}
	}

	private void poll() {
		// The cache saves on every poll, so the item is gone from storage unless processQueueItem
		// re-enqueues it.
		final QueuedShareItem queueItem = cache.poll();
		
		processQueueItem(queueItem);
	}
	
	/**
	 * Returns true only when the server reports success. It returns false for a null item, a POST
	 * or PUT with nothing to send, an unhandled method, a null result or a server error; poll
	 * ignores the return value.
	 */
	@SuppressWarnings("static-access")
	private boolean processQueueItem(QueuedShareItem queueItem) {
		if (queueItem == null) {
			return false;
		}

		Object resolvedObject;
		// Feed items are reloaded by oid so the current local copy is sent; other tables use the
		// object stored in the queue item.
		if ("feed_items".equals(queueItem.getTableName())) {
			resolvedObject = FeedItem.findFirstByOid(queueItem.getOid());
		} else {
			resolvedObject = queueItem.getItem();
		}
		JSONObject data = (resolvedObject instanceof IUpSyncable) ? UpSyncHelper.getParamsForSyncObject((IUpSyncable) resolvedObject, true) : null;
		CompassHttpResult hubResult;

		// ---- Handle based on queued method ----
		switch (queueItem.getMethod()) {
			case DELETE:
				// DELETE sends no body, so the token goes on the URL as a query string.
				String url = appendAccessToken(queueItem.getUrl());
				hubResult = CompassHttpClient.getInstance().synchronousDelete(url, null);
                // note that delete requires no more work if successful. Assign resolvedObject = null
                // and skip onSyncSuccess()
                if (hubResult.getError() == null) {
                    if (resolvedObject instanceof SyncObject) {
                        ((SyncObject) resolvedObject).delete();
                    }
                    resolvedObject = null;
                }

                break;

			case POST:
				// A POST or PUT whose object can't be resolved is dropped, since it has already
				// been polled from the cache.
				if (resolvedObject == null) {
					return false;
				}
				hubResult = CompassHttpClient.getInstance().synchronousPost(queueItem.getUrl(), data);
				break;

			case PUT:
				if (resolvedObject == null) {
					return false;
				}
				hubResult = CompassHttpClient.getInstance().synchronousPut(queueItem.getUrl(), data);
				break;

			default:
				return false;
		}

		if (hubResult == null) {
			return false;
		}
		
		// ---- Return Result ----
		if (hubResult.getError() != null) {
			CCLogger.error(TAG, "processQueueItem", String.format("upsync failed with hubError=%s queueItem=%s", hubResult.getError().getHubErrorMessage(), queueItem.toString()));
			// Timeouts, offline and unauthorized errors put the item back and stop the run,
			// leaving the item for the next pass.
			if (processFailureResult(hubResult.getError()) == true) {
				cache.enqueue(queueItem);
				abandonSync = true;
				return false;
			} else if ((hubResult.getError().getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND)
			    		&& resolvedObject instanceof ScheduleItemInvitee &&
			    		null != SyncObject.findFirstByOid(ScheduleItem.class, ((ScheduleItemInvitee) resolvedObject).getScheduleItemOID())) {
				// The server did not find this invitee, but its schedule item exists locally. The
				// invitee gets a new update date, which moves it behind older items in the
				// date-ordered queue, and the run stops so it is retried later.
				queueItem.setUpdateDateToCurrentDate();
				cache.enqueue(queueItem);
				abandonSync = true;
				return false;
			}
			// Any other error drops the item, since it has already left the cache.
			return false;
		} else {
			// Feed items are stamped through updatedAt rather than lastSync. After a successful
			// DELETE resolvedObject is null, so resetLastUpSyncDate returns at once and
			// onSyncSuccess is skipped.
			if (resolvedObject instanceof FeedItem) {
				FeedItem feedItem = (FeedItem) resolvedObject;
				feedItem.setUpdatedAt(lastUpSync);
				feedItem.save();
			} else {
				resetLastUpSyncDate((SyncObject) resolvedObject);
				if (resolvedObject instanceof IUpSyncable) {
					((IUpSyncable) resolvedObject).onSyncSuccess(hubResult);
				}
			}
		}

		return true;
	}

    private String appendAccessToken(String url){
        return url + "?" + getAccessTokenForPost();
    }
	
	private String getAccessTokenForPost() {
		return "access_token=" + AuthenticationHelper.getLocalAccessToken();
	}
	
	/**
	 * True marks a temporary or authorization failure, for which the item is kept and retried.
	 */
	boolean processFailureResult(HubError error) {
		switch (error.getStatusCode()) {
			case NETWORK_REQUEST_TIMEOUT:
				//fall through
			case GATEWAY_TIMEOUT:
				//fall through
			case DEVICE_OFFLINE:
				//fall through
			case UNAUTHORIZED_REQUEST:
				return true;
			default:
				return false;
		}
	}
	
	private void resetLastUpSyncDate() {
		lastUpSync = new Date();
	}
	
	private void resetLastUpSyncDate(SyncObject syncObject) {
		if(syncObject == null)
            return;
		syncObject.setLastSync(lastUpSync);
		syncObject.update();
	}
}
