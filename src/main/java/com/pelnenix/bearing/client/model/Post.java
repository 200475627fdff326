package com.pelnenix.bearing.client.model;

import android.net.Uri;

import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A post on the event wall, with the job title and company its author posted under.
 */
@DatabaseTable(tableName = "posts")
public class Post extends SyncObject {

    public String getMessage() {
        return getAsString("message");
    }

    /** The author, as the membership (job title, company) the post was made under; null without either. */
    public GroupMembership getUser() {
        // An author is made only when the post has a job title or a company. A user_oid alone
        // gives null.
        if (getAsString("job_title") == null && getAsString("company_name") == null) {
            return null;
        }
        // Built in memory only, not looked up or saved.
        GroupMembership membership = new GroupMembership();
        membership.put("person_oid", getAsString("user_oid"));
        membership.put("job_title", getAsString("job_title"));
        membership.put("company_name", getAsString("company_name"));
        return membership;
    }

    /** The content uri of the post details for an oid, in the selected event. */
    public static Uri build_detail_uri(String oid) {
        // The result depends on the event selected at the time of the call. The same oid gives a
        // different uri after the selection changes.
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "posts").appendPath(oid).build();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the post columns after the inherited ones.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("user_oid", String.class);
        propertyNamesAndTypes.put("message", String.class);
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
