package com.pelnenix.bearing.client.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The badges the server last reported for each user, kept on the device by user ident, so the
 * badge screens can show them offline.
 */
public class MyBadgeCache {

    static final String PREFERENCES_NAME = "my_badge_cache";

    /**
     * User ident to badges JSON text; a null value means the user's entry is removed on save.
     */
    private final Map<String, String> pending = new HashMap<String, String>();

    /** Sets (in this cache, until save) the badges of the user. A null ident is ignored. */
    public MyBadgeCache add(String userIdent, JSONObject badges) {
        if (userIdent != null) {
            // A later add for the same ident replaces the earlier one.
            pending.put(userIdent, badges == null ? null : badges.toString());
        }
        return this;
    }

    /** Writes what was added; the other users' badges stay as they were. */
    public void save() {
        SharedPreferences.Editor editor = ApplicationDelegate.getContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (entry.getValue() == null) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // apply writes in the background; the pending adds are cleared at once, so a second save
        // writes nothing again.
        editor.apply();
        pending.clear();
    }
}
