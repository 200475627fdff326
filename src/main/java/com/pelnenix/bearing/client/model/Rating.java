/*
 * Models the user's rating and comment on some entity, stored in the ratings table and exchanged
 * with the server through the user-aggregate sync. Incoming JSON keys entity_oid and entity_type
 * land in entity_record_oid and entity_table_name through the map from getMappingFrom.
 * appendExtraDeserializedValues then turns a model class name into a table name. getSyncable does
 * the reverse for upload, and onSyncSuccess takes up the server's oid. Local lookup and creation
 * go by table name and record oid.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * The user's rating (and comment) of an entity, uploaded as a record of the current event.
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements AggregateMappable, IUpSyncable {
    private static final String TAG = "Rating";

    /**
     * Each pair maps a JSON key to a column: entity_oid to entity_record_oid, and entity_type to
     * entity_table_name.
     */
    private static final String[][] jsonToColumnMap = new String[][]{
            {"entity_oid", "entity_record_oid"},
            {"entity_type", "entity_table_name"}};


    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    /** The rating, 0 when none was given. */
    public int getRating() {
        return getAsIntPrimitive("rating");
    }

    public void setRating(Integer rating) {
        put("rating", rating);
    }

    public String getComment() {
        return getAsString("comment");
    }

    public void setComment(String value) {
        put("comment", value);
    }

    public static Rating findRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
        // Only the first matching row is returned when several rate the same entity; null when
        // none does.
        return findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?",
                entityTableName, entityRecordOid);
    }

    /** A new, unsaved rating of the entity. */
    public static Rating createRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
        // Only the two entity columns are set. Rating and comment stay unset until their setters
        // run, and nothing is stored until the record is saved.
        Rating rating = new Rating();
        rating.put("entity_table_name", entityTableName);
        rating.put("entity_record_oid", entityRecordOid);
        return rating;
    }

    @Override
    public String[][] getMappingFrom(String modelName) {
        // The same map is returned for any model name.
        return jsonToColumnMap;
    }

    /** The server names the rated entity by its model class (e.g. "Session"); the column holds its table. */
    @Override
    public void appendExtraDeserializedValues(JSONObject attributes, String objectClass) {
        // By now the column holds whatever entity_type mapped into it.
        String entityType = getEntityTableName();
        // An uppercase first letter marks a class name: "Session" is converted, while a value like
        // "activities" is left as it is.
        if (entityType != null && Character.isUpperCase(entityType.charAt(0))) {
            String tableName = EntityMetadata.tableNameForClassName(entityType);
            // With no table known for the class, the class name stays in the column.
            if (tableName != null) {
                put("entity_table_name", tableName);
            }
        }
    }

    /** The rating as the server takes it, naming the entity by its model class. */
    @Override
    public JSONObject getSyncable() {
        JSONObject json = AggregateDeserializer.toJSON(this, "rating");
        try {
            // Turns the table name back into the model class name, reversing the conversion done
            // on download. If no "rating" object is present, the JSONException is logged and the
            // JSON goes out without entity_type.
            json.getJSONObject("rating").put("entity_type", EntityMetadata.modelClassNameForTableName(getEntityTableName()));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSyncable", "failed to insert entity type for object=" + json, e);
        }
        return json;
    }

    /** Takes the oid the server gave the rating. */
    @Override
    public void onSyncSuccess(Object response) {
        // Anything other than a JSONObject is ignored, and the oid stays as it is.
        if (!(response instanceof JSONObject)) {
            return;
        }
        JSONObject rating = ((JSONObject) response).optJSONObject("rating");
        // Gives null when the "rating" object or its oid is missing. Comparing with the current
        // oid means updateWithNewOid runs only when the server assigned a different one.
        String newOid = rating != null ? rating.optString("oid", null) : null;
        if (newOid != null && !newOid.equals(getOid())) {
            updateWithNewOid(newOid);
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Inherited columns first, then the entity link, the rating as Integer, and the comment.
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
