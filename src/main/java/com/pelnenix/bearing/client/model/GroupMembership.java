/*
 * Exposes a group membership row through typed getters over named columns, built either empty or
 * from a cursor's current row. Its property map adds the group and person oids, the job title and
 * the company name to the parent's map. The name set and the type lookup are both derived from
 * that map, so adding a column needs only a new put.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A person's membership of a group, with the job title and company it is held under.
 */
@DatabaseTable(tableName = "group_memberships")
public class GroupMembership extends SyncObject {
    public GroupMembership() {
    }

    /** The membership in the cursor's current row. */
    public GroupMembership(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Copies only the row the cursor currently points at, so the caller must position the
        // cursor first; the copied values are then handed to initialize.
        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
        initialize(values);
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public String getCompanyName() {
        return getAsString("company_name");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("group_oid", String.class);
        propertyNamesAndTypes.put("person_oid", String.class);
        propertyNamesAndTypes.put("job_title", String.class);
        propertyNamesAndTypes.put("company_name", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }
}
