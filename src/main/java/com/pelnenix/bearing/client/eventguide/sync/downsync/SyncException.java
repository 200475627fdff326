package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A down sync that cannot go on: the server answered with an error, or what it sent does not fit
 * the table being synced.
 */
public class SyncException extends Exception {
    private final HubError hubError;

    /**
     * No server error behind this one, so getHubError returns null.
     */
    public SyncException(String message) {
        super(message);
        hubError = null;
    }

    /**
     * No server error behind this one, so getHubError returns null.
     */
    public SyncException(Throwable cause) {
        super(cause);
        hubError = null;
    }

    public SyncException(HubError hubError) {
        // A null hubError gives a null message and a null cause, with no NullPointerException, and
        // getHubError then returns null.
        super(hubError != null ? hubError.getHubErrorMessage() : null, hubError != null ? hubError.getException() : null);
        this.hubError = hubError;
    }

    /** The server's error, when the sync stopped on one. */
    public HubError getHubError() {
        return hubError;
    }
}
