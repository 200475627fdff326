package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A failed request: the {@link HubError} describing it and the status code.
 */
public final class ErrorHttpResult extends HttpResult {

    public final HubError error;

    /**
     * With no response, statusCode is the client's own code for the failure.
     */
    public ErrorHttpResult(HubError error, int statusCode) {
        super(statusCode);
        this.error = error;
    }
}
