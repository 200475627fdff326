package com.pelnenix.bearing.client.model;

import android.net.Uri;

import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A meeting of the event (a group a person meets with); its detail rows are the group memberships.
 */
@DatabaseTable(tableName = "meetings")
public class Meeting extends SyncObject {

    public String getName() {
        return getAsString("name");
    }

    /** The content uri of the meeting details for an oid, in the selected event. */
    public static Uri build_detail_uri(String oid) {
        // Uses whichever event is selected at call time, so the uri changes when the event does.
        // The oid becomes the last path segment.
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "meetings").appendPath(oid).build();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("name", String.class);
        // group_oid is a column with no getter in this class.
        propertyNamesAndTypes.put("group_oid", String.class);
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
