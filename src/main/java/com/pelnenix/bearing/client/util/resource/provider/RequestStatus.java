package com.pelnenix.bearing.client.util.resource.provider;

/** A download's state ("start" or "fail") sent back to the UI thread. */
class RequestStatus {
    /**
     * Identifies which download the UI thread should update.
     */
    LoadableRequest request;
    String status;
}
