package com.pelnenix.bearing.net.httpclient;

/**
 * A response as a {@link NetworkQueue.CallbackRequest} delivers it: status, headers and body text.
 */
public class CallbackResponse extends GenericCallbackResponse<String> {

    /**
     * Fixes the body type to the response text.
     */
    public CallbackResponse(int statusCode, HttpHeaders headers, String result) {
        super(statusCode, headers, result);
    }
}
