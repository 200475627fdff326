package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells the side navigation's sections when content they show changes: each registered
 * {@link ChangeObserver} is called on the main thread when its uri, or a uri below it, is notified
 * as changed.
 */
public class UriChangeObserver {

    public interface ChangeObserver {
        void onChange(Uri uri);
    }

    private final ContentResolver contentResolver;
    /**
     * The main looper means observers run on the UI thread and can change the rows directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UriChangeObserver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /** Starts observing; keep the result to {@link #unregister} it. */
    ContentObserver register(final Uri uri, final ChangeObserver observer) {
        // Older platforms call only the one-argument onChange, so both forms reach the observer.
        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                observer.onChange(uri);
            }

            @Override
            public void onChange(boolean selfChange, Uri changedUri) {
                // The uri that changed is passed when the platform gives one, otherwise the
                // registered uri.
                observer.onChange(changedUri != null ? changedUri : uri);
            }
        };
        // true makes changes to uris below this one notify as well.
        contentResolver.registerContentObserver(uri, true, contentObserver);
        return contentObserver;
    }

    void unregister(ContentObserver contentObserver) {
        contentResolver.unregisterContentObserver(contentObserver);
    }
}
