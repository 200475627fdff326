/*
 * Adapts a Volley request so that a subclass only decides how the raw response bytes become a T.
 * Volley calls parseNetworkResponse off the main thread, which wraps that T with the status code
 * and headers. It then hands the result to deliverResponse, which passes it to the listener given
 * at construction.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley request whose raw body is turned into a T by {@link #convertResponseData}, sent with
 * the app's standard headers.
 */
public abstract class GenericCallbackRequest<T> extends Request<GenericCallbackResponse<T>> {

    private final Response.Listener<GenericCallbackResponse<T>> listener;
    /**
     * Built once, when the request is created, and returned by every getHeaders call.
     */
    private final Map<String, String> headers = NetworkQueue.insertStandardHeaders(null);

    public GenericCallbackRequest(int method, String url, Response.Listener<GenericCallbackResponse<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    protected abstract T convertResponseData(byte[] rawData);

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<GenericCallbackResponse<T>> parseNetworkResponse(NetworkResponse response) {
        HttpHeaders responseHeaders = new HttpHeaders();
        // Copying into HttpHeaders makes header lookups case-insensitive and skips entries with a
        // null name.
        responseHeaders.setAll(response.headers);
        GenericCallbackResponse<T> result = new GenericCallbackResponse<>(response.statusCode, responseHeaders, convertResponseData(response.data));
        // The cache entry comes from the response's own cache headers, so Volley's cache follows
        // what the server allows.
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(GenericCallbackResponse<T> response) {
        listener.onResponse(response);
    }
}
