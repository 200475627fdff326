package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model read from (and written to) the user aggregate JSON by AggregateDeserializer.
 */
public interface AggregateMappable {
    /**
     * Pairs of {JSON key, column name} for the keys whose column has another name, for the JSON
     * object named modelName.
     */
    String[][] getMappingFrom(String modelName);

    /** Takes the values of the JSON object that no column mapping covers. */
    void appendExtraDeserializedValues(JSONObject attributes, String objectClass);
}
