package com.pelnenix.bearing.client.eventguide.sync.themesync;

import org.json.JSONObject;

/**
 * Told by {@link ThemeImageUpdater} about each themed image that differs between the stored and
 * the downloaded theme; each JSON object describes one image.
 */
public interface ThemeImageUpdaterCallback {

    /** An image that is new or changed in the downloaded theme: fetch it. */
    void enqueueImage(JSONObject json);

    /** An image that is gone or changed in the downloaded theme: drop the stored copy. */
    void removeImage(JSONObject json);
}
