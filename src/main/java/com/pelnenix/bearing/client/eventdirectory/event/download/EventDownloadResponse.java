package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.os.Message;

/**
 * What the event download service sends its clients about one event: the event, whether the user
 * started the task, and the report itself as a Message (its what is the progress step, result or
 * error). Built with {@link Builder}.
 */
public class EventDownloadResponse {
    /**
     * The Message is held as given, not copied, so whoever obtained it must not recycle or reuse
     * it while a response refers to it.
     */
    private final String eventOid;
    private final boolean userInitiated;
    private final Message message;

    private EventDownloadResponse(Builder builder) {
        eventOid = builder.eventOid;
        userInitiated = builder.userInitiated;
        message = builder.message;
    }

    public String getEventOid() {
        return eventOid;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Unset fields arrive as null or false.
     */
    public static class Builder {
        private String eventOid;
        private boolean userInitiated;
        private Message message;

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder isUserInitiated(boolean userInitiated) {
            this.userInitiated = userInitiated;
            return this;
        }

        public Builder message(Message message) {
            this.message = message;
            return this;
        }

        public EventDownloadResponse build() {
            return new EventDownloadResponse(this);
        }
    }
}
