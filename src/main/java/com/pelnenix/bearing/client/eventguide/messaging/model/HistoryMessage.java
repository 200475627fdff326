package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;

/**
 * The messaging service's answer to a FilterMessage: one channel's history, of the filter type
 * asked for, and how many channels the whole request covers.
 */
public class HistoryMessage {
    public int filterType;
    public MessageHistory history;
    public MessagingChannel messageChannel;
    /**
     * Counts the channels of the whole request, not of this answer, so a receiver can count
     * answers against it.
     */
    public int totalChannels;
}
