package com.pelnenix.bearing.net.httpclient;

/**
 * A response of a {@link GenericCallbackRequest}: status, headers and the converted body.
 */
public class GenericCallbackResponse<T> {

    public final int statusCode;
    public final HttpHeaders headers;
    public final T result;

    /**
     * result is whatever convertResponseData returned, possibly null.
     */
    public GenericCallbackResponse(int statusCode, HttpHeaders headers, T result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }
}
