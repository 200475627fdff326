package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * A successful response and its JSON body (null for an empty body, such as a 204).
 */
public final class JsonHttpResult extends HttpResult {

    public final JSONObject json;

    /**
     * json is null for an empty body, so callers must check it.
     */
    public JsonHttpResult(JSONObject json, int statusCode) {
        super(statusCode);
        this.json = json;
    }
}
