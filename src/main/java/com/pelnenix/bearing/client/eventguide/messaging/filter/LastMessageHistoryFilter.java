package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pubnub.api.endpoints.History;

/**
 * The newest messages of a channel, count of them (the inbox asks for one).
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter {

    private final int count;

    public LastMessageHistoryFilter(String channel, int count) {
        super(channel);
        this.count = count;
    }

    @Override
    protected void configure(History request) {
        // The count goes to PubNub as given; with 1 the history holds only the newest message.
        request.count(count);
    }
}
