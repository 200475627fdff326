package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * The user's rating (and comment) of an entity, uploaded as a record of the current event.
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject {

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /** The rating, 0 when none was given. */
    public int getRating() {
        return getAsIntPrimitive("rating");
    }

    public void setRating(int rating) {
        put("rating", rating);
    }

    public String getComment() {
        return getAsString("comment");
    }

    public void setComment(String value) {
        put("comment", value);
    }

    public static Rating findRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
        return findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?",
                entityTableName, entityRecordOid);
    }

    /** A new, unsaved rating of the entity. */
    public static Rating createRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
        Rating rating = new Rating();
        rating.put("entity_table_name", entityTableName);
        rating.put("entity_record_oid", entityRecordOid);
        return rating;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("entity_table_name", String.class);
        propertyNamesAndTypes.put("entity_record_oid", String.class);
        propertyNamesAndTypes.put("rating", Integer.class);
        propertyNamesAndTypes.put("comment", String.class);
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
