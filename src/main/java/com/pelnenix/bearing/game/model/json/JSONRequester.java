/*
 * Fetches a JSON object over the network for subclasses, which supply the address through getUrl
 * and may pass request headers to the constructor. requestJson queues a Volley request through the
 * shared NetworkQueue and blocks the calling thread on a RequestFuture for up to 30 seconds. Each
 * failure path logs and yields null, so callers must check the result. setAccessTokenHeader fills
 * a caller's header map from the current player before such a request.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public abstract class JSONRequester {
    public static final String TAG = JSONRequester.class.getSimpleName();
    /**
     * Optional extra headers; null when the no-argument constructor is used, in which case none
     * are added to the request.
     */
    private Map<String, String> headers;

    public JSONRequester() {
    }

    public JSONRequester(Map<String, String> headers) {
        this.headers = headers;
    }

    public JSONObject requestJson() {
        return this.requestJson(null, null);
    }

    public JSONObject requestJson(JSONObject jsonData) {
        return this.requestJson(jsonData, null);
    }

    public JSONObject requestJson(Integer method) {
        return this.requestJson(null, method);
    }

    /**
     * Returns null without sending anything when getUrl is empty or the network is down; a null
     * method picks the request constructor that takes no method argument.
     */
    public JSONObject requestJson(JSONObject jsonData, Integer method) {
        JSONObject json = null;
        String url = this.getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                // The future serves as both the success and the error listener, so a Volley error
                // surfaces from get as an ExecutionException.
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                NetworkQueue.CCJsonObjectRequest request;
                if (method != null) {
                    request = new NetworkQueue.CCJsonObjectRequest(method.intValue(), url, jsonData, future, future);
                } else {
                    request = new NetworkQueue.CCJsonObjectRequest(url, jsonData, future, future);
                }
                // A null or empty map adds nothing.
                if (this.headers != null && !this.headers.isEmpty()) {
                    request.addAllHeaders(this.headers);
                }
                NetworkQueue.getInstance().addToRequestQueue(request);
                try {
                    // Blocks until the response arrives or 30 seconds pass; on a timeout json
                    // stays null.
                    json = future.get(30L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - request was interrupted.", e);
                } catch (ExecutionException e) {
                    CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - error during execution.", e);
                } catch (TimeoutException e) {
                    CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - network request timed out after 30 seconds.", e);
                }
            } else {
                CCLogger.warn(TAG, "requestJson", "Unable to request json from " + url + " - network is not available.");
            }
        } else {
            CCLogger.warn(TAG, "requestJson", "Unable to request json - url is not defined.");
        }
        return json;
    }

    /**
     * Prefers the cached current player and falls back to loading it for the event; with a player
     * it sets the player's token in the map and returns true, otherwise it removes any
     * Access-Token entry and returns false.
     */
    protected static boolean setAccessTokenHeader(ContentResolver resolver, String eventOid, Map<String, String> headers) {
        boolean setHeader;
        Player player = Player.getCurrentPlayer();
        if (player == null) {
            player = Player.loadCurrentPlayer(resolver, eventOid);
        }
        if (player != null) {
            headers.put("Access-Token", player.getAccessToken());
            setHeader = true;
        } else {
            headers.remove("Access-Token");
            setHeader = false;
        }
        return setHeader;
    }

    public abstract String getUrl();
}
