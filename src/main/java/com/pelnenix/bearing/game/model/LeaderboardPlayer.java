package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import com.pelnenix.bearing.game.content.ValueStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a player on the leaderboard.
 * For the logged in User, see the subclass {@link Me}
 */
public class LeaderboardPlayer {
    protected ValueStore values = new ValueStore();

    public LeaderboardPlayer(ContentValues values) {
        this.values.setValues(values);
    }

    /**
     * Convenience method that parses JSON into vals.
     *
     * @param json an array of player objects with name, score, avatar_url, oid and rank
     * @return ContentValues[]
     */
    public static ContentValues[] parse(JSONArray json) throws JSONException {
        // Array length follows the JSON array; empty input gives an empty array.
        ContentValues[] playersArray = new ContentValues[json.length()];

        for (int i = 0; i < json.length(); i++) {
            JSONObject playerObj = json.getJSONObject(i);
            playersArray[i] = new ContentValues(5);

            playersArray[i].put("name", playerObj.isNull("name") ? null : playerObj
                    .getString("name"));
            // Score and rank are required here; a missing or null value throws and fails the whole
            // parse.
            playersArray[i].put("score", playerObj.getInt("score"));
            playersArray[i].put("avatar_url", playerObj.isNull("avatar_url") ? null
                    : playerObj.getString("avatar_url"));
            playersArray[i].put("rank", playerObj.getInt("rank"));

            // oid may be null
            playersArray[i].put("oid", playerObj.isNull("oid") ? null
                    : playerObj.getString("oid"));
        }

        return playersArray;
    }

    /**
     * Loads the leaderboard of LeaderboardPlayers from JSON data.
     *
     * @param leaderboard an array of player objects with name, score, avatar_url, oid and rank
     * @return {@link List} of {@link LeaderboardPlayer} if loads a list correctly from JSON, {@code null} otherwise
     */
    public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray leaderboard) {
        List<LeaderboardPlayer> playerList = null;

        try {
            // Any JSONException makes this method return null rather than a partial list, and the
            // exception is swallowed.
            ContentValues[] playersValueList = LeaderboardPlayer.parse(leaderboard);
            playerList = new ArrayList<LeaderboardPlayer>(playersValueList.length);
            for (ContentValues playerValues : playersValueList) {
                LeaderboardPlayer player = new LeaderboardPlayer(playerValues);
                playerList.add(player);
            }
        } catch (JSONException e) {
        }

        return playerList;
    }

    public int getRank() {
        // getRank and getScore unbox stored Integers and throw if the key holds null or is absent.
        return values.getAsInteger("rank");
    }

    public String getName() {
        return values.getAsString("name");
    }

    public int getScore() {
        return values.getAsInteger("score");
    }

    public String getOid() {
        return values.getAsString("oid");
    }

    public String getAvatarUrl() {
        return values.getAsString("avatar_url");
    }
}
