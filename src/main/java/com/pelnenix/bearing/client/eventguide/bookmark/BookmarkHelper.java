package com.pelnenix.bearing.client.eventguide.bookmark;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Keeps the user's bookmarks on the hub in step with the device: a new bookmark is posted, a
 * removed one deleted (queued for later when offline or logged out).
 */
public class BookmarkHelper {

    /** Posts the bookmark when it was just made, else deletes it on the hub. */
    public static void toggleBookmark(Bookmark bookmark, boolean becameBookmark) {
        if (becameBookmark) {
            sendPost(bookmark);
        } else {
            sendDelete(bookmark);
        }
    }

    /**
     * Brings the record's bookmark to the given state in the background (stored, then synced with
     * the hub) and logs the change as made on a detail page; nothing happens when it is already so.
     */
    public void toggleBookmarkSingleAsync(final String tableName, final String oid, final boolean bookmark) {
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Bookmark.isBookmark(tableName, oid) != bookmark) {
                    Bookmark.toggleBookmark(tableName, oid);
                    logMetric(bookmark, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, oid);
                }
                return null;
            }
        }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void sendPost(Bookmark bookmark) {
        new CompassHubHandler().doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString(), bookmark);
    }

    public static void sendDelete(Bookmark bookmark) {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).appendEncodedPath(bookmark.getOid()).toString();
        new CompassHubHandler().doDelete(url, bookmark);
    }

    public static void logMetric(boolean created, TrackedParameterContext actionContext, String tableName, String oid) {
        AnalyticsEngine.logBookmarkMetrics(created ? TrackedActionType.EVENT_BOOKMARK_CREATED : TrackedActionType.EVENT_BOOKMARK_REMOVED,
                actionContext, tableName, oid);
    }
}
