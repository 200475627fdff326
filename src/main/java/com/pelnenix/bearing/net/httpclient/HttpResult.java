package com.pelnenix.bearing.net.httpclient;

/**
 * The outcome of an {@link HttpRequest}: a {@link JsonHttpResult} or an {@link ErrorHttpResult}.
 */
public abstract sealed class HttpResult permits JsonHttpResult, ErrorHttpResult {

    /** The HTTP status code of the response, or the code the client gave a failure. */
    public final int statusCode;

    /**
     * Only the two permitted subclasses call this, so every result is one or the other.
     */
    protected HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
