package com.pelnenix.arch.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A view model whose data comes from a content uri: it watches the uri (and, if the subclass
 * names any, local broadcasts) and marks its data stale when they report a change, so the next
 * load reloads. Loads hand their result to deliverResult, which passes it to the callback.
 */
public abstract class ObservedViewModel<T> extends ViewModel {

    /** The last delivered data. */
    protected T data;

    /** True when the watched content changed since the data was loaded. */
    protected boolean contentChanged;

    /**
     * Starts on, so changes seen before any call to setEnableReloadWhenContentChanged mark the
     * data stale.
     */
    private boolean reloadWhenContentChanged = true;
    private ViewModelCallbacks<T> callback;
    private Uri observedUri;
    private ContentObserver contentObserver;
    private BroadcastReceiver broadcastReceiver;

    public void setCallback(ViewModelCallbacks<T> callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    /**
     * Whether a change of the watched content marks the data stale. Off while the screen is being
     * recreated (it reloads by itself), on while it is away.
     */
    public void setEnableReloadWhenContentChanged(boolean enable) {
        this.reloadWhenContentChanged = enable;
    }

    /** Watches this uri (and its descendants) from now on, instead of the one before. */
    public void setObservedUri(Uri uri) {
        Context context = ApplicationDelegate.getContext();
        // The old observer goes first, so after a uri change only the new uri reports changes; a
        // null uri stops watching content altogether.
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        observedUri = uri;
        if (uri != null) {
            // The handler is on the main looper, so onContentChanged runs on the main thread.
            contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            // true also reports changes to uris below this one, such as a single row of a watched
            // table.
            context.getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
        // Called on every uri change, but the receiver is registered once only, and only if the
        // subclass gives a filter; it stays until onCleared.
        registerBroadcastReceiver(context);
    }

    public Uri getObservedUri() {
        return observedUri;
    }

    private void registerBroadcastReceiver(Context context) {
        IntentFilter filter = getBroadcastIntentFilter();
        // The filter is read at the first setObservedUri only; a filter that changes later is not
        // picked up.
        if (broadcastReceiver != null || filter == null) {
            return;
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(context, intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    /** The watched content changed. */
    public void onContentChanged() {
        // While reloads are off the change is dropped, not kept: turning them on again does not
        // mark the data stale.
        if (reloadWhenContentChanged) {
            contentChanged = true;
        }
    }

    /** Local broadcasts that also concern the data; none unless a subclass says. */
    protected IntentFilter getBroadcastIntentFilter() {
        return null;
    }

    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    /** Keeps the new data and hands it, with the data it replaces, to the callback. */
    protected void deliverResult(T newData) {
        // data is replaced before the callback runs, so the callback already sees data equal to
        // newData.
        T oldData = this.data;
        this.data = newData;
        if (callback != null) {
            callback.onLoadFinished(oldData, newData);
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        Context context = ApplicationDelegate.getContext();
        // Both listeners are released here, so the resolver and the broadcast manager no longer
        // reach the cleared model.
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        callback = null;
    }
}
