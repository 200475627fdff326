package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A model whose values map to named, typed properties (the table's columns and the JSON keys).
 */
public interface IJSONSerializable {
    /**
     * An ordered map, so the keys keep the order properties were added.
     */
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();

    Set<String> propertyNames();

    Class<?> propertyType(String propertyName);
}
