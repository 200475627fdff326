/*
 * Registers and unregisters a ContentObserver with a Context's content resolver. Both come from a
 * wrapper that is held only weakly, so this object does not keep the wrapper alive. Each call
 * reads the wrapper, its context and its observer again. If any of them is gone or null, the call
 * logs a warning and returns without acting.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

public class CCContentObserver {
    private static final String TAG = CCContentObserver.class.getSimpleName();
    /**
     * After the wrapper is garbage-collected, registerSelf and unregisterSelf only log a warning.
     */
    public WeakReference<ContentObserverWrapper> wrapper;

    public interface ContentObserverWrapper {
        ContentObserver getContentObserver();
        Context getContext();
    }

    public CCContentObserver(ContentObserverWrapper wrapper) {
        this.wrapper = new WeakReference<>(wrapper);
    }

    public void registerSelf(Uri uri, boolean notifyForDescendents) {
        if (uri == null) {
            CCLogger.warn(TAG, "registerSelf", "Unable to register content observer for null uri.");
            return;
        }

        ContentObserverWrapper wrapper = this.wrapper.get();
        if (wrapper == null) {
            CCLogger.warn(TAG, "registerSelf", "Unable to register content observer: reference to wrapped content observer lost.");
            return;
        }

        Context context = wrapper.getContext();
        if (context == null) {
            CCLogger.warn(TAG, "registerSelf", "Unable to register content observer for null context.");
            return;
        }

        ContentObserver observer = wrapper.getContentObserver();
        if (observer == null) {
            CCLogger.warn(TAG, "registerSelf", "Unable to register null content observer.");
            return;
        }

        // With notifyForDescendents true, changes notified on URIs below uri are reported as well,
        // such as events/<oid> under events.
        context.getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
    }

    public void unregisterSelf() {
        ContentObserverWrapper wrapper = this.wrapper.get();
        if (wrapper == null) {
            CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister content observer: reference to wrapped content observer lost.");
            return;
        }

        Context context = wrapper.getContext();
        if (context == null) {
            CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister content observer for null context.");
            return;
        }

        ContentObserver observer = wrapper.getContentObserver();
        if (observer == null) {
            CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister null content observer.");
            return;
        }

        // Unregistration goes by observer object, not URI, so getContentObserver must return the
        // same instance that registerSelf registered.
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
