package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A record deleted on one side of a sync: the table and oid of the deleted row. The server sends
 * these (as deleted_item, naming the row entity_type / entity_oid) so that the device deletes its
 * copy; the device keeps one for each row the user deletes, so that a later sync does not bring the
 * row back.
 */
@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {

    /**
     * Maps server JSON keys to columns: entity_oid is stored as entity_record_oid, and entity_type
     * as entity_table_name.
     */
    private static final String[][] jsonToColumnMap = new String[][]{
            {"entity_oid", "entity_record_oid"},
            {"entity_type", "entity_table_name"}};

    /** The deletion of the item (not saved). */
    public static DeletedItem from(SyncObject item) {
        // The table name comes from the item's class, not from the row. The caller must save the
        // result for a later sync to see it.
        DeletedItem deleted = new DeletedItem();
        deleted.setEntityTableName(EntityMetadata.tableNameForClass(item.getClass()));
        deleted.setEntityRecordOid(item.getOid());
        return deleted;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("entity_table_name", String.class);
        propertyNamesAndTypes.put("entity_record_oid", String.class);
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

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    /**
     * Deletes the deleted row from the event database. Returns the number of rows deleted; 0 when
     * the table or oid is unknown.
     */
    public long deleteLocalItem() {
        String tableName = getEntityTableName();
        String oid = getEntityRecordOid();
        // Without both values there is no row to name, so the database is not touched.
        if (tableName == null || oid == null) {
            return 0;
        }
        // Deletes from the base table for the stored name, matching on oid alone. The count
        // returned is whatever the helper reports.
        return StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT,
                EntityMetadata.baseTableNameFor(tableName), "oid = ?", new String[]{oid});
    }

    @Override
    public String[][] getMappingFrom(String modelName) {
        // The same map is used whatever the model name.
        return jsonToColumnMap;
    }

    /** The server names the entity by its model class (e.g. "Session"); the column holds its table. */
    @Override
    public void appendExtraDeserializedValues(JSONObject attributes, String objectClass) {
        // Reads the value that the mapping placed in entity_table_name.
        String entityType = getEntityTableName();
        // A leading capital marks a class name such as "Session"; a lower-case value is taken to
        // be a table name already and is kept as it is.
        if (entityType != null && Character.isUpperCase(entityType.charAt(0))) {
            String tableName = EntityMetadata.tableNameForClassName(entityType);
            // An unknown class name is left as sent rather than cleared.
            if (tableName != null) {
                setEntityTableName(tableName);
            }
        }
    }

    @Override
    public String toString() {
        // Shows only the identifying columns.
        return "DeletedItem " + getFormattedValues("oid", "entity_table_name", "entity_record_oid");
    }
}
