package com.pelnenix.bearing.game.model.json;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts a player's queued actions to the game server
 * (players/&lt;uuid&gt;/player_actions, {"player_actions": [...]}).
 */
public class PlayerActionJSON extends JSONRequester {
    /** Shared by every request; the caller puts the player's Access-Token in before posting. */
    public static final Map<String, String> HEADERS = new HashMap<>();

    static {
        // Asks caches along the way not to answer the post with a stored response.
        HEADERS.put("Cache-Control", "no-cache");
    }

    private final String playerUUID;
    private final JSONObject response;

    /** Posts the actions at once (blocking: call it off the main thread). */
    public PlayerActionJSON(String eventOid, String playerUUID, List<PlayerAction> actions) {
        // This passes the shared map itself, and the constructor posts at once, so Access-Token
        // must already be in it.
        super(HEADERS);
        this.playerUUID = playerUUID;
        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (PlayerAction action : actions) {
                // Each action is already a JSONObject and goes into the array as it is.
                array.put(action);
            }
            body.put("player_actions", array);
        } catch (JSONException e) {
            // A body that cannot be built is never posted, and the post then counts as failed.
            body = null;
        }
        this.response = body != null ? requestJson(body) : null;
    }

    /** True when the server answered the post. */
    public boolean wasRequestSuccessful() {
        // Only says whether an answer was parsed; what the answer contains is not checked.
        return response != null;
    }

    @Override
    public String getUrl() {
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        url.appendPath("players");
        url.appendPath(playerUUID);
        url.appendPath("player_actions");
        return url.toString();
    }
}
