package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pubnub.api.endpoints.History;

/**
 * The messages sent after the end of the history stored on the device (endToken, a PubNub time
 * token); with no stored history (endToken below 0) the whole history.
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter {

    private final long endToken;

    public PendingMessagesHistoryFilter(String channel, long endToken) {
        super(channel);
        this.endToken = endToken;
    }

    @Override
    protected void configure(History request) {
        request.count(MAX_COUNT);
        // An endToken of 0 still sets an end; only a negative one asks for the whole history.
        if (endToken >= 0) {
            request.end(endToken);
        }
    }
}
