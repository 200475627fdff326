package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

/**
 * The outcome of a synchronous call: the parsed result or the error, with the status code and
 * the response headers.
 */
public class CompassHttpResult {

    private final Result result;
    private final int statusCode;
    private final HubError error;
    private final HttpHeaders headers;

    public CompassHttpResult(Result result, int statusCode, HubError error, HttpHeaders headers) {
        this.result = result;
        this.statusCode = statusCode;
        this.error = error;
        this.headers = headers;
    }

    public Result getResult() {
        return result;
    }

    /** The parsed result when it is a JSON object; null otherwise. */
    public JSONObject getObject() {
        // Null also when there is no result or the result holds something other than an object,
        // such as an array.
        return result != null && result.getObject() instanceof JSONObject ? (JSONObject) result.getObject() : null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HubError getError() {
        return error;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
