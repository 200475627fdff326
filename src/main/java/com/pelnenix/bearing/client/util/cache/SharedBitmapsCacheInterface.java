package com.pelnenix.bearing.client.util.cache;

/**
 * A screen that shares one bitmap cache between its image handlers.
 */
public interface SharedBitmapsCacheInterface {
    /** The screen's bitmap cache, or null when the screen is going away. */
    BitmapsCacheRetainFragment getSharedBitmapsCache();
}
