/*
 * A content provider that answers queries with sponsor organizations from the app's SQLite
 * database, reached through StorageManager. query joins each organization to its sponsorship
 * level, location, main image asset and a group-restriction summary, and aliases the columns; for
 * example, pk becomes _id. It keeps rows flagged as sponsors that are either unrestricted or
 * reachable through a user group. When no database is available it returns null. insert returns
 * null, and delete and update report zero rows.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SPONSORS = 0;

    static {
        uriMatcher.addURI("com.pelnenix.app5ccwg0S7O4.sponsors.provider",
                "sponsors", SPONSORS);
    }

    /**
     * Builds the content URI from the same authority and path that are registered with the
     * matcher.
     */
    public static Uri getUri() {
        return Uri.parse("content://com.pelnenix.app5ccwg0S7O4.sponsors.provider/sponsors");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings2, String sortOrder) {
        Cursor cursor = null;
        // Without a writable database no query runs, and the caller gets null.
        if (StorageManager.getInstance().getWritableDatabase() != null) {
            SQLiteQueryBuilderHolder sqLiteQueryBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();

            // Map projection columns
            Map<String, String> projectionMap = new HashMap<String, String>();
            // pk is aliased to _id because Android's CursorAdapter requires a column with that
            // name.
            projectionMap.put("o.pk", "o.pk AS _id");
            projectionMap.put("o.oid", "o.oid AS oid");
            projectionMap.put("o.featured", "o.featured AS featured");
            projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
            projectionMap.put("o.organization_name", "o.organization_name AS organization_name");
            // Uses the linked location's name first, then the organization's own location_name,
            // then ''.
            projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
            // This alias is the column the sponsors adapter groups its headers by.
            projectionMap.put("s.name", "s.name AS sponsorship_level");
            sqLiteQueryBuilder.setProjectionMap(projectionMap);

            // Setup JOINs
            String tables = "organizations o " +
                    "LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid " +
                    "LEFT OUTER JOIN locations l ON o.location_oid = l.oid " +

                    "LEFT OUTER JOIN assets a ON " +
                    "a.entity_table_name = 'organizations' AND " +
                    "a.entity_record_oid  = o.oid AND " +
                    "a.asset_type = 'IMAGE_MAIN'  " +

                    "LEFT OUTER JOIN ( " +
                    "SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible " +
                    "FROM group_restrictions gr " +
                    "LEFT JOIN user_groups g ON (gr.group_oid = g.oid) " +
                    "WHERE entity_table_name = 'organizations' " +
                    "GROUP BY gr.entity_record_oid " +
                    ") gr ON o.oid = gr.entity_record_oid";
            // For each restricted organization the subquery gives accessible = 1 if any
            // restriction row joins a user group, else 0. An organization with no restriction rows
            // gets NULL from the outer join.
            sqLiteQueryBuilder.setTables(tables);

            // NULL keeps unrestricted organizations, and 1 keeps restricted ones the user can
            // reach.
            sqLiteQueryBuilder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");

            // The sponsor flag counts as set when stored as any of 'y', '1' or 't'.
            sqLiteQueryBuilder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");

            // Passes the caller's projection, selection, arguments and sort order through, with no
            // grouping or having clause.
            cursor = sqLiteQueryBuilder.query(strings, s, strings2, null, null, sortOrder);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "sponsor";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
