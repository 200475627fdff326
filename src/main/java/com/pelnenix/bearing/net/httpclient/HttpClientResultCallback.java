package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Receives the outcome of an asynchronous call of {@link CompassHttpClient}.
 *
 * @param <T> the type of the response body handed to {@link #didFinishRequest}
 */
public abstract class HttpClientResultCallback<T> {

    /** Called when the request is about to go out. */
    public void didStartRequest() {
    }

    /** Called with the response's status, headers and body. */
    public abstract void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    /** Called when the request could not be made or the server answered with an error. */
    public abstract void didFinishWithError(HubError error);
}
