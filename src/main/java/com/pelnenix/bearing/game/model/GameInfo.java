package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of an event's game (table game_info: event_oid, enabled, ends_at, end_date,
 * end_time, time_zone).
 */
public class GameInfo {
    private static final String[] OPTIONAL_COLUMNS = {"ends_at", "end_date", "end_time", "time_zone"};

    /** The game_info row of the game JSON object. */
    public static ContentValues parse(JSONObject game) throws JSONException {
        ContentValues values = new ContentValues(6);
        values.put("event_oid", game.getString("event_oid"));
        // Stored as 1 or 0; a missing enabled field counts as off.
        values.put("enabled", game.optBoolean("enabled", false) ? 1 : 0);
        for (String column : OPTIONAL_COLUMNS) {
            // A column that is missing or JSON null is left out of the row rather than written.
            if (game.has(column) && !game.isNull(column)) {
                values.put(column, game.getString(column));
            }
        }
        return values;
    }
}
