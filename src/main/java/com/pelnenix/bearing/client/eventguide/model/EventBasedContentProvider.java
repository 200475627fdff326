/*
 * Base content provider that serves one table per subclass from the currently open event database.
 * Every operation first picks a database from the URI's first path segment, which must equal the
 * current event database oid; any other URI gets no database and nothing is read or written. In
 * that case query returns null, delete and update return 0, and applyBatch returns an empty array.
 * Writes notify observers of the URI. applyBatch runs all operations in one transaction and
 * suppresses their own notifications, then sends a single notice for the first operation's URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

public abstract class EventBasedContentProvider extends ContentProvider {

    private static final String TAG = EventBasedContentProvider.class.getSimpleName();
    private boolean notificationsAllowed;

    public EventBasedContentProvider() {
        super();
    }

    /**
     * The table every query, insert, update and delete uses.
     */
    public abstract String getTableName();

    /**
     * The column whose value is appended to the URI returned by insert.
     */
    public abstract String getOidColumn();

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        notificationsAllowed = true;
        return true;
    }

    protected static Uri.Builder getUri(String authority, String firstPath, String secondPath) {
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme(ContentResolver.SCHEME_CONTENT).authority(authority);

        builder = builder.appendPath(firstPath).appendPath(secondPath);

        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            SQLiteDatabaseHolder db = getWritableDatabase(uri);
            if (db != null) {
                SQLiteQueryBuilderHolder holder = db.getSQLiteQueryBuilder();
                holder.setTables(getTableName());
                Cursor cursor = holder.query(projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null && getContext() != null) {
                    // Registers the URI so the cursor is told when notifyChange is later called
                    // for it.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return cursor;
            }
        } catch (SQLiteException e) {
            // Errors from the SQLCipher database are logged, and null is returned.
            CCLogger.error(TAG,"query","Can not access target table.", e);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabaseHolder db = getWritableDatabase(uri);

        if (db != null) {
            String table = getTableName();
            // CONFLICT_REPLACE replaces an existing row with the same unique key; observers are
            // notified only when the insert did not fail (rowId is not -1).
            long rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId != -1) {
                notifyChange(uri);
            }
        }

        // The result is the given URI plus the oid column's value, built whether or not a row was
        // written.
        return Uri.withAppendedPath(uri, values.getAsString(getOidColumn()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabaseHolder db = getWritableDatabase(uri);

        if (db != null) {
            // Lets a subclass narrow the selection using the URI.
            selection = whereClauseForUri(uri, selection);
            String table = getTableName();
            result = db.delete(table, selection, selectionArgs);
            // Observers are notified even when no rows matched.
            notifyChange(uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int result = 0;
        SQLiteDatabaseHolder db = getWritableDatabase(uri);

        if (db != null) {
            selection = whereClauseForUri(uri, selection);
            String table = getTableName();
            result = db.update(table, values, selection, selectionArgs);
            notifyChange(uri);
        }

        return result;
    }

    /**
     * The default returns the clause unchanged; subclasses may add conditions taken from the URI
     * or reject the URI with IllegalArgumentException.
     */
    protected String whereClauseForUri(Uri uri, String whereClause) throws IllegalArgumentException {
        return whereClause;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] result = null;
        // Turned off so that each insert, update or delete run by the batch does not send its own
        // notification.
        notificationsAllowed = false;
        Uri notifyUri = null;

        if (operations.size() > 0) {
            // The first operation's URI chooses the database for the transaction and is the only
            // URI notified afterward.
            notifyUri = operations.get(0).getUri();
            SQLiteDatabaseHolder db = getWritableDatabase(notifyUri);

            if (db != null) {
                db.beginTransaction();

                try {
                    // If an operation throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the whole batch back.
                    result = super.applyBatch(operations);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    notificationsAllowed = true;
                }

                // Runs after the finally block has re-enabled notifications, so this single notice
                // goes out.
                notifyChange(notifyUri);
            }
        }

        // Also re-enabled when the batch is empty or no database was found.
        notificationsAllowed = true;
        return result != null ? result : new ContentProviderResult[]{};
    }

    protected void notifyChange(Uri uri) {
        if (getContext() != null && notificationsAllowed) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected SQLiteDatabaseHolder getWritableDatabase(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 0) {
            String whichEventId = uri.getPathSegments().get(0);
            if (whichEventId.equals(StorageManager.getEventDatabaseOid())) {
                return StorageManager.getInstance().getWritableDatabase();
            } else {
                String currentEventId = StorageManager.getEventDatabaseOid();
                CCLogger.warn(TAG, "getWritableDatabase", "unable to get database for event: " + whichEventId + "\n current event database is for event: " + currentEventId);
            }
        } else {
            CCLogger.error(TAG, "getWritableDatabase", "expected Uri with event in path segments");
        }

        return null;
    }
}
