/*
 * Reads a row that maps a view to a table: the view's name and the name of the entity table behind
 * it. The property map appends these two string columns to the parent's entries, and the name set
 * and type lookup are derived from it.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * Maps a database view to the entity table its rows come from.
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    public String getViewName() {
        return getAsString("view_name");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("view_name", String.class);
        propertyNamesAndTypes.put("entity_table_name", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Unknown names yield null from the map.
        return propertyNamesAndTypes().get(propertyName);
    }
}
