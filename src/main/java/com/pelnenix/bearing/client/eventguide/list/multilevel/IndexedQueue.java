package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * Fixed-capacity cache keyed by position that evicts the oldest inserted position first.
 */
public class IndexedQueue {
    private final SparseArray<JSONObject> cache;
    private final LinkedHashSet<Integer>  queue;
    private int capacity;

    public IndexedQueue(int capacity) {
        this.capacity = capacity;
        this.cache = new SparseArray<JSONObject>(capacity);
        this.queue = new LinkedHashSet<Integer>(capacity);
    }

    /**
     * Add an item to the cache and if there are too many items in the cache will
     * remove the oldest one
     *
     * @param position position to store at
     * @param jsonObject value to store
     * @return an index of a value that was removed or -1 if no values were removed
     */
    public int add(int position, JSONObject jsonObject) {
        // Re-adding an existing position overwrites the value but does not move it in the
        // insertion order.
        cache.put(position, jsonObject);

        int indexToRemove     = -1;
        int currentQueueCount = size();

        // we are at capacity, and we have an item to remove
        if(capacity == currentQueueCount && !queue.isEmpty() && !queue.contains(position)) {
            Iterator<Integer> iterator = queue.iterator();

            indexToRemove = iterator.next();

            iterator.remove();
            cache.remove(indexToRemove);
        }

        queue.add(position);

        return indexToRemove;
    }

    public JSONObject get(int position) {
        return cache.get(position);
    }

    public int size() {
        return queue.size();
    }
}
