package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

/**
 * This class mimics CursorLoader with much of the same functionality.
 * 
 */
public class LocalCursorLoader extends AsyncTaskLoader<Cursor> {
    private static final String TAG = "LocalCursorLoader";

    /**
     * One observer is shared by every cursor this loader creates.
     */
    final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    /**
     * Only the raw query constructor is shown, so loads use sqlQuery with searchQuery as its
     * arguments.
     */
    private boolean isRawQuery = true;
    private String table;
    private String where;
    private String[] columns;
    private String sqlQuery;
    private String[] searchQuery;
    private String[] whereArgs;
    private String groupBy;
    private String orderBy;
    private String limit;
    private Cursor cursor;

    public LocalCursorLoader(Context context, String query, String[] params) {
        super(context);
        this.sqlQuery = query;
        this.searchQuery = params;
    }

    /**
     * Runs on a worker thread, querying the database and registering the observer on the result.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor;
        if (isRawQuery) {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sqlQuery, searchQuery);
        } else {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForQuery(table, columns, where, whereArgs, groupBy, orderBy, limit, DBContext.DBContextType.EVENT);
        }

        if (cursor != null) {
            // Ensure the cursor window is filled
            cursor.getCount();

            registerContentObserver(cursor, observer);
        }

        return cursor;
    }

    /**
     * Delivers the current cursor if there is one, and loads again if the content changed or there is no cursor yet.
     */
    @Override
    protected void onStartLoading() {
        // A cached cursor is shown right away even if a reload follows.
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    /** Delivers the new cursor and closes the old one. */
    @Override
    public void deliverResult(Cursor cursor) {
        // Cursors delivered after reset are closed because nothing holds them anymore.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been delivered, so the UI never
        // holds a closed cursor. The same cursor delivered twice is kept open.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /** Must be called from the UI thread. */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                // Unregistering may throw if this observer was never registered; that is only
                // logged, and the cursor is still closed.
                cursor.unregisterContentObserver(observer);

            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is not yet registered.");

            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is null.");
            }

            cursor.close();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        closeCursor(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Close the Cursor
        closeCursor(cursor);
        cursor = null;
    }

    /**
     * Registers an observer with a Cursor to watch for data changes on the underlying ContentProvider.
     * @param cursor cursor to register with
     * @param observer observer that is called when data changes
     */
    void registerContentObserver(Cursor cursor, ContentObserver observer) {
        try {
            cursor.registerContentObserver(observer);

        } catch (IllegalStateException e) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is not yet registered.");

        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is null.");
        }
    }
}
