/*
 * Rotates through the banners of the selected event on a timer and tells a bound delegate each
 * time the shown banner changes. onCreate restores the saved banner position for the event,
 * registers content observers and local broadcasts, and then loads the banners. reloadBanners
 * fetches them on a background thread and then starts the rotation. Every rotation picks the next
 * banner, notifies the delegate, and schedules itself again after that banner's interval. All
 * timing goes through one Handler whose queue is cleared before each reschedule, so at most one
 * rotation task is pending.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class BannerService extends Service {

    private static final String TAG = BannerService.class.getSimpleName();

	/**
	 * Created with the no-argument constructor, so it posts to the thread that creates the
	 * service. Both the timer task and the content observer callbacks run there.
	 */
	private Handler handler = new Handler();
	private IBinder binder = new BannerServiceBinder();
	private BannerTimerTask task;
	/**
	 * Position of the banner now shown. This is the value saved per event, and it is not the
	 * position of the banner shown next.
	 */
	private int currentBannerIndex;
	/**
	 * Position to show on the next rotation. It can run past the end of the list, because
	 * prepareAndTriggerBannerRotation wraps it with a modulo.
	 */
	private int nextBannerIndex;

	List<Banner> banners = new ArrayList<Banner>();
	private Banner nextBanner;
	private IBannerServiceDelegate bannerServiceDelegate;
	private BroadcastReceiver receiver;
	private String eventOid;
	private BannerContentObserver contentObserver;

	boolean isPaused;
	private boolean isDestroyed;
	private long bannerStartedTime;
	private long lastBannerDurationLeft;

	public BannerService() {

	}

	public class BannerServiceBinder extends Binder {

		/**
		 * Lets a client bound in the same process get the service instance, so it can call
		 * setDelegate, getNextBanner and the pause and resume methods.
		 */
		BannerService getService() {
			return BannerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before registerDataUpdateEvent and reloadBanners, because both read eventOid.
		restoreCurrentBannerIndexForEvent();
        registerDataUpdateEvent();
		task = new BannerTimerTask();
        // Clears anything queued before the first reload schedules the rotation.
        handler.removeCallbacksAndMessages(null);
		registerBroadcastListener();
		reloadBanners();
	}

	private void restoreCurrentBannerIndexForEvent() {
		eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            // Both indices are set to the saved value, so the banner that was showing is shown
            // again first. If no event is selected, eventOid becomes null and both indices keep
            // their previous values.
            nextBannerIndex = currentBannerIndex = PreferencesHelper.getCurrentBannerIndexForEvent(eventOid);
        }
	}

	private void saveCurrentBannerIndexForEvent() {
        if (eventOid != null) {
            PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, currentBannerIndex);
        }
	}

	@Override
	public void onDestroy() {
		saveCurrentBannerIndexForEvent();
		// Checked by a reload that finishes after destruction, so it does not touch the list or
		// restart the timer.
		isDestroyed = true;
        unregisterDataUpdateEvent();
        handler.removeCallbacksAndMessages(null);
        unregisterBroadcastListener();
		bannerServiceDelegate = null;
		super.onDestroy();
	}

	private class BannerTimerTask implements Runnable {

		@Override
		public void run() {
			prepareAndTriggerBannerRotation();
		}
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return binder;
	}

	public void setDelegate( IBannerServiceDelegate bannerServiceDelegate ) {
		this.bannerServiceDelegate = bannerServiceDelegate;
	}

	/**
	 * Cancels the pending rotation, so the old banner list cannot rotate while the new one loads;
	 * onPostExecute then restarts the timer.
	 */
	public void reloadBanners() {
        handler.removeCallbacksAndMessages(null);
		new AsyncTask<Void, Void, BannerParameters>() {
			@Override
			protected BannerParameters doInBackground( Void... params ) {
				BannerParameters banner = new BannerParameters();

                // With no event selected, returns empty parameters, and Banner.getBanners receives
                // them as is.
                if (TextUtils.isEmpty(eventOid)) {
                    return banner;
                }
				Banner.getIdentifiers(eventOid, banner);
				Banner.getPriorities( banner );
				return banner;
			}

			@Override
			protected void onPostExecute( BannerParameters bannerParameters ) {
				if (isDestroyed) {
					return;
				}
				// The list is replaced on the handler's thread, which is also the thread where
				// rotation reads it.
				banners.clear();
				List<Banner> targetedBanners = Banner.getBanners( bannerParameters, true, false );
				if ( targetedBanners != null ) {
					banners.addAll( targetedBanners );
				}
				prepareAndTriggerBannerRotation();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	public Banner getNextBanner() {
		return nextBanner;
	}

	private void registerDataUpdateEvent() {
        try {
            contentObserver = new BannerContentObserver(handler);
            // The observers are registered again on an event change, so they watch the event
            // that is currently selected.
            Uri uri = EventContentProvider.buildEntityUri(eventOid, "banners").build();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                getContentResolver().registerContentObserver(uri, true, contentObserver);
            }

            uri = EventContentProvider.buildEntityUri(eventOid, "group-restrictions").build();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                getContentResolver().registerContentObserver(uri, true, contentObserver);
            }
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "registerDataUpdateEvent", "The url for observer is empty or invalid - " + e.getMessage());
        }
	}

	private void unregisterDataUpdateEvent() {
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

	private void registerBroadcastListener() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if ("com.pelnenix.userUpdated".equals(action)) {
					reloadBanners();
				} else if ("com.pelnenix.eventDidChange".equals(action)) {
					// Appending "" turns a null oid into the text "null", so equals also works
					// when either side is null.
					String newEventOid = Event.getSelectedEventOid() + "";
					String currentEventOid = eventOid + "";
					// verify if selected event changed
					if (!newEventOid.equals(currentEventOid)) {
						// Saves the position under the old event before eventOid is replaced, then
						// loads the saved position of the new event. The observers are
						// re-registered so they watch the new event's URIs.
						saveCurrentBannerIndexForEvent();
						restoreCurrentBannerIndexForEvent();
						unregisterDataUpdateEvent();
						registerDataUpdateEvent();
						reloadBanners();
					}
                }
			}
		};

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelnenix.userUpdated");
		intentFilter.addAction("com.pelnenix.eventDidChange");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
	}

	private void unregisterBroadcastListener() {
		if (receiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	void prepareAndTriggerBannerRotation() {
		// Reset flag
		isPaused = false;

		// Mark time to initialize counters
		bannerStartedTime = System.currentTimeMillis();
		lastBannerDurationLeft = 0;

		// First mark current banner index in the view and store index for next rotation
		if( !banners.isEmpty() ) {
			// The modulo wraps the position and also fits a restored index to a shorter list.
			// Example: with 3 banners and nextBannerIndex 3, currentBannerIndex becomes 0.
			currentBannerIndex = nextBannerIndex % banners.size();
			nextBanner = banners.get( currentBannerIndex );
			nextBannerIndex = currentBannerIndex + 1;
		} else {
			// With no banners, the delegate is still notified, and getNextBanner returns null.
			currentBannerIndex = 0;
			nextBanner = null;
		}

		// Notify banner activity with new index
		if (bannerServiceDelegate != null) {
			bannerServiceDelegate.bannerTimerFired();
		}

		// Schedule next banner rotation
		long nextTimerDuration = nextBanner != null ?
				1000 * nextBanner.getBannerIntervalSeconds() : // Next banner interval (server defined)
				1000 * 60; // One minute if 0 banners mode

		// Removes any earlier post, so only one rotation is pending.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(task, nextTimerDuration);
	}

	public void pauseBannerRotation() {
		if (isPaused) {
			return;
		}

		// Mark that banner timer is paused and calculate remaining interval
		isPaused = true;
		// Uses the same interval as the schedule: the banner's seconds, or 60 when there is no
		// banner.
		long bannerDuration = (1000*(nextBanner != null ? nextBanner.getBannerIntervalSeconds():60));
		// Example: with a 10 s banner paused 4 s after it started, 6000 ms remain.
		lastBannerDurationLeft = bannerDuration - (System.currentTimeMillis() - bannerStartedTime);
		handler.removeCallbacksAndMessages(null);
	}

	public void resumeBannerRotation() {

		if (!isPaused) {
			return;
		}

		// Reset pause flag and schedule with remaining time interval
		isPaused = false;
		// A pause that came after the interval had already run out gives a negative remainder, so
		// the rotation happens at once.
		long remainingTime = lastBannerDurationLeft > 0 ? lastBannerDurationLeft : 0;
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(task, remainingTime);

	}

	// #############################################################
	// ############## INNER CLASSES
	// #############################################################

	private class BannerContentObserver extends ContentObserver {

		public BannerContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Sends the one-argument callback to the URI variant, so either form reloads the
			// banners.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			reloadBanners();
		}

	}

}
