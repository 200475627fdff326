package com.pelnenix.bearing.client.eventdirectory.event.download;

import org.json.JSONObject;

/**
 * What the event download service is asked to do: the task type (3 prepares an event, 4 runs a
 * bigsync of its database), the event, and where its data comes from. Built with {@link Builder}.
 */
public class EventDownloadRequest {
    /**
     * Unset builder fields arrive as 0, null or false; build() checks nothing.
     */
    private final int taskType;
    private final String eventOid;
    private final String directoryInfoUrl;
    private final String databaseUrl;
    private final JSONObject eventJSON;
    private final boolean userInitiated;

    /**
     * Fields are copied from the builder, so later builder calls don't change a built request. The
     * JSONObject itself is shared, not copied.
     */
    private EventDownloadRequest(Builder builder) {
        taskType = builder.taskType;
        eventOid = builder.eventOid;
        directoryInfoUrl = builder.directoryInfoUrl;
        databaseUrl = builder.databaseUrl;
        eventJSON = builder.eventJSON;
        userInitiated = builder.userInitiated;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getEventOid() {
        return eventOid;
    }

    /** The event's directory url; null or empty to fetch the event by its oid. */
    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    /** The url of the zipped event database a bigsync downloads. */
    public String getDatabaseUrl() {
        return databaseUrl;
    }

    /** The event's JSON when the caller has it, else null. */
    public JSONObject getEventJSON() {
        return eventJSON;
    }

    /** Whether the user asked for this, rather than the app on its own. */
    public boolean isUserInitiated() {
        return userInitiated;
    }

    /**
     * One builder can make several requests; each build() takes its current values.
     */
    public static class Builder {
        private int taskType;
        private String eventOid;
        private String directoryInfoUrl;
        private String databaseUrl;
        private JSONObject eventJSON;
        private boolean userInitiated;

        public Builder taskType(int taskType) {
            this.taskType = taskType;
            return this;
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder directoryInfoUrl(String directoryInfoUrl) {
            this.directoryInfoUrl = directoryInfoUrl;
            return this;
        }

        public Builder databaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder eventJSON(JSONObject eventJSON) {
            this.eventJSON = eventJSON;
            return this;
        }

        public Builder isUserInitiated(boolean userInitiated) {
            this.userInitiated = userInitiated;
            return this;
        }

        public EventDownloadRequest build() {
            return new EventDownloadRequest(this);
        }
    }
}
