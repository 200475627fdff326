package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * What a request was: method, URL, body and the context its handler is given back.
 */
public interface HttpRequestDetails {

    /**
     * Volley's method number, GET 0 to DELETE 3, as HttpRequest numbers them.
     */
    int httpMethod();

    String url();

    JSONObject body();

    /** The caller's context for the response handler, not sent to the server. */
    JSONObject context();
}
