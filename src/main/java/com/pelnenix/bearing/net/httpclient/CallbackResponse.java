package com.pelnenix.bearing.net.httpclient;

/**
 * A response as a {@link NetworkQueue.CallbackRequest} delivers it: status, headers and body text.
 */
public class CallbackResponse {

    public final int statusCode;
    public final HttpHeaders headers;
    public final String result;

    public CallbackResponse(int statusCode, HttpHeaders headers, String result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }
}
