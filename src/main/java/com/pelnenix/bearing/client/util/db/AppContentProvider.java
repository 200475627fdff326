/*
 * Serves read-only queries on the events table of the APP database and builds the content URIs
 * that address it. A static UriMatcher maps "events" to the whole table and "events/<oid>" to one
 * row. query opens the database through StorageManager and sets the table. For the single-row form
 * it adds an oid filter, and it registers the URI on the returned cursor for change notification.
 * query is the only operation here that reads data.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;

public class AppContentProvider extends ContentProvider {
    public static final String TAG = AppContentProvider.class.getSimpleName();
    /**
     * Static fields initialize in textual order, so AUTHORITY and EVENTS_BASE_PATH must stay above
     * the static block that registers them with the matcher.
     */
    public static final String AUTHORITY = AppContentProvider.getAuthority();

    //TODO: Add more URI types!
    private static final int EVENTS = 1;
    private static final int EVENTS_ID = 2;

    //All URIs suffixes!
    private static String EVENTS_BASE_PATH = "events";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH, EVENTS);
        uriMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH + "/*", EVENTS_ID);
        //TODO: Add more match cases here!
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(DBContext.DBContextType.APP);
        // The caller gets null, not an empty cursor, when the APP database cannot be opened.
        if (db == null) {
            CCLogger.error(TAG, "query", "Cannot open app DB");
            return null;
        }
        SQLiteQueryBuilderHolder queryBuilder = db.getSQLiteQueryBuilder();
        queryBuilder.setTables("events");

        switch (uriMatcher.match(uri))
        {
            //TODO: Add more cases here to handle your incoming URIs!
            case EVENTS_ID:
                // sqlEscapeString quotes the last segment and doubles any quote inside it; segment
                // abc gives the clause oid = 'abc'.
                queryBuilder.appendWhere(String.format("%s = %s", "oid", DatabaseUtils.sqlEscapeString(uri.getLastPathSegment())));
                break;
            case EVENTS:
                break;
        }

        Cursor cursor = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);

        if (cursor != null) {
            // Makes the cursor watch this URI, so a change notified on it marks the cursor's data
            // as changed for its observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }


    /**
     * This method creates the Authority for the content provider
     *
     * @return a string that represents the app's authority.
     */
    private static String getAuthority() {
        String authority = "com.pelnenix.app5ccwg0S7O4.app.provider";
        return authority;
    }

    public static Uri getEventsUri() {
        Uri.Builder builder = AppContentProvider.getBaseAuthority();
        builder.appendPath(EVENTS_BASE_PATH);
        return builder.build();
    }

    public static Uri getEventUri(Event event) {
        Uri.Builder builder = AppContentProvider.getBaseAuthority();
        builder.appendPath(EVENTS_BASE_PATH);
        builder.appendPath(event.getOid());
        return builder.build();
    }

    /**
     * A new builder on each call keeps paths appended for one URI out of the next one.
     */
    private static Uri.Builder getBaseAuthority()
    {
        Uri.Builder baseURI = new Uri.Builder();
        baseURI.scheme(ContentResolver.SCHEME_CONTENT);
        baseURI.authority(AppContentProvider.getAuthority());
        return baseURI;
    }
}
