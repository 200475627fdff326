package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the logged in user, and how they are represented on the leaderboard (score, name, etc.)
 */
public class Me extends LeaderboardPlayer {
    private static final String TAG = "Me";
    /**
     * Me is created from ContentProvider retrieved data.
     *
     * @param values vals in db
     */
    public Me(ContentValues values) {
        super(values);
    }

    /**
     * Parses JSON to vals that can be stored into db, or used to instantiate a Me object
     *
     * @param json the JSON to parse
     * @return ContentValues parsed from JSON
     * @throws org.json.JSONException when there is a parse error, and can't create valid ContentValue
     */
    public static ContentValues parse(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues(8);

        values.put("name", json.isNull("name") ? null : json.getString("name"));
        values.put("score", json.getInt("score"));
        values.put("avatar_url", json.isNull("avatar_url") ? null : json
                .getString("avatar_url"));
        // A missing or null rank is stored as -1, which isInTop10 treats as outside the top 10.
        values.put("rank", json.isNull("rank") ? -1 : json.getInt("rank"));
        values.put("oid", json.isNull("oid") ? null : json
                .getString("oid"));
        // Missing or null visible defaults to true.
        values.put("visible",
                json.isNull("visible")
                        || json.getBoolean("visible"));

        // without a player_visible flag from the server, default to the current player's state if logged in
        boolean wantsVisible = false;
        // getCurrentPlayer is called twice; the value could change between the two calls.
        if (Player.getCurrentPlayer() != null) {
            wantsVisible = Player.getCurrentPlayer().isVisible();
        } else {
            // not logged in, default to visible
            wantsVisible = true;
        }
        values.put("player_visible", json.isNull("player_visible")
                ? wantsVisible : json.getBoolean("player_visible"));
        // Missing or null game_opt_out defaults to false.
        values.put("game_opt_out",
                !json.isNull("game_opt_out") && json.getBoolean("game_opt_out"));
        return values;
    }

    /**
     * Constructs a me (can be null) from JSON.
     *
     * @param json a JSON object that can be converted
     * @return the Me object (can be null if not parsable)
     */
    public static Me loadForLeaderboard(JSONObject json) {
        Me me = null;

        try {
            // Parse failures are logged and yield null rather than propagating.
            ContentValues values = parse(json);
            me = new Me(values);
        } catch (JSONException je) {
            CCLogger.warn(TAG, "loadForLeaderboard",
                    "Unable to load me, could not parse json = " + json + " - " + je.getMessage());
        }

        return me;
    }

    public boolean isInTop10() {
        // Ranks run from 1; -1 (unknown) and 0 are excluded.
        return this.getRank() >= 1 && this.getRank() <= 10;
    }

    public boolean isVisible() {
        // Visible only when both the server's visible flag and the player's own preference are
        // true.
        return values.getAsBoolean("visible")
                && values.getAsBoolean("player_visible");
    }
}
