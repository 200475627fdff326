package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.endpoints.History;

/**
 * Which part of a channel's history to ask PubNub for. The factory picks the kind from a filter
 * type: 0 the full history, 1 what came after the history stored on the device, 2 the last
 * message only.
 */
public abstract class MessageHistoryFilter {

    /**
     * PubNub hands out at most 100 messages per history request.
     */
    static final int MAX_COUNT = 100;

    private final String channel;

    protected MessageHistoryFilter(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Narrows the history request to this filter's slice.
     */
    protected abstract void configure(History request);

    /**
     * Fetches this filter's slice of the channel's history. Blocks: call it off the main thread.
     */
    public MessageHistory fetch(PubNub pubnub) throws PubNubException {
        // Each call builds a new request, so one filter can fetch again and again.
        History request = pubnub.history().channel(channel);
        // configure runs before sync, so the slice applies to this request.
        configure(request);
        // sync blocks until PubNub answers, and throws PubNubException when the request fails.
        return new MessageHistory(channel, request.sync());
    }

    /**
     * The whole history, as far as one request reaches.
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter {

        public FullMessageHistoryFilter(String channel) {
            super(channel);
        }

        @Override
        protected void configure(History request) {
            // One request only: a channel with more than MAX_COUNT messages yields just MAX_COUNT
            // of them.
            request.count(MAX_COUNT);
        }
    }
}
