/*
 * Content provider for the attachments table, with rows addressed per event. The static helpers
 * build an event's attachments URI and query it, optionally filtered by kind and sorted newest
 * update first. The overrides supply the table name, the oid column and the WHERE clause for each
 * URI shape to the base class.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public class AttachmentsContentProvider extends EventBasedContentProvider {
    public static final String AUTHORITY = "com.pelnenix.app5ccwg0S7O4.attachments.provider";

    /**
     * "*" matches any one path segment, so <segment>/attachments selects the list and
     * <segment>/attachments/<oid> selects a single row.
     */
    private static final UriMatcher uriMatcher;
    private static final int ATTACHMENTS = 1;
    private static final int ATTACHMENTS_ID = 2;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*/attachments", ATTACHMENTS);
        uriMatcher.addURI(AUTHORITY, "*/attachments/*", ATTACHMENTS_ID);
    }

    public static Uri.Builder getUri(String eventOid) {
        return getUri(AUTHORITY, eventOid, "attachments");
    }

    /**
     * Passes a null projection, which asks the resolver for all columns.
     */
    public static Cursor defaultQuery(ContentResolver contentResolver, String eventOid, String kind, boolean orderDescByUpdatedAt) {
        return defaultQuery(contentResolver, eventOid, kind, null, orderDescByUpdatedAt);
    }

    public static Cursor defaultQuery(ContentResolver contentResolver,
                                      String eventOid,
                                      String kind,
                                      String[] projection,
                                      boolean orderDescByUpdatedAt) {
        Uri attachmentsUri = getUri(eventOid).build();

        String selection = null;
        String[] selectionArgs = null;
        // A null or empty kind leaves the selection null, so every attachment of the event is
        // returned. A given kind is bound as an argument rather than pasted into the SQL.
        if (!TextUtils.isEmpty(kind)) {
            selection = "kind=? ";
            selectionArgs = new String[]{kind};
        }
        String sortOrder = null;
        if (orderDescByUpdatedAt) {
            sortOrder = "updated_at DESC";
        }
        return contentResolver.query(attachmentsUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getTableName() {
        return "attachments";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    protected String whereClauseForUri(Uri uri, String selection) throws IllegalArgumentException {
        switch (uriMatcher.match(uri)) {
            case ATTACHMENTS:
                // Nothing to add.
                break;

            case ATTACHMENTS_ID:
                String oid = uri.getLastPathSegment();
                // sqlEscapeString wraps the oid in single quotes and doubles any quote inside it,
                // so it cannot end the literal.
                String where = "oid = " + DatabaseUtils.sqlEscapeString(oid);

                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                selection = where;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return selection;
    }
}
