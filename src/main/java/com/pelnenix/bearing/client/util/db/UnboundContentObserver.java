package com.pelnenix.bearing.client.util.db;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

/**
 * This Observer is not bound to a particular component. Use of this observer involves registration on the ContentResolver.
 *
 */
@Deprecated
public class UnboundContentObserver extends ContentObserver {

	private static final String TAG = UnboundContentObserver.class.getSimpleName();

	private final Runnable task;
	/**
	 * Never set in this class, so it stays false and self-triggered changes are always ignored.
	 */
	private boolean acceptSelfChange;

	/**
	 * Create a ContentObserver that runs the task passed in
	 * @param task The task to run when this observer's method is called.
	 *
	 */
	public UnboundContentObserver(Runnable task) {
		// The Handler binds to the looper of the constructing thread, so that thread must have
		// one, and onChange runs there.
		super(new Handler());
		this.task = task;
	}

	public static void register(Activity context, Uri uri, boolean notifyForDescendants, UnboundContentObserver observer) {
		try {
			context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
		} catch (IllegalArgumentException ex) {
			CCLogger.error(TAG, "register", "invalid URI, event = " + ActiveEventHelper.getActiveEvent(context) + ", uri = " + uri);
		}
	}

	public static void unregister(Activity context, UnboundContentObserver observer) {
		context.getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onChange(boolean selfChange) {
		// Forwards with a null uri so both callback forms follow the same filtering.
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		if (selfChange) {
			if (!acceptSelfChange)
			return;
		}

		if (task != null) {
			task.run();
		}
	}
}
