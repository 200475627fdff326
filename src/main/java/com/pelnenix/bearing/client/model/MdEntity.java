/*
 * Reads one entity table's metadata row: its database table name, model class base name, and
 * singular and plural display names, all as strings. The four column names are added after the
 * parent's entries in the ordered map. propertyNames and propertyType both get their answer by
 * calling propertyNamesAndTypes again.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * Metadata of an entity table: its model class and display names (EntityMetadata caches these).
 */
@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("db_table_name", String.class);
        propertyNamesAndTypes.put("model_class_base_name", String.class);
        propertyNamesAndTypes.put("singular_display_name", String.class);
        propertyNamesAndTypes.put("plural_display_name", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        // The key set keeps insertion order, so the parent's names come before these four.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }
}
