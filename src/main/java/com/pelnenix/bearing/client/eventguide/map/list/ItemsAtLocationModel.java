/*
 * Loads the locations, organizations and activities that match a set of location oids into one
 * MergeCursor, which the list reads row by row. loadWithMore runs three queries against the event
 * database and stores the merged result; getItem, getCount and the close methods then read that
 * one cursor. Location rows are included only when the map named by mapOid exists and is a GEO
 * map. When present they come first, followed by organizations sorted by name and then activities
 * sorted by start time. Each query binds locationOids as the arguments of its IN list.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;

public class ItemsAtLocationModel extends CursorModel<Object> {

    /**
     * Sets the number of IN placeholders and also supplies their bound values, so the two counts
     * match.
     */
    private final String[] locationOids;
    private final String mapOid;
    /**
     * Null until loadWithMore runs; the read methods treat null as closed and empty.
     */
    private MergeCursor cursor;

    public ItemsAtLocationModel(String mapOid, String... locationOids) {
        this.locationOids = locationOids;
        this.mapOid = mapOid;
    }

    @Override
    public boolean hasCursor() {
        // A cursor counts as present only if it exists and is still open.
        return !isClosed();
    }

    @Override
    public void closeCursor() {
        cursor.close();
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "locations").build();
    }

    @Override
    public Object getItem(int position) {
        // Returns the shared cursor itself, moved to the row, so a caller must read it before
        // another call moves it. A position out of range or a closed cursor gives null.
        return (hasCursor() && cursor.moveToPosition(position)) ? cursor : null;
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        DatabaseQueryHelper eventQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        Cursor locationCursor = generateLocationsCursor(eventQueryHelper);
        Cursor activityCursor = generateActivitiesCursor(eventQueryHelper);
        Cursor organizationCursor = generateOrganizationsCursor(eventQueryHelper);

        // Without a location cursor (no such map, or a non-GEO map), only organizations and
        // activities are merged.
        if (locationCursor != null) {
            this.cursor = new MergeCursor(new Cursor[]{locationCursor, organizationCursor, activityCursor});
        } else {
            this.cursor = new MergeCursor(new Cursor[]{organizationCursor, activityCursor});
        }
    }

    private Cursor generateOrganizationsCursor(DatabaseQueryHelper queryHelper) {
        // With three oids, the helper is asked for three comma-joined placeholders, matching the
        // three bound arguments.
        String where = "location_oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids != null ? locationOids.length : 0, ",") + ")";
        Cursor cur = queryHelper.cursorForQuery("v_organizations", new String[]{"organization_name", "oid", "location_oid", "asset_path", "asset_url"}, where, locationOids, null, "organization_name ASC", null, DBContext.DBContextType.EVENT);

        if (cur != null) {
            // getCount runs the query now, inside loadWithMore, rather than when the list first
            // reads the cursor.
            cur.getCount();
        }

        return cur;
    }

    private Cursor generateActivitiesCursor(DatabaseQueryHelper queryHelper) {
        String where = "location_oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids != null ? locationOids.length : 0, ",") + ")";
        Cursor cur = queryHelper.cursorForQuery("v_all_activities", new String[]{"activity_name", "oid", "location_oid", "start_datetime", "end_datetime", "asset_path", "asset_url"}, where, locationOids, null, "start_datetime ASC", null, DBContext.DBContextType.EVENT);

        if (cur != null) {
            cur.getCount();
        }

        return cur;
    }

    private Cursor generateLocationsCursor(DatabaseQueryHelper queryHelper) {
        Cursor cur = null;

        // When no map is found, cur stays null, just as for a non-GEO map, so no location rows
        // appear.
        Map map = SyncObject.findFirstByOid(Map.class, mapOid);
        if (map != null) {
            boolean geoMap = map.getType() == Map.MapType.GEO;

            if (!geoMap) return null;

            String where = "oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids != null ? locationOids.length : 0, ",") + ")";
            // Location rows select only name and oid; the 'name' column is how the adapter
            // recognises a location row.
            cur = queryHelper.cursorForQuery("locations", new String[]{"name", "oid"}, where, locationOids, null, "name ASC", null, DBContext.DBContextType.EVENT);

            if (cur != null) {
                cur.getCount();
            }
        }


        return cur;
    }
}
