package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentValues;

import java.util.ArrayDeque;

/**
 * Hands out ContentValues for the rows of a streamed sync and takes them back, so that a sync of
 * many rows does not make a new one per row. obtain() gives an empty one.
 */
public class ContentValuesRecycler {
    /**
     * Caps what stays pooled after a big burst of rows; values returned beyond 256 are dropped.
     */
    private static final int MAX_POOLED = 256;
    private final ArrayDeque<ContentValues> pool = new ArrayDeque<ContentValues>();

    public synchronized ContentValues obtain() {
        ContentValues values = pool.poll();
        return values != null ? values : new ContentValues();
    }

    /** Takes the values back (emptied); they must not be used after this. */
    public synchronized void recycle(ContentValues values) {
        if (values == null || pool.size() >= MAX_POOLED) {
            return;
        }
        // Emptied here so obtain() always hands out empty values.
        values.clear();
        pool.push(values);
    }
}
