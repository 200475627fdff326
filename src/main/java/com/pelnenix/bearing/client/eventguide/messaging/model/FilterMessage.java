package com.pelnenix.bearing.client.eventguide.messaging.model;

/**
 * A request to the messaging service for a channel's history; filterType says which kind of
 * history (0 a direct-message channel, 2 the inbox's channels).
 */
public class FilterMessage {
    public String channel;
    /**
     * Only 0 and 2 are named; the answer carries the type asked for in HistoryMessage.filterType.
     */
    public int filterType;
}
