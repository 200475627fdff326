package com.pelnenix.bearing.net.httpclient;

import java.util.Map;

import org.json.JSONObject;

/**
 * Makes the {@link HttpRequest}s of {@link CompassHttpClient}, new or rebuilt from a persisted one.
 */
abstract class CompassHttpRequestFactory {

    /**
     * Subclasses choose the concrete HttpRequest and how it is sent.
     */
    public abstract HttpRequest factory(int httpMethod, String url, Map<String, String> extraHeaders, JSONObject body, JSONObject requestParams);

    public HttpRequest createRequest(int httpMethod, String url, JSONObject body, JSONObject requestParams) {
        return factory(httpMethod, url, null, body, requestParams);
    }

    /**
     * Extra headers are not part of the persisted details, so a rebuilt request has none; its
     * context becomes requestParams.
     */
    public HttpRequest createRequest(HttpRequestDetails persisted) {
        return factory(persisted.httpMethod(), persisted.url(), null, persisted.body(), persisted.context());
    }
}
