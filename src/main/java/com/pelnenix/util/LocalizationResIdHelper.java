package com.pelnenix.util;

import android.content.res.Resources;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Finds the string of one entity kind: "detail_tags_title" for a session is
 * "session_detail_tags_title", which the detail pages word per kind.
 */
public class LocalizationResIdHelper {

    private final String entityName;

    /** entityName: the lower-case model name, e.g. "session", "person". */
    public LocalizationResIdHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The id of the string "entity_key", or of the plain "key" when the entity has no string of
     * its own; 0 when neither exists.
     */
    public int getStringResId(Resources res, String key) {
        // Names are looked up in the application's own package.
        String packageName = ApplicationDelegate.getContext().getPackageName();
        // getIdentifier returns 0 when no string has that name, e.g. when there is no
        // "session_detail_tags_title".
        int id = res.getIdentifier(entityName + "_" + key, "string", packageName);
        if (id == 0) {
            // Falls back to the wording shared by all kinds.
            id = res.getIdentifier(key, "string", packageName);
        }
        return id;
    }
}
