package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;

import org.json.JSONException;

/**
 * One conversation of the inbox: its latest message and the attendee on the other side. Inbox
 * items sort newest message first.
 */
public class InboxItem implements Comparable<InboxItem> {
    private final Message message;
    private final Attendee attendee;

    public InboxItem(Message message, Attendee attendee) {
        this.message = message;
        this.attendee = attendee;
    }

    public Message getMessage() {
        return message;
    }

    public Attendee getAttendee() {
        return attendee;
    }

    /**
     * A missing message or an unreadable send date counts as 0, so such items sort after every
     * dated one.
     */
    private long sendDate() {
        try {
            return message != null ? message.getSendDate() : 0;
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public int compareTo(InboxItem other) {
        // The arguments are swapped for newest first: a send date of 200 sorts before one of 100.
        return Long.compare(other.sendDate(), sendDate());
    }
}
