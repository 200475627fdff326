package com.pelnenix.util;

import com.pelnenix.bearing.client.model.EntityMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts items by table name and describes the counts, e.g. "2 Sessions, 1 Person".
 */
public class ItemTally {

    /**
     * Insertion order is kept, so toString lists tables in the order they were first counted.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();

    public ItemTally() {
    }

    public ItemTally(Map<String, Integer> counts) {
        // The given counts are copied, so later increments never change the caller's map.
        this.counts.putAll(counts);
    }

    public void increment(String tableName) {
        Integer count = counts.get(tableName);
        // A table counted for the first time starts at 1.
        counts.put(tableName, count == null ? 1 : count + 1);
    }

    /**
     * Each table with a count above zero as "count name", in the order the tables were first
     * counted, joined by ", ". The name is the table's singular or plural display name from the
     * metadata, or the table name when the metadata has none.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Only the copying constructor can bring in null, zero or negative counts, and these
            // are left out. A null table name is left out too.
            int count = entry.getValue() == null ? 0 : entry.getValue();
            if (count <= 0 || entry.getKey() == null) {
                continue;
            }
            // A count of exactly 1 takes the singular name. Any count of 2 or more takes the
            // plural.
            String name = count == 1
                    ? EntityMetadata.singularDisplayNameForTableName(entry.getKey())
                    : EntityMetadata.pluralDisplayNameForTableName(entry.getKey());
            if (name == null || name.isEmpty()) {
                name = entry.getKey();
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(count).append(' ').append(name);
        }
        // Empty when no table has a positive count.
        return text.toString();
    }
}
