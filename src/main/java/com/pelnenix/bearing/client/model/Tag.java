/*
 * Maps a row of the tags table to a SyncObject with name and tag_type, both read as strings. It
 * also finds the tags an entity carries through a subquery on taggings.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;


/**
 * A tag of the event content; taggings link tags to entities (entity_table_name, entity_record_oid).
 */
@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject implements Parcelable {
    public Tag() {
    }

    public Tag(Parcel in) {
        super(in);
    }

    public String getName() {
        return getAsString("name");
    }

    public String getTagType() {
        return getAsString("tag_type");
    }

    /** The tags linked to an entity through taggings, in the given order (null for none). */
    public static List<Tag> getRelatedTagsForEntity(String entityTableName, String entityRecordOid, String orderBy) {
        // Both the table name and the record oid are bound as arguments; orderBy goes unchanged to
        // findByCriteria.
        return findByCriteria(Tag.class,
                "oid IN (SELECT tag_oid FROM taggings WHERE entity_table_name = ? AND entity_record_oid = ?)",
                new String[]{entityTableName, entityRecordOid}, orderBy);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the parent's LinkedHashMap, so SyncObject's columns come first, followed by name
        // and then tag_type.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("tag_type", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the whole map on each call.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Returns null for a name that is not one of the columns.
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
