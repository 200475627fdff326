package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerJSON extends JSONRequester {
    private static final String TAG = PlayerJSON.class.getSimpleName();
    /**
     * Static and shared by every instance that passes it to super. Anything put into it affects
     * all later requests built with it.
     */
    public static final Map<String, String> HEADERS =  new HashMap<>();

    static {
        HEADERS.put("Cache-Control", "no-cache");
    }

    private JSONObject json;
    private String eventOid;
    private String playerUUID;

    public PlayerJSON(JSONObject json) {
        this.json = json;
    }

    /**
     * {@link PlayerJSON} Constructor - Sets the URL, headers and uses the json
     * parameter to set the {@code json} object.
     *
     * @param headers A map of request headers.
     * @param eventOid The current {@link Event}'s ID.
     * @param playerUUID The current {@link Player}'s UUID.
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID) {
        super(headers);
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.json = requestJson();
    }

    /**
     * {@link PlayerJSON} Constructor - Sets the URL, headers and uses the json
     * parameter to set the {@code json} object.
     *
     * @param headers A map of request headers.
     * @param eventOid The current {@link Event}'s ID.
     * @param data The data to be posted.
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, JSONObject data) {
        super(headers);
        this.eventOid = eventOid;
        this.json = requestJson(data);
    }

    /**
     * Posting an empty object to the players collection, since playerUUID is null here and getUrl
     * adds no id segment.
     */
    public PlayerJSON(String eventOid) {
        super(HEADERS);
        this.eventOid = eventOid;
        this.json = this.requestJson(new JSONObject());
    }

    /**
     * {@link PlayerJSON} Constructor - Sets the URL, headers and uses the PUT method to update
     * the {@link Player}'s data.
     *
     * @param headers A map of request headers.
     * @param eventOid The current {@link Event}'s ID.
     * @param playerUUID The current {@link Player}'s UUID.
     * @param playerVisible Whether the player should be visible.
     * @param gameOptedOut Whether the player has opted out of the game.
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID, boolean playerVisible, boolean gameOptedOut) throws JSONException {
        super(headers);
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        // The PUT goes to players/<playerUUID>. With an empty UUID it would target the collection
        // path instead.
        this.json = requestJson(this.buildUpdateRequest(playerVisible, gameOptedOut), com.android.volley.Request.Method.PUT);
    }

    /**
     * Creates a JSONObject containing the appropriate player data for PUT requests.
     *
     * @param playerVisible Whether the player should be visible.
     * @param isOptedOut Whether the player has opted out of the game.
     *
     * @return A {@link JSONObject} containing the player data for PUT requests.
     */
    JSONObject buildUpdateRequest(boolean playerVisible, boolean isOptedOut) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("player_visible", playerVisible);
        data.put("game_opt_out", isOptedOut);
        root.put("player", data);
        return root;
    }

    /**
     * Creates a player by posting its uuid, opt-out flag and visibility. Accessors are read before
     * the request, so a null player throws before any network call.
     */
    public PlayerJSON(Player player) throws JSONException {
        super(HEADERS);
        this.eventOid = player.getEventOid();
        this.json = this.requestJson(buildCreateRequest(player));
    }

    /**
     * Creates a JSONObject containing the appropriate player data for POST requests.
     *
     * @param player The current {@link Player} object.
     *
     * @return A {@link JSONObject} containing the player data for POST requests.
     */
    JSONObject buildCreateRequest(Player player) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("uuid", player.getUUID());
        data.put("game_opt_out", player.isOptedOut());
        data.put("player_visible", player.isVisible());
        root.put("player", data);
        return root;
    }

    @Override
    public String getUrl() {
        // With no playerUUID the URL ends at "players". That form is used for the create and
        // empty-post constructors.
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        url.appendPath("players");
        if (!TextUtils.isEmpty(this.playerUUID)) {
            url.appendPath(this.playerUUID);
        }
        return url.toString();
    }

    /**
     * Saves the requested player data and its progress.
     *
     * @param resolver The {@link ContentResolver} used to access the app's content provider.
     * @return boolean Whether or not the save was successful.
     * @throws IllegalArgumentException if there is no JSON data or the {@link ContentResolver} is null.
     */
    public boolean save(ContentResolver resolver) {
        if (this.json == null || resolver == null) {
            throw new IllegalArgumentException();
        }
        try {
            if (this.json.has("player")) {
                JSONObject player = this.json.getJSONObject("player");
                // The event id comes from the response, not from this.eventOid, so the rows
                // written belong to whatever event the server returned.
                String eventOid = player.getString("event_oid");
                ContentValues playerValues = Player.parse(player);
                // Delete then insert keeps one player row per event. The two calls are not atomic.
                resolver.delete(GameContentProvider.getUri("player"), "event_oid = ?", new String[] {eventOid});
                resolver.insert(GameContentProvider.getUri("player"), playerValues);
                Object uuid = player.opt("uuid");
                // Without a uuid the player row is still written, but the method returns false and
                // progress is left untouched.
                if (!StringUtility.isNullOrEmpty(uuid)) {
                    if (player.has("progress")) {
                        // Progress failures are logged and swallowed, so the method still returns
                        // true after the player row is saved.
                        try {
                            JSONArray progressArray = player.getJSONArray("progress");
                            // Old progress is deleted before the array is parsed. A bad element
                            // then leaves the event with no progress rows at all.
                            resolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?", new String[] {eventOid});
                            int count = progressArray.length();
                            ContentValues[] progressValues = new ContentValues[count];
                            for (int i = 0; i < count; i++) {
                                JSONObject progress = progressArray.getJSONObject(i);
                                progressValues[i] = PlayerProgress.parse(eventOid, uuid.toString(), progress);
                            }
                            resolver.bulkInsert(GameContentProvider.getUri("player_progress"), progressValues);
                        } catch (JSONException e) {
                            CCLogger.warn(TAG, "save", "Unable to save player progress - " + e.getMessage());
                        } catch (SQLiteException e) {
                            CCLogger.error(TAG, "save", "There was an error saving the player progress.", e);
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            // json is not properly formatted
            CCLogger.warn(TAG, "save", "Unable to save the player progress." + e.getMessage());
            return false;
        }
    }
}
