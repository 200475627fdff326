package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Receives what the loader of a {@link BaseLoaderHandler} delivers: a cursor for full-text search,
 * a model for a list.
 */
public interface FTSCallback {
    /** The loader finished; data is its result (a Cursor or a CursorModel). */
    void onLoaderResult(Object data);

    /** The loader was reset, so its last result must no longer be shown. */
    void onLoaderReset();
}
