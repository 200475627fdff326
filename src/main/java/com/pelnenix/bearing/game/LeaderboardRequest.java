package com.pelnenix.bearing.game;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.bearing.game.model.json.PlayerJSON;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game's leaderboard from the game server: the top "players", the current player as "me", and
 * whether the game is "disabled".
 */
public class LeaderboardRequest extends JSONRequester {

    /**
     * Instances come only from retrieve, which sets the headers.
     */
    private LeaderboardRequest(Map<String, String> headers) {
        super(headers);
    }

    /**
     * Fetches the leaderboard of the event's game, asked for as its current player. Blocks: call
     * it off the main thread.
     *
     * @param eventOid The event whose game is asked for
     * @return The leaderboard, or null when it could not be had
     */
    public static JSONObject retrieve(String eventOid) throws Exception {
        // The headers are copied so the access token never lands in the shared PlayerJSON headers.
        Map<String, String> headers = new HashMap<>(PlayerJSON.HEADERS);
        setAccessTokenHeader(ApplicationDelegate.getContext().getContentResolver(), eventOid, headers);
        return new LeaderboardRequest(headers).requestJson();
    }

    @Override
    public String getUrl() {
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        // The URL is the V3 game base plus /leaderboard.
        url.appendPath("leaderboard");
        return url.toString();
    }
}
