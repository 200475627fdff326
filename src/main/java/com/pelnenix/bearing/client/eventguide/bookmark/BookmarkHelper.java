package com.pelnenix.bearing.client.eventguide.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;

/**
 * Keeps the user's bookmarks on the hub in step with the device: a new bookmark is posted, a
 * removed one deleted (queued for later when offline or logged out).
 */
public class BookmarkHelper {

    private final String tableName;
    private final int bookmarkViewId;

    public BookmarkHelper() {
        // For the static calls and toggleBookmarkSingleAsync, which take their own table. This
        // instance has no table or star view for bindView.
        this(null, null, 0);
    }

    /**
     * For the rows of a list: each row's bookmark star (the view bookmarkViewId) shows and toggles
     * the bookmark of the row's item in tableName.
     */
    public BookmarkHelper(Context context, String tableName, int bookmarkViewId) {
        // The context is not kept.
        this.tableName = tableName;
        this.bookmarkViewId = bookmarkViewId;
    }

    /**
     * Shows the row's star filled when the item (named by its "oid") is bookmarked; a tap toggles
     * the bookmark. A row without the star or an item without an oid shows no star.
     */
    public void bindView(View row, JSONObject item) {
        View found = row != null ? row.findViewById(bookmarkViewId) : null;
        // Also covers a null row and a star view that is not an ImageView.
        if (!(found instanceof ImageView)) {
            return;
        }
        final ImageView star = (ImageView) found;
        // A JSON null oid counts as no oid, as does a missing one.
        final String oid = item != null && !item.isNull("oid") ? item.optString("oid") : null;
        if (TextUtils.isEmpty(oid)) {
            star.setVisibility(View.GONE);
            star.setOnClickListener(null);
            return;
        }
        star.setVisibility(View.VISIBLE);
        // The state is read on every bind, so a recycled row shows its own item's bookmark.
        showBookmark(star, Bookmark.isBookmark(tableName, oid));
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star and the metric follow what toggleBookmark reports: true when the
                // bookmark was created.
                boolean created = Bookmark.toggleBookmark(tableName, oid);
                showBookmark(star, created);
                logMetric(created, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, oid);
            }
        });
    }

    private static void showBookmark(ImageView star, boolean bookmarked) {
        star.setImageResource(bookmarked ? R.drawable.icon_star : R.drawable.icon_star_bordered);
    }

    /** Posts the bookmark when it was just made, else deletes it on the hub. */
    public static void toggleBookmark(Bookmark bookmark, boolean becameBookmark) {
        // true posts the bookmark and false deletes it.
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
        // The bookmark is read and stored off the main thread.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Toggles only when the stored state differs. Asking twice for bookmark = true
                // changes nothing and logs nothing the second time.
                if (Bookmark.isBookmark(tableName, oid) != bookmark) {
                    Bookmark.toggleBookmark(tableName, oid);
                    // After the toggle the stored state equals bookmark, so the metric reports the
                    // new state.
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
        // The delete url ends in the bookmark's oid.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).appendEncodedPath(bookmark.getOid()).toString();
        new CompassHubHandler().doDelete(url, bookmark);
    }

    public static void logMetric(boolean created, TrackedParameterContext actionContext, String tableName, String oid) {
        AnalyticsEngine.logBookmarkMetrics(created ? TrackedActionType.EVENT_BOOKMARK_CREATED : TrackedActionType.EVENT_BOOKMARK_REMOVED,
                actionContext, tableName, oid);
    }
}
