package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.bearing.game.model.RuleAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches game settings from a URL and replaces the stored game rows for one event. The instance
 * is single-use: json is set only in the URL constructor, so an instance built with the no-arg
 * constructor always fails save.
 */
public class GameJSON extends JSONRequester {
    private String gameSettingsUrl;
    private JSONObject json;

    /**
     * {@link GameJSON} Constructor - Does not perform a request.
     */
    public GameJSON() {
    }

    /**
     * {@link GameJSON} constructor - Sets the URL and performs a request.
     *
     * @param url The URL containing JSON game data.
     */
    public GameJSON(String url) {
        this.gameSettingsUrl = url;
        // Blocks the calling thread for up to 30 seconds, so this constructor must not run on the
        // main thread. json is left null if the URL is empty, the network is down or the request
        // fails.
        this.json = requestJson();
    }

    /**
     * Saves the requested game data.
     *
     * @param resolver The {@link ContentResolver} used to access the app's content provider.
     * @return boolean Whether or not the save was successful.
     * @throws IllegalArgumentException if there is no JSON data or the {@link ContentResolver} is null.
     */
    public boolean save(ContentResolver resolver) {
        // A null json here means the fetch failed, so callers must catch this exception and not
        // rely only on the boolean result.
        if (this.json == null || resolver == null) {
            throw new IllegalArgumentException();
        }
        boolean retValue = false;
        try {
            retValue = this.saveGameInfo(resolver);
        } catch (JSONException e) {
            // JSON is not properly formatted.
        }
        return retValue;
    }

    /**
     * Saves Game data.
     *
     * @param resolver The {@link ContentResolver} used to access the app's content provider.
     */
    private boolean saveGameInfo(ContentResolver resolver) throws JSONException {
        // A response with no "game" object writes nothing and returns false.
        if (this.json.has("game")) {
            JSONObject game = this.json.getJSONObject("game");
            ContentValues gameValues = GameInfo.parse(game);
            // Every child table below is keyed by this value, so it is read before any delete.
            String eventOid = gameValues.getAsString("event_oid");
            // Delete then insert gives at most one game_info row per event, but nothing wraps the
            // two calls, so a failure in between leaves the event with no row.
            resolver.delete(GameContentProvider.getUri("game_info"), "event_oid = ?", new String[] { eventOid });
            resolver.insert(GameContentProvider.getUri("game_info"), gameValues);
            // A section that is absent from the payload keeps its existing rows. An empty array
            // clears them.
            if (game.has("achievements")) {
                JSONArray achievementsJsonArray = game.getJSONArray("achievements");
                ContentValues[] achievementsValues = Achievement.parse(eventOid, achievementsJsonArray);
                // Parsing happens before the delete, so a JSONException in Achievement.parse
                // leaves the old achievements in place.
                resolver.delete(GameContentProvider.getUri("achievements"), "event_oid = ?", new String[]{ eventOid });
                resolver.bulkInsert(GameContentProvider.getUri("achievements"), achievementsValues);
            }
            if (game.has("categories")) {
                JSONArray categoriesJSONArray = game.getJSONArray("categories");
                ContentValues[] categoriesValues = Category.parse(eventOid, categoriesJSONArray);
                resolver.delete(GameContentProvider.getUri("categories"), "event_oid = ?", new String[]{ eventOid });
                resolver.bulkInsert(GameContentProvider.getUri("categories"), categoriesValues);
            }
            if (game.has("rule_actions")) {
                JSONArray ruleActionsJSONArray = game.getJSONArray("rule_actions");
                ContentValues[] ruleActionsValues = RuleAction.parse(eventOid, ruleActionsJSONArray);
                resolver.delete(GameContentProvider.getUri("rule_actions"), "event_oid = ?", new String[]{ eventOid });
                resolver.bulkInsert(GameContentProvider.getUri("rule_actions"), ruleActionsValues);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the {@code gameSettingsUrl} for this {@code GameJSON} object.
     *
     * @return the game settings url.
     */
    @Override
    public String getUrl() {
        return this.gameSettingsUrl;
    }

    /**
     * Checks to see if the game info is already downloaded.
     *
     * @param eventOid The Event ID
     * @return {@code true} if downloaded, {@code false} otherwise.
     */
    public boolean isDownloaded(String eventOid, ContentResolver resolver) {
        // Only existence is checked. Any row for the event counts, whatever it contains.
        boolean isDownloaded = false;
        Cursor cursor = resolver.query(GameContentProvider.getUri("game_info"), null, "event_oid = ?", new String[] { eventOid }, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                isDownloaded = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isDownloaded;
    }
}
