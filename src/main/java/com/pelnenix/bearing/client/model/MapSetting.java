/*
 * Reads a map setting's map oid, name and value as strings from its stored columns. The property
 * map adds those three columns to the parent's map, and propertyNames and propertyType both
 * rebuild that map on each call to get their answer.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A named setting of a map (map_oid, name, value).
 */
@DatabaseTable(tableName = "map_settings")
public class MapSetting extends SyncObject {

    public String getMapOid() {
        return getAsString("map_oid");
    }

    public String getName() {
        return getAsString("name");
    }

    public String getValue() {
        return getAsString("value");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("map_oid", String.class);
        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("value", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Gives null for a name that is not in the map.
        return propertyNamesAndTypes().get(propertyName);
    }
}
